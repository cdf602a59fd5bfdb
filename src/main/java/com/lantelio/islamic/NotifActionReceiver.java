/*
 * Runs the reply, mark-read and mute buttons of chat notifications in the background by posting a
 * JSON request to WORKER, then updates or removes the notification. onReceive keeps the broadcast
 * alive with goAsync, does the network work on a new thread, and calls finish when that work ends.
 * post sends the action with the device token from token, which reads the rz_push preferences
 * first and falls back to Firebase.
 */
package com.lantelio.islamic;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// كل إجراء (رد مباشر / قراءة / كتم) يمر من هنا إلى الدردشة — بدون فتح التطبيق.
public class NotifActionReceiver extends BroadcastReceiver {
  static String WORKER = "https://push-relay.example/act";

  /**
   * Returns the saved token, or fetches one from Firebase, waiting at most 8 seconds, and caches
   * it; gives null on timeout or error. The wait blocks, and here it is reached from the worker
   * thread in onReceive.
   */
  static String token(Context ctx) {
    android.content.SharedPreferences sp = ctx.getSharedPreferences("rz_push", Context.MODE_PRIVATE);
    String t = sp.getString("token", null);
    if (t != null) return t;
    try {
      // timeout — إن لم يصل التوكن خلال 8ث نفشل بصمت بدل تعليق الإجراء.
      t = Tasks.await(FirebaseMessaging.getInstance().getToken(), 8, TimeUnit.SECONDS);
      if (t != null) sp.edit().putString("token", t).apply();
    } catch (Exception ignored) {}
    return t;
  }

  /**
   * Sends {token, peer, action, text if given} and returns true only for a 2xx status; a missing
   * token, any exception or any other status gives false, and the connection is disconnected on
   * every path.
   */
  static boolean post(final Context ctx, String act, String peer, String text) {
    HttpURLConnection c = null;
    try {
      String tok = token(ctx);
      if (tok == null) return false;
      JSONObject b = new JSONObject();
      b.put("token", tok); b.put("peer", peer); b.put("action", act);
      if (text != null) b.put("text", text);
      c = (HttpURLConnection) new URL(WORKER).openConnection();
      c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setConnectTimeout(8000); c.setReadTimeout(10000);  // 8s connect + 10s read قبل الفشل بدل تعليق لا نهائي.
      c.setRequestProperty("content-type", "application/json");
      // Closing in finally releases the stream even when the write throws.
      OutputStream os = c.getOutputStream(); try { os.write(b.toString().getBytes("UTF-8")); } finally { os.close(); }
      int code = c.getResponseCode();
      return code >= 200 && code < 300;
    } catch (Exception e) { return false; } finally { if (c != null) c.disconnect(); }
  }

  @Override
  public void onReceive(final Context ctx, final Intent intent) {
    // goAsync lets the work outlive onReceive; pr.finish in the finally must run on every path, or
    // the broadcast stays pending.
    final BroadcastReceiver.PendingResult pr = goAsync();
    final String act = intent.getStringExtra("act");
    final String peer = intent.getStringExtra("peer");
    // A missing nid reads as 0.
    final int nid = intent.getIntExtra("nid", 0);
    final Bundle results = RemoteInput.getResultsFromIntent(intent);
    // The key must match the RemoteInput key "reply" set in LantelioMessagingService.
    final CharSequence reply = (results != null) ? results.getCharSequence("reply") : null;
    new Thread(() -> {
      try {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read and mute remove the notification whether or not the post succeeded; an unknown
        // action or a missing peer does nothing but finish.
        if ("reply".equals(act) && reply != null && peer != null) {
          boolean ok = false;
          try { ok = post(ctx, "reply", peer, reply.toString()); } catch (Throwable ignored) {}
          // الرد يُضاف لفقاعة الإشعار القائمة إن وُجدت، وإلا يُعرض إشعار مؤقت بالنتيجة.
          // عند الفشل: إعادة الرد مع تنبيه بعدم الإرسال.
          androidx.core.app.NotificationCompat.MessagingStyle st = null;
          try {
            for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
              if (sbn.getId() == nid) { st = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification()); break; }
            }
          } catch (Throwable ignored) {}
          try {
          // Reposts silently under the same nid, replacing the current notification, and
          // auto-dismisses after 2.5 s on success or 15 s on failure, so a failure stays visible
          // longer.
          androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(ctx, LantelioMessagingService.CH)
              .setSmallIcon(R.drawable.ic_stat_lantelio).setColor(0xFF0F7A5A)
              .setOnlyAlertOnce(true).setSilent(true).setAutoCancel(true)
              .setTimeoutAfter(ok ? 2500L : 15000L);
          if (st != null) {
            // A null Person shows the message as the conversation's own user; a failed reply gets
            // a not-sent prefix.
            st.addMessage(ok ? reply : ("لم تُرسل: " + reply), System.currentTimeMillis(), (androidx.core.app.Person) null);
            b.setStyle(st);
          } else {
            b.setContentTitle(ok ? "تم إرسال ردك" : "لم يتم إرسال ردك").setContentText(reply);
          }
          nm.notify(nid, b.build());
          } catch (Throwable ignored) {}
          // On success there is a 1.5 s pause in which the sent reply shows before the
          // notification is cancelled; on failure it stays until its timeout.
          if (ok) { try { Thread.sleep(1500); } catch (Exception ignored) {} nm.cancel(nid); }
        } else if ("read".equals(act) && peer != null) { post(ctx, "read", peer, null); nm.cancel(nid); }
        else if ("mute".equals(act) && peer != null) { post(ctx, "mute", peer, null); nm.cancel(nid); }
      } finally { pr.finish(); }
    }).start();
  }
}
