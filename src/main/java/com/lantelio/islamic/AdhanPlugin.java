/*
 * Bridges the web layer to the native adhan alarm and playback. sync stores the prayer times, the
 * master switch and the per-prayer map through AdhanScheduler, arms the next alarm and reports
 * what was armed. status reports the exact-alarm, notification and full-screen permissions. test
 * starts AdhanService and MainActivity at once, and stop sends the service its stop action.
 * setVoice writes the voice choice into the preferences that AdhanService.adhanRes reads, so the
 * two share state only through SharedPreferences.
 */
package com.lantelio.islamic;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Adhan")
public class AdhanPlugin extends Plugin {

    /** JS يرسل: times=[{at(ms), key, name}], enabled, prayers */
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            // The array is kept as raw JSON text and is parsed again by AdhanScheduler every time
            // it picks the next alarm.
            String times = call.getArray("times").toString();
            boolean enabled = call.getBoolean("enabled", true);
            JSObject pr = call.getObject("prayers");
            // A missing prayers object is stored as "{}", which prayerEnabled reads as every
            // prayer enabled.
            AdhanScheduler.saveTimes(getContext(), times, enabled, pr != null ? pr.toString() : "{}");
            // Must come after saveTimes: scheduleNext reads the same preferences, and apply()
            // updates the in-memory values at once, so the new list is already seen here.
            AdhanScheduler.scheduleNext(getContext());
            JSObject r = new JSObject();
            String nk = AdhanScheduler.nextKey(getContext());
            // The web side gets "" when nothing is armed, otherwise the "key|name|ms" string from
            // nextKey.
            r.put("next", nk == null ? "" : nk);
            r.put("exact", AdhanScheduler.canExact(getContext()));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("sync failed: " + e.getMessage());
        }
    }

    /** حالة الأذونات للإعدادات */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("exact", AdhanScheduler.canExact(getContext()));
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions report it
        // as granted.
        r.put("notifications", Build.VERSION.SDK_INT < 33
            || ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        // canUseFullScreenIntent exists only from API 34; below that it is reported as allowed.
        r.put("fullScreenIntent", Build.VERSION.SDK_INT < 34
            || getContext().getSystemService(NotificationManager.class).canUseFullScreenIntent());
        String nk = AdhanScheduler.nextKey(getContext());
        r.put("next", nk == null ? "" : nk);
        call.resolve(r);
    }

    @PluginMethod
    public void openExactSettings(PluginCall call) {
        // The exact-alarm settings screen exists from API 31; on older versions nothing opens but
        // the call still resolves.
        if (Build.VERSION.SDK_INT >= 31) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /** تجربة فورية: تشغيل الصوت + شاشة كاملة */
    @PluginMethod
    public void test(PluginCall call) {
        // Without arguments the test plays for dhuhr with its Arabic name.
        String key = call.getString("key", "dhuhr");
        String name = call.getString("name", "الظهر");
        Intent svc = new Intent(getContext(), AdhanService.class);
        svc.putExtra("key", key);
        svc.putExtra("name", name);
        // AdhanService calls startForeground in onStartCommand, which a service started this way
        // has to do.
        ContextCompat.startForegroundService(getContext(), svc);
        Intent open = new Intent(getContext(), MainActivity.class);
        // SINGLE_TOP hands the extras to an activity already on top instead of stacking a second
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("adhan", key);
        open.putExtra("adhan_name", name);
        getContext().startActivity(open);
        call.resolve();
    }

    @PluginMethod
    public void setVoice(PluginCall call) {
        String v = call.getString("voice", "alafasy");
        // Stored in "lantelio_adhan", not AdhanScheduler.PREFS, because AdhanService.adhanRes reads
        // it there.
        getContext().getSharedPreferences("lantelio_adhan", Context.MODE_PRIVATE)
            .edit().putString("voice", v).apply();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent svc = new Intent(getContext(), AdhanService.class);
        // The service sees ACTION_STOP, releases its players, drops the notification and stops
        // itself.
        svc.setAction(AdhanService.ACTION_STOP);
        getContext().startService(svc);
        call.resolve();
    }
}
