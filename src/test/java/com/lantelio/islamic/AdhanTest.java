/*
 * Drives the Adhan plugin through the bridge and checks what it leaves on the device: the
 * RTC_WAKEUP alarm and its next string, the foreground AdhanService with its notification and
 * MediaPlayer, and the activity it opens. Every time is an offset from one fixed now. Services the
 * plugin starts run only when runNextService hands over their intent, so assertions on a service
 * come after that call.
 */
package com.lantelio.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

public class AdhanTest extends BridgeTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * Read once per test instance, so every expected trigger time below is exact arithmetic on the
     * same value the times list was built from.
     */
    private final long now = System.currentTimeMillis();
    private AlarmManager am;

    @Before
    public void setUp() {
        // Gives every media source a 1000 ms duration and no preparation delay, so the service's
        // player can be prepared and reach the playing state under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Exact alarms are allowed by default here; statusReportsTheDevice turns this off to see
        // exact reported as false.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        am = app.getSystemService(AlarmManager.class);
        start(new Intent(app, MainActivity.class));
    }

    /**
     * Builds the times JSON array, pairing each instant with the key at the same position in fajr
     * to isha, and that key upper-cased as its name. More than five instants would index past keys
     * and throw. Example: times(5, 9) gives
     * [{"at":5,"key":"fajr","name":"FAJR"},{"at":9,"key":"dhuhr","name":"DHUHR"}].
     */
    private String times(long... at) {
        String[] keys = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < at.length; i++) {
            b.append(i > 0 ? "," : "").append("{\"at\":").append(at[i]).append(",\"key\":\"").append(keys[i])
                .append("\",\"name\":\"").append(keys[i].toUpperCase()).append("\"}");
        }
        return b.append("]").toString();
    }

    private JSONObject sync(String options) throws Exception {
        return call("Adhan", "sync", options);
    }

    /**
     * Reads AdhanService's private player field by reflection, since the tests need the
     * MediaPlayer the service created.
     */
    private static MediaPlayer player(Service s) throws Exception {
        Field f = AdhanService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }

    @Test
    public void syncArmsTheSoonestEnabledPrayerToCome() throws Exception {
        // Fajr is an hour past and dhuhr is switched off, so asr, two hours ahead, is the soonest
        // one to arm; isha, an hour after asr, is not chosen.
        JSONObject r = sync("{\"times\":" + times(now - HOUR, now + HOUR, now + 2 * HOUR, now + 3 * HOUR)
            + ",\"enabled\":true,\"prayers\":{\"dhuhr\":false}}");
        // next is key|name|trigger time, with the time in epoch milliseconds.
        assertEquals("asr|ASR|" + (now + 2 * HOUR), r.getJSONObject("data").getString("next"));
        assertTrue(r.getJSONObject("data").getBoolean("exact"));
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(now + 2 * HOUR, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals("asr", shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"));
    }

    @Test
    public void syncRules() throws Exception {
        // All passed: the earliest enabled one, a day later.
        JSONObject r = sync("{\"times\":" + times(now - 3 * HOUR, now - 2 * HOUR, now - HOUR) + ",\"prayers\":{\"fajr\":false}}");
        // Fajr is off, and dhuhr at now - 2h is the earliest enabled time, already passed, so it
        // moves one day on: now - 2h + 24h = now + 22h.
        assertEquals("dhuhr|DHUHR|" + (now - 2 * HOUR + 24 * HOUR), r.getJSONObject("data").getString("next"));
        assertEquals(now - 2 * HOUR + 24 * HOUR, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        // Saved over a day ago: moved on by whole days to the first time to come.
        r = sync("{\"times\":" + times(now - 50 * HOUR) + "}");
        // now - 50h plus one day is still past at now - 26h, plus two days still past at now - 2h,
        // so three days give now + 22h.
        assertEquals("fajr|FAJR|" + (now + 22 * HOUR), r.getJSONObject("data").getString("next"));
        // Switched off: no next, the alarm is cancelled.
        r = sync("{\"times\":" + times(now + HOUR) + ",\"enabled\":false}");
        assertEquals("", r.getJSONObject("data").getString("next"));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // Nothing enabled.
        sync("{\"times\":" + times(now + HOUR) + "}");
        r = sync("{\"times\":" + times(now + HOUR) + ",\"prayers\":{\"fajr\":false}}");
        assertEquals("", r.getJSONObject("data").getString("next"));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // No times.
        r = call("Adhan", "sync", "{\"enabled\":true}");
        assertFalse(r.getBoolean("success"));
        assertTrue(r.toString(), r.getJSONObject("error").getString("message").startsWith("sync failed: "));
    }

    @Test
    public void statusReportsTheDevice() throws Exception {
        // Exact alarms are refused here, yet status still reports the fajr time as next, as
        // asserted below.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        sync("{\"times\":" + times(now + HOUR) + "}");
        JSONObject d = call("Adhan", "status", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("exact"));
        assertFalse(d.getBoolean("notifications"));
        // Checked against what NotificationManager itself reports, not against a fixed value.
        assertEquals(nm.canUseFullScreenIntent(), d.getBoolean("fullScreenIntent"));
        assertEquals("fajr|FAJR|" + (now + HOUR), d.getString("next"));
        // Granting POST_NOTIFICATIONS turns notifications true on the next status call, so the
        // permission is read on each call.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("Adhan", "status", "{}").getJSONObject("data").getBoolean("notifications"));
    }

    @Test
    public void openExactSettingsOpensTheScreenForThisApp() throws Exception {
        call("Adhan", "openExactSettings", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:com.lantelio.islamic", i.getDataString());
    }

    @Test
    public void testPlaysInTheForegroundAndOpensTheApp() throws Exception {
        call("Adhan", "test", "{\"key\":\"asr\",\"name\":\"العصر\"}");
        // The plugin only starts AdhanService; handing over the next started service is what runs
        // onStartCommand and posts the notification.
        Service s = runNextService();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(n, shadowOf(nm).getNotification(AdhanService.NOTIF_ID));
        assertEquals("lantelio_adhan", n.getChannelId());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("العصر"));
        assertEquals("إيقاف الأذان", n.actions[0].title);
        assertTrue(player(s).isPlaying());
        // The service also starts MainActivity with the adhan key and name as extras, which
        // handleLaunch turns into the adhan window event.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("asr", open.getStringExtra("adhan"));
        assertEquals("العصر", open.getStringExtra("adhan_name"));
    }

    @Test
    public void setVoiceChoosesTheClip() throws Exception {
        // classic selects adhan_classic and alafasy selects adhan; the choice carries into the
        // following test calls, which pass no voice.
        call("Adhan", "setVoice", "{\"voice\":\"classic\"}");
        call("Adhan", "test", "{}");
        assertEquals(R.raw.adhan_classic, shadowOf(player(runNextService())).getSourceResId());
        call("Adhan", "setVoice", "{\"voice\":\"alafasy\"}");
        call("Adhan", "test", "{}");
        assertEquals(R.raw.adhan, shadowOf(player(runNextService())).getSourceResId());
    }

    @Test
    public void stopEndsTheSoundAndTheService() throws Exception {
        call("Adhan", "test", "{}");
        // The player is kept now because the stop call below goes to this same service instance,
        // which releases it.
        MediaPlayer p = player(runNextService());
        call("Adhan", "stop", "{}");
        // stop reaches the service as another start command; runNextService hands it to the
        // instance still running.
        Service s = runNextService();
        assertTrue(shadowOf(s).isStoppedBySelf());
        // END is the state after MediaPlayer.release, so the clip was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));
    }

    @Test
    public void theAlarmPlaysAndArmsTheNextPrayer() throws Exception {
        // Fajr is 300 ms ahead so the wait below stays short; dhuhr, an hour on, is expected as
        // the re-armed alarm.
        sync("{\"times\":" + times(now + 300, now + HOUR) + "}");
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The shadow alarm manager does not fire on its own, so the test waits until fajr's time
        // has passed, with 50 ms to spare, then sends the operation; fajr then counts as passed
        // and dhuhr is re-armed.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 50));
        alarm.operation.send();
        // Runs the broadcast receiver that the alarm's PendingIntent is delivered to.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + HOUR, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        Service s = runNextService();
        assertTrue(player(s).isPlaying());
        assertTrue(shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE).endsWith("FAJR"));

        // A reboot loses the alarm; the broadcast after it has no key and only re-arms.
        am.cancel(shadowOf(am).peekNextScheduledAlarm().operation);
        // The boot broadcast carries no key, so it re-arms dhuhr but starts no service, as the
        // null next started service shows.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + HOUR, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceEndsWhenTheClipCompletesAndOnItsStopAction() throws Exception {
        call("Adhan", "test", "{}");
        Service s = runNextService();
        // Simulates the clip ending, the first way the service stops itself; the second half uses
        // the notification's stop action.
        shadowOf(player(s)).invokeCompletionListener();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));

        call("Adhan", "test", "{}");
        s = runNextService();
        // actions[0] is the stop action; its intent reaches the service as a new start command,
        // handled by runNextService below.
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        assertTrue(shadowOf(runNextService()).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));
    }
}
