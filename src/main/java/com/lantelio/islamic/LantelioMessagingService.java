/*
 * Turns each incoming push data message into a chat notification for the sending friend, and
 * stacks messages from the same sender into one conversation notification. onMessageReceived reads
 * title, body, route, avatar and sender_id from the data map. It downloads and rounds the avatar
 * through fetch and circle, and reuses the MessagingStyle of any active notification posted under
 * the same id. Reply, mark-read and mute buttons are broadcast PendingIntents built by act, which
 * carry the sender and notification id to NotifActionReceiver. The channel id CH is shared with
 * NotifActionReceiver, and new tokens go into the rz_push preferences that the other classes read.
 */
package com.lantelio.islamic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LantelioMessagingService extends FirebaseMessagingService {
  /**
   * Channel id used here and by NotifActionReceiver when it reposts a notification; changing it in
   * one place would split the two onto separate channels.
   */
  static final String CH = "rz_chat";

  // تحويل الصورة إلى دائرة (قص المربع المركزي).
  private static android.graphics.Bitmap circle(android.graphics.Bitmap src) {
    // Side of the largest centred square: a 200x100 source gives sz 100, then x 50 and y 0 below,
    // so 50 pixels are cut from each side.
    int sz = Math.min(src.getWidth(), src.getHeight());
    android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Canvas cv = new android.graphics.Canvas(out);
    android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    cv.drawCircle(sz / 2f, sz / 2f, sz / 2f, p);
    // The opaque circle is drawn first so that SRC_IN keeps source pixels only where the circle
    // covered, which leaves the corners transparent.
    p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
    int x = (src.getWidth() - sz) / 2, y = (src.getHeight() - sz) / 2;
    cv.drawBitmap(src, new android.graphics.Rect(x, y, x + sz, y + sz), new android.graphics.Rect(0, 0, sz, sz), p);
    return out;
  }

  /**
   * Returns null instead of throwing on a missing URL, a network or decode error, or a timeout (2
   * s connect, 2.5 s read), so the notification is still posted, just without an avatar.
   */
  private static android.graphics.Bitmap fetch(String url) {
    try {
      if (url == null || url.isEmpty()) return null;
      java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
      c.setConnectTimeout(2000); c.setReadTimeout(2500);
      java.io.InputStream in = c.getInputStream();
      android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
      in.close();
      if (b == null) return null;
      // Scaling to 128x128 first means circle receives a square and returns a 128x128 round image.
      return circle(android.graphics.Bitmap.createScaledBitmap(b, 128, 128, true));
    } catch (Exception e) { return null; }
  }

  /**
   * The stored token is what NotifActionReceiver.token reads first, before it asks Firebase.
   */
  @Override
  public void onNewToken(String token) {
    // حفظ التوكن الجديد محلياً.
    getSharedPreferences("rz_push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
  }

  // إجراء إشعاري: يصل لـ NotifActionReceiver بدون فتح التطبيق.
  private PendingIntent act(String a, String peer, int nid, boolean mutable) {
    Intent i = new Intent(this, NotifActionReceiver.class);
    // The action string holds both the action name and nid, so intents for different buttons or
    // different friends are not equal and cannot overwrite each other's extras.
    i.setAction("com.lantelio.islamic." + a + "." + nid);
    i.putExtra("act", a); i.putExtra("peer", peer); i.putExtra("nid", nid);
    // The reply intent must be mutable so the system can fill in the RemoteInput text; below API
    // 31 there is no mutable flag and PendingIntents are mutable unless FLAG_IMMUTABLE is set, so
    // 0 is used.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (mutable
        ? (android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
        : PendingIntent.FLAG_IMMUTABLE);
    // Request code is the hash of action plus id, e.g. "reply" and nid 42 give
    // "reply42".hashCode().
    return PendingIntent.getBroadcast(this, (a + nid).hashCode(), i, flags);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    String title = d.get("title"), body = d.get("body");
    // A missing title falls back to a fixed title and a missing body to an empty string, so the
    // Person and the message never get null text.
    if (title == null) title = "LANTELIO"; if (body == null) body = "";
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26; creating it on every message keeps it present, and
    // re-creating an existing id does not reset the importance the user chose.
    if (android.os.Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(CH, "رسائل الأصدقاء", NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("rz_route", d.get("route"));
    // A request code from the current time modulo 100000 usually differs per message, so
    // FLAG_UPDATE_CURRENT does not overwrite the rz_route extra of an earlier notification's tap
    // intent.
    PendingIntent pi = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % 100000), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    android.graphics.Bitmap avatar = fetch(d.get("avatar"));
    // هوية الراسل كـ Person: الاسم + الصورة تظهر في الفقاعة/الصف بدلاً من الأيقونة العامة.
    androidx.core.app.Person who = new androidx.core.app.Person.Builder().setName(title)
        .setIcon(avatar != null ? androidx.core.graphics.drawable.IconCompat.createWithBitmap(avatar) : null).build();
    String peer = d.get("sender_id");
    // The sender id's hash is the notification id, so all messages from one friend share a
    // notification; without sender_id every message uses id 1.
    int nid = peer != null ? peer.hashCode() : 1;
    // إن وُجد إشعار سابق لهذا الصديق، أضف الرسالة إليه بدل البدء من الفراغ:
    // الإشعار الواحد المُكدَّس = محادثة فعلية كاملة داخل الفقاعة.
    androidx.core.app.NotificationCompat.MessagingStyle style = null;
    // Any failure while looking up active notifications is swallowed, and the code falls back to a
    // fresh style below.
    try {
      for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
        if (sbn.getId() == nid) {
          style = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
          break;
        }
      }
    } catch (Exception ignored) {}
    if (style == null) style = new androidx.core.app.NotificationCompat.MessagingStyle(new androidx.core.app.Person.Builder().setName("أنا").build());
    style.setGroupConversation(false);
    // The new message is appended under the sender's Person, so the stacked notification shows the
    // whole conversation so far.
    style.addMessage(body, System.currentTimeMillis(), who);
    androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(this, CH)
        .setSmallIcon(R.drawable.ic_stat_lantelio).setColor(0xFF0F7A5A)
        .setContentTitle(title).setContentText(body).setOnlyAlertOnce(false).setStyle(style)
        .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE);
    if (avatar != null) b.setLargeIcon(avatar);
    // الرد المباشر وتمييز المقروء والكتم من شريط الإشعار — تُنفَّذ في الخلفية
    // عبر NotifActionReceiver (بلا فتح التطبيق).
    if (peer != null) {
      // Actions are added only when the sender is known, since the receiver needs peer; the
      // RemoteInput key "reply" is what NotifActionReceiver reads back.
      b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_lantelio, "رد", act("reply", peer, nid, true))
          .addRemoteInput(new androidx.core.app.RemoteInput.Builder("reply").setLabel("اكتب رد…").build())
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setShowsUserInterface(false).build());
      b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_lantelio, "تمييز كمقروءة", act("read", peer, nid, false))
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
          .setShowsUserInterface(false).build());
      b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_lantelio, "كتم", act("mute", peer, nid, false))
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MUTE)
          .setShowsUserInterface(false).build());
    }
    // Posted under nid, so later messages and NotifActionReceiver find this same notification.
    nm.notify(nid, b.build());
  }
}
