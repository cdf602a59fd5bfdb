/*
 * Handles the alarm broadcast armed by AdhanScheduler: it starts AdhanService in the foreground
 * with the prayer key and name, then arms the following prayer so the chain keeps going.
 */
package com.lantelio.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.content.ContextCompat;

/** يستقبل منبّه الصلاة: يشغّل خدمة الأذان ثم يجدول الصلاة التالية */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        String name = intent.getStringExtra("name");
        // Without a key there is nothing to announce, so only the next alarm is re-armed.
        if (key == null) { AdhanScheduler.scheduleNext(context); return; }
        // جهّز MediaPlayer مسبقاً قبل تشغيل الخدمة
        try {
            // MediaPlayer.create returns null on failure, leaving AdhanService to create its own
            // player.
            AdhanService.pendingPlayer = MediaPlayer.create(
                context.getApplicationContext(), AdhanService.adhanRes(context));
        } catch (Exception ignored) {}
        Intent svc = new Intent(context, AdhanService.class);
        svc.putExtra("key", key);
        svc.putExtra("name", name);
        ContextCompat.startForegroundService(context, svc);
        // Runs once the alarm time has passed, so nextKey no longer sees that prayer as upcoming
        // and arms the one after it.
        AdhanScheduler.scheduleNext(context);
    }
}
