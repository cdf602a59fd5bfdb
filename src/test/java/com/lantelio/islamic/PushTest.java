/*
 * Tests the push side. LantelioMessagingService turns data messages into one conversation
 * notification per sender, whose reply, read and mute actions post through NotifActionReceiver to
 * a local PushRelay. The LantelioPush plugin's token, battery, info, secure-window and file-saving
 * calls are covered too. A local HTTP server serves the launcher icon as avatar and download.
 * Messages are handled off the main thread, so await and awaitCancelled poll with until.
 */
package com.lantelio.islamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import relay.PushRelay;

public class PushTest extends BridgeTest {
    /**
     * Read from a path relative to the working directory, so the tests must run with the module
     * folder as current directory.
     */
    private final byte[] png = read();
    private HttpServer files;
    private PushRelay relay;

    private static byte[] read() {
        try { return Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which served reads back. Only /a.png has a
        // handler, so any other path gets 404.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/a.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        files.start();
        relay = new PushRelay(0);
        // Set before start, so every action the receiver sends goes to this relay.
        NotifActionReceiver.WORKER = relay.url();
        start(new Intent(app, MainActivity.class));
    }

    @After
    public void tearDown() {
        files.stop(0);
        relay.stop();
    }

    private String served(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    private String cachedToken() {
        // The token cached by getToken and onNewToken, read from the rz_push preferences.
        return app.getSharedPreferences("rz_push", Context.MODE_PRIVATE).getString("token", null);
    }

    private void push(String sender, String body) {
        // Starts the service with the data message as string extras; the route names the sender,
        // and the avatar URL points at this test's server.
        Intent i = new Intent(app, LantelioMessagingService.class).putExtra("title", "Ali").putExtra("body", body)
            .putExtra("sender_id", sender).putExtra("route", "/chat/" + sender).putExtra("avatar", served("/a.png"));
        // The service handles the message on its own thread, so the notification appears only
        // later.
        Robolectric.buildService(LantelioMessagingService.class, i).create().startCommand(0, 1);
    }

    /** Waits for the conversation notification of a sender to hold the given messages, the last one last. */
    private Notification await(String sender, int messages, String last) throws Exception {
        until("no notification of " + messages + " messages ending in " + last, () -> {
            // Conversation notifications use the sender id's hashCode as their notification id.
            Notification n = shadowOf(nm).getNotification(sender.hashCode());
            NotificationCompat.MessagingStyle st = n == null ? null
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            return st != null && st.getMessages().size() == messages
                && last.equals(String.valueOf(st.getMessages().get(messages - 1).getText()));
        });
        return shadowOf(nm).getNotification(sender.hashCode());
    }

    private void awaitCancelled(String sender) throws Exception {
        until(sender + " not cancelled", () -> shadowOf(nm).getNotification(sender.hashCode()) == null);
    }

    private Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (a.title.toString().equals(title)) return a;
        throw new AssertionError("no action " + title);
    }

    private void reply(Notification n, String text) throws Exception {
        // The reply action is titled رد and its RemoteInput result key is reply.
        Notification.Action a = action(n, "رد");
        Intent fill = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("reply", text);
        // Fills the intent as the system does when the user types a reply, then sends the action's
        // PendingIntent with it.
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, results);
        a.actionIntent.send(app, 0, fill);
    }

    @Test
    public void getTokenAsksForNotificationsAndCachesTheToken() throws Exception {
        JSONObject r = call("LantelioPush", "getToken", "{}");
        String token = r.getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, cachedToken());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pushMessagesStackIntoOneConversationPerSender() throws Exception {
        push("u1", "السلام عليكم");
        Notification n = await("u1", 1, "السلام عليكم");
        assertEquals("rz_chat", n.getChannelId());
        assertNotNull(n.getLargeIcon());
        // Three actions: reply, mark as read and mute.
        assertEquals(3, n.actions.length);
        push("u1", "كيف حالك؟");
        n = await("u1", 2, "كيف حالك؟");
        push("u2", "مرحبا");
        await("u2", 1, "مرحبا");
        // Two senders give two notifications, so both of u1's messages went into one.
        assertEquals(2, shadowOf(nm).size());

        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the conversation opens MainActivity with the sender's route, which handleLaunch
        // raises as rz_route.
        assertEquals("/chat/u1", open.getStringExtra("rz_route"));

        // A new token replaces the cached one.
        Robolectric.buildService(LantelioMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", cachedToken());
    }

    @Test
    public void replyIsSentOrShownAsNotSent() throws Exception {
        push("u1", "السلام عليكم");
        reply(await("u1", 1, "السلام عليكم"), "وعليكم السلام");
        // The sent reply is added to the conversation as its newest message.
        await("u1", 2, "وعليكم السلام");
        JSONObject took = relay.taken.get(0);
        assertEquals("reply", took.getString("action"));
        assertEquals("u1", took.getString("peer"));
        assertEquals("وعليكم السلام", took.getString("text"));
        // The relay took the reply with the cached token; it answers 204 only with token, peer and
        // non-empty text.
        assertEquals(cachedToken(), took.getString("token"));
        // After a successful reply the conversation notification is cancelled.
        awaitCancelled("u1");

        // With the relay down the post fails, and the reply is added to the conversation prefixed
        // with لم تُرسل: .
        relay.stop();
        push("u1", "هل أنت هنا؟");
        reply(await("u1", 1, "هل أنت هنا؟"), "نعم");
        await("u1", 2, "لم تُرسل: نعم");
    }

    @Test
    public void readAndMuteReachTheRelayAndCancel() throws Exception {
        // Each pair is the relay action and the notification action title that sends it.
        for (String[] a : new String[][]{{"read", "تمييز كمقروءة"}, {"mute", "كتم"}}) {
            push("u1", "السلام عليكم");
            action(await("u1", 1, "السلام عليكم"), a[1]).actionIntent.send();
            awaitCancelled("u1");
            // Reads the last message taken, since each earlier round of the loop added its own.
            JSONObject took = relay.taken.get(relay.taken.size() - 1);
            assertEquals(a[0], took.getString("action"));
            assertEquals("u1", took.getString("peer"));
        }
    }

    @Test
    public void batteryExemptionPromptsOnlyWhenNotExempt() throws Exception {
        // Not exempt by default: the call reports ignoring false and opens the system prompt for
        // this package.
        assertFalse(call("LantelioPush", "requestBatteryExemption", "{}").getJSONObject("data").getBoolean("ignoring"));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.lantelio.islamic", prompt.getDataString());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(call("LantelioPush", "requestBatteryExemption", "{}").getJSONObject("data").getBoolean("ignoring"));
        // Once exempt, no prompt activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void getInfoReportsTheApp() throws Exception {
        JSONObject d = call("LantelioPush", "getInfo", "{}").getJSONObject("data");
        assertEquals(1, d.getInt("versionCode"));
        assertEquals("1.0", d.getString("versionName"));
        assertEquals(Build.VERSION.SDK_INT, d.getInt("sdk"));
        assertEquals(Build.MANUFACTURER, d.getString("manufacturer"));
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() throws Exception {
        // The flag is checked on the live window after each call, so it changes without recreating
        // the activity.
        call("LantelioPush", "setSecure", "{\"on\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("LantelioPush", "setSecure", "{\"on\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void saveFileStoresTheDownloadByType() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Catches the written bytes: the test expects the first insert to return row 1 under the
        // images URI and the file to be written there.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        JSONObject r = call("LantelioPush", "saveFile", "{\"url\":\"" + served("/a.png") + "\",\"name\":\"a/b.png\",\"mime\":\"image/png\"}");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertArrayEquals(png, saved.toByteArray());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        // The image/png mime puts the file under Pictures; application/pdf below puts it under
        // Download, each in the same subfolder.
        assertEquals("Pictures/LANTELIO", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The slash in the given name is replaced by an underscore.
        assertEquals("a_b.png", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());

        call("LantelioPush", "saveFile", "{\"url\":\"" + served("/a.png") + "\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}");
        assertEquals("Download/LANTELIO", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(1).getUri());

        // A missing url fails before any download.
        assertEquals("no url", call("LantelioPush", "saveFile", "{}").getJSONObject("error").getString("message"));
        // The server has no handler for /gone.png, so its HTTP status ends up in the error
        // message.
        assertEquals("save failed: http 404", call("LantelioPush", "saveFile", "{\"url\":\"" + served("/gone.png") + "\"}")
            .getJSONObject("error").getString("message"));
    }
}
