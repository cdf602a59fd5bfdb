/*
 * Plays the adhan as a foreground service, showing a high-priority notification with a full-screen
 * intent to MainActivity, a tap action and a stop button. The receiver and the plugin start it
 * with key and name extras, while ACTION_STOP from the button or the plugin ends it. Playback
 * stops the service when the clip completes, and a five-minute timer also calls stopSelf. The
 * static pendingPlayer is shared with AdhanReceiver, and the voice choice is read from the
 * "lantelio_adhan" preferences.
 */
package com.lantelio.islamic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** يشغّل الأذان بكامل المقطع + إشعار ملء الشاشة + زر إيقاف */
public class AdhanService extends Service {
    public static final String CHANNEL_ID = "lantelio_adhan";
    public static final int NOTIF_ID = 4221;
    public static final String ACTION_STOP = "com.lantelio.islamic.STOP_ADHAN";
    /** مُجهّز مسبقاً من المستقبل */
    public static volatile MediaPlayer pendingPlayer;

    public static int adhanRes(Context c) {
        String v = c.getSharedPreferences("lantelio_adhan", MODE_PRIVATE).getString("voice", "alafasy");
        // Any stored value other than "classic", including a missing one, selects the default
        // clip.
        return "classic".equals(v) ? R.raw.adhan_classic : R.raw.adhan;
    }

    private MediaPlayer player;
    private final Handler handler = new Handler();

    @Override public IBinder onBind(Intent i) { return null; }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // A channel that already exists is left as it is, so its settings are not replaced on
            // each start.
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            if (existing == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("تنبيه أوقات الصلاة مع صوت الأذان");
                ch.setBypassDnd(true);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop path does no playback or notification setup and asks not to be restarted.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        String key = intent != null ? intent.getStringExtra("key") : null;
        String name = intent != null ? intent.getStringExtra("name") : null;
        // A null intent also lands here, for example on a START_STICKY restart, giving the generic
        // name and an empty key.
        if (name == null || name.isEmpty()) name = "الصلاة";
        ensureChannel();

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("adhan", key == null ? "" : key);
        open.putExtra("adhan_name", name);
        // Request codes 2, 4 and 3 keep the three PendingIntents apart; full and tapOpen target
        // the same activity and would otherwise share one PendingIntent, since extras don't count.
        PendingIntent full = PendingIntent.getActivity(this, 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // الضغط على نص الإشعار يقفل الأذان ويفتح الشاشة
        Intent openStop = new Intent(this, MainActivity.class);
        openStop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openStop.putExtra("adhan", key == null ? "" : key);
        openStop.putExtra("adhan_name", name);
        // Marks the tap path so MainActivity can tell it from the full-screen launch.
        openStop.putExtra("adhan_stop", "1");
        PendingIntent tapOpen = PendingIntent.getActivity(this, 4, openStop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, AdhanService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 3, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("حان الآن موعد صلاة " + name)
            .setContentText("اضغط للفتح")
            .setContentIntent(tapOpen)
            .setFullScreenIntent(full, true) // ملء الشاشة حتى مع الشاشة مقفلة
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .addAction(0, "إيقاف الأذان", stopPi)
            .build();

        // From API 29 the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        play();
        // ضمان إغلاق بعد 5 دقائق مهما حدث
        handler.postDelayed(this::stopSelf, 5 * 60 * 1000L);
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    private void play() {
        // Releases the current player and any pendingPlayer before a new one is set up.
        stopPlaying();
        try {
            MediaPlayer p = pendingPlayer;
            pendingPlayer = null;
            // When no player is waiting, one is created for the chosen voice; create may return
            // null, and then nothing plays.
            if (p == null) p = MediaPlayer.create(this, adhanRes(this));
            player = p;
            if (player != null) {
                // The alarm usage routes the sound through the alarm stream and its volume.
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
                // The end of the clip tears the service down like a stop request.
                player.setOnCompletionListener(mp -> {
                    stopPlaying();
                    stopForeground(true);
                    stopSelf();
                });
                player.start();
            }
        } catch (Exception ignored) {}
    }

    private void stopPlaying() {
        // Release failures are ignored so cleanup always goes on to null both references.
        try { if (pendingPlayer != null) pendingPlayer.release(); } catch (Exception ignored) {}
        pendingPlayer = null;
        try {
            if (player != null) {
                // stop() is only called while playing; release() frees the player either way.
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        player = null;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending five-minute stopSelf so it cannot fire after this instance is gone.
        handler.removeCallbacksAndMessages(null);
        stopPlaying();
        super.onDestroy();
    }
}
