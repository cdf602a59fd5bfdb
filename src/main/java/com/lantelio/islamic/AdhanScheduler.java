/*
 * Picks the next prayer time from the JSON list saved by the plugin and arms a single wake-up
 * alarm that delivers a broadcast to AdhanReceiver. The times, the master switch and the
 * per-prayer map live in the PREFS preferences. nextKey and nextAlarm both look for the earliest
 * enabled time after now, and when none is left they roll the earliest enabled time forward by
 * whole days. scheduleNext turns the "key|name|ms" result into the alarm, and the receiver calls
 * it again after each alarm.
 */
package com.lantelio.islamic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** يجدول منبّه الأذان الدقيق بجهاز الأندرويد (يعمل ولو الجهاز مقفل) */
public class AdhanScheduler {
    public static final String PREFS = "adhan_prefs";
    /**
     * Every alarm uses this one request code, so each new schedule replaces the previous pending
     * broadcast instead of adding another.
     */
    public static final int REQ = 9901;

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each value overwrites the earlier one; nothing is merged.
     */
    public static void saveTimes(Context c, String timesJson, boolean enabled, String prayersJson) {
        prefs(c).edit()
            .putString("times", timesJson)
            .putBoolean("enabled", enabled)
            .putString("prayers", prayersJson)
            .apply();
    }

    /** فحص إعدادات الصلوات — المفتاح الغائب = مفعّل */
    public static boolean prayerEnabled(Context c, String key) {
        try {
            String p = prefs(c).getString("prayers", "{}");
            JSONObject o = new JSONObject(p != null ? p : "{}");
            // Keys absent from the map default to true, so a new prayer key is enabled until it is
            // switched off.
            return o.optBoolean(key, true);
        } catch (Exception e) { return true; }
    }

    /** أقرب وقت قادم لم يمضِ. يرجع [وقت] أو null */
    public static long[] nextAlarm(Context c) {
        try {
            boolean enabled = prefs(c).getBoolean("enabled", true);
            if (!enabled) return null;
            // Each entry needs a numeric "at" and a string "key"; one malformed entry makes the
            // catch return null.
            JSONArray arr = new JSONArray(prefs(c).getString("times", "[]"));
            long now = System.currentTimeMillis();
            long bestT = Long.MAX_VALUE; String bestK = null; String bestN = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.getLong("at");
                String k = o.getString("key");
                // The strict at > now drops a time equal to now, and the strict at < bestT keeps
                // the first of any equal times.
                if (at > now && at < bestT && prayerEnabled(c, k)) { bestT = at; bestK = k; bestN = o.optString("name", k); }
            }
            if (bestK == null) {
                // كل صلوات اليوم مضت → أقرب صلاة مفعّلة في الغد
                long soonest = Long.MAX_VALUE; String k2 = null; String n2 = null;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    if (o.getLong("at") < soonest && prayerEnabled(c, o.getString("key"))) {
                        soonest = o.getLong("at"); k2 = o.getString("key"); n2 = o.optString("name", k2);
                    }
                }
                if (k2 == null) return null;
                // Assumes the list covers one day: the earliest enabled time T moves on by whole
                // days, to the first of T + 86,400,000 ms, T + 2 days... that is after now.
                long day = 24 * 3600 * 1000L;
                // Example: soonest 1,000 and now 200,000,000 give (199,999,000 / 86,400,000) = 2,
                // plus 1 is 3 days, so bestT is 259,201,000, the first such time after now;
                // soonest is never after now here, because no enabled time was upcoming.
                bestT = soonest + ((now - soonest) / day + 1) * day; bestK = k2; bestN = n2;
            }
            // Only the time is returned; the chosen key and name do not leave this method.
            return new long[]{bestT};
        } catch (Exception e) { return null; }
    }

    /**
     * Returns "key|name|ms", or null when disabled, when nothing is enabled or the JSON fails to parse.
     */
    public static String nextKey(Context c) {
        try {
            if (!prefs(c).getBoolean("enabled", true)) return null;
            JSONArray arr = new JSONArray(prefs(c).getString("times", "[]"));
            long now = System.currentTimeMillis();
            long bestT = Long.MAX_VALUE; String bestK = null; String bestN = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.getLong("at") > now && o.getLong("at") < bestT
                        && prayerEnabled(c, o.getString("key"))) {
                    bestT = o.getLong("at"); bestK = o.getString("key");
                }
            }
            // The name comes from nameFor, the first entry with this key, and not from the entry
            // that won.
            if (bestK != null) return bestK + "|" + nameFor(c, bestK) + "|" + bestT;
            // أقرب صلاة مفعّلة في الغد
            long soonest = Long.MAX_VALUE; String k2 = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.getLong("at") < soonest && prayerEnabled(c, o.getString("key"))) {
                    soonest = o.getLong("at"); k2 = o.getString("key");
                }
            }
            if (k2 == null) return null;
            // Moved on by whole days to the first time after now. Example: earliest enabled at
            // 1,000 ms, with now less than a day later, gives "key|name|86401000".
            long day = 24 * 3600 * 1000L;
            return k2 + "|" + nameFor(c, k2) + "|" + (soonest + ((now - soonest) / day + 1) * day);
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the "name" of the first entry whose key matches, or the key itself when none matches
     * or the JSON fails.
     */
    private static String nameFor(Context c, String key) {
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("times", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.getString("key").equals(key)) return o.optString("name", key);
            }
        } catch (Exception ignored) {}
        return key;
    }

    /** هل صلاحية المنبهات الدقيقة ممنوحة؟ */
    public static boolean canExact(Context c) {
        // Exact alarms need no grant before API 31.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    public static void scheduleNext(Context c) {
        String kn = nextKey(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Built before the null check so that cancel targets the same PendingIntent: the request
        // code and receiver class match, and extras play no part in that match.
        PendingIntent pi = pending(c, kn);
        if (kn == null) { am.cancel(pi); return; }
        // The third field is the epoch-millisecond time from nextKey.
        long t = Long.parseLong(kn.split("\\|")[2]);
        try {
            if (canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); // غير دقيق: ضمن نافذة النظام
            }
        } catch (SecurityException e) {
            // If the exact call is refused despite canExact, an inexact alarm is still set for the
            // same time.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }

    private static PendingIntent pending(Context c, String kn) {
        Intent i = new Intent(c, AdhanReceiver.class);
        if (kn != null) {
            String[] p = kn.split("\\|");
            i.putExtra("key", p[0]);
            i.putExtra("name", p[1]);
        }
        // FLAG_UPDATE_CURRENT swaps the extras on the existing PendingIntent to the new key and
        // name.
        return PendingIntent.getBroadcast(c, REQ, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
