/*
 * Exposes native Android functions to the Capacitor web layer under the name LantelioPush: getting
 * and caching the push token, asking for a battery-optimisation exemption, reporting app and
 * device info, toggling screenshot blocking and downloading files into shared storage. Each method
 * resolves or rejects its PluginCall; getToken finishes in a Firebase callback and saveFile on a
 * background thread. The token is saved to the same rz_push preferences that the messaging service
 * and action receiver read, and setSecure passes its flag to MainActivity.
 */
package com.lantelio.islamic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "LantelioPush")
public class PushPlugin extends Plugin {

  @PluginMethod
  public void getToken(final PluginCall call) {
    try {
      // On API 33+ a missing notification permission is requested, but the call does not wait for
      // the answer; the token is fetched either way.
      if (android.os.Build.VERSION.SDK_INT >= 33 && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7311);
      }
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
        // Only a successful, non-null result is cached and returned as {token}; anything else
        // rejects.
        if (t.isSuccessful() && t.getResult() != null) {
          getContext().getSharedPreferences("rz_push", Context.MODE_PRIVATE).edit().putString("token", t.getResult()).apply();
          JSObject r = new JSObject();
          r.put("token", t.getResult());
          call.resolve(r);
        } else call.reject("token failed");
      });
    } catch (Exception e) { call.reject("getToken failed", e); }
  }

  @PluginMethod
  public void requestBatteryExemption(PluginCall call) {
    try {
      android.content.Context ctx = getContext();
      android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(android.content.Context.POWER_SERVICE);
      // The state is read before any prompt, so ignoring is false whenever the settings screen is
      // opened; the user's choice shows only on a later call.
      boolean ign = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
      if (!ign) {
        android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
        getActivity().startActivity(i);
      }
      JSObject r = new JSObject();
      r.put("ignoring", ign);
      call.resolve(r);
    } catch (Exception e) { call.reject("battery failed", e); }
  }

  // إصدار التطبيق الأصلي.
  @PluginMethod
  public void getInfo(PluginCall call) {
    JSObject r = new JSObject();
    try {
      PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      // getLongVersionCode is used from API 28; older versions fall back to the int versionCode
      // field.
      r.put("versionCode", android.os.Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
      r.put("versionName", pi.versionName);
    } catch (Exception e) { r.put("versionCode", 0); }
    r.put("sdk", android.os.Build.VERSION.SDK_INT);
    r.put("manufacturer", android.os.Build.MANUFACTURER);
    call.resolve(r);
  }

  // تفعيل/إلغاء منع لقطات الشاشة.
  @PluginMethod
  public void setSecure(PluginCall call) {
    // A missing or null on counts as false.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    try {
      MainActivity.secureWanted = on;
      // applySecure is queued on the UI thread after the static flag is set, and the call resolves
      // without waiting for it.
      getActivity().runOnUiThread(() -> MainActivity.applySecure(getActivity()));
      call.resolve();
    } catch (Exception e) { call.reject("setSecure failed", e); }
  }

  // تنزيل ملف من رابط وحفظه: Pictures/ للصور و Movies/ للفيديو و Download/ لغيرهما
  // (Android 10+: عبر MediaStore بلا صلاحية؛ الإصدار الأقدم: كتابة مباشرة بعد طلب الصلاحية).
  @PluginMethod
  public void saveFile(final PluginCall call) {
    final String url = call.getString("url");
    // Characters \ / : * ? " < > | become underscores, e.g. "a/b:c.png" is saved as "a_b_c.png";
    // the default name is file.
    final String name = call.getString("name", "file").replaceAll("[\\\\/:*?\"<>|]", "_");
    // A missing or empty mime becomes application/octet-stream, which matches neither prefix below
    // and so routes the file to Download.
    final String mime = (call.getString("mime") == null || call.getString("mime").isEmpty()) ? "application/octet-stream" : call.getString("mime");
    if (url == null) { call.reject("no url"); return; }
    // Below API 29 without storage permission, the permission is requested and the call is
    // rejected at once; the caller must call again after granting.
    if (android.os.Build.VERSION.SDK_INT < 29 && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7312);
      call.reject("permission needed, retry");
      return;
    }
    new Thread(() -> {
      java.net.HttpURLConnection c = null; android.net.Uri row = null; String scan = null;
      try {
        c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        // A status of 400 or more aborts before any row or file is created.
        if (c.getResponseCode() >= 400) throw new Exception("http " + c.getResponseCode());
        java.io.InputStream in = c.getInputStream();
        // The folder is picked by mime prefix and used both as the MediaStore relative path and as
        // the legacy public directory.
        String type = mime.startsWith("image/") ? android.os.Environment.DIRECTORY_PICTURES
                : mime.startsWith("video/") ? android.os.Environment.DIRECTORY_MOVIES
                : android.os.Environment.DIRECTORY_DOWNLOADS;
        java.io.OutputStream out;
        if (android.os.Build.VERSION.SDK_INT >= 29) {
          android.content.ContentValues v = new android.content.ContentValues();
          v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
          v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
          // For example, an image/png lands in "Pictures/LANTELIO".
          v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, type + "/LANTELIO");
          android.net.Uri col = mime.startsWith("image/") ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                  : mime.startsWith("video/") ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                  : android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
          // The MediaStore row is created before any bytes are written, and row is kept so the
          // catch block can delete it.
          row = getContext().getContentResolver().insert(col, v);
          if (row == null) throw new Exception("insert failed");
          out = getContext().getContentResolver().openOutputStream(row);
        } else {
          java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(type), "LANTELIO");
          dir.mkdirs();
          java.io.File f = new java.io.File(dir, name);
          // The legacy path writes straight to the public folder and overwrites any file with the
          // same name; its path is kept for the media scan.
          out = new java.io.FileOutputStream(f);
          scan = f.getAbsolutePath();
        }
        byte[] buf = new byte[16384]; int n;
        // Copies in 16 KB chunks until the stream ends; both streams are closed even if a write
        // fails.
        try { while ((n = in.read(buf)) > 0) out.write(buf, 0, n); out.flush(); } finally { out.close(); in.close(); }
        // يظهر في تطبيق المعرض فوراً (لا ينتظر إعادة تشغيل/مسح دوري)، بعد كتابة المحتوى كاملاً.
        if (scan != null) android.media.MediaScannerConnection.scanFile(getContext(), new String[]{scan}, new String[]{mime}, null);
        // Resolves only after the copy and, on the legacy path, the scan request.
        call.resolve();
      } catch (Exception e) {
        // A failed copy leaves no partial entry behind.
        if (row != null) getContext().getContentResolver().delete(row, null, null);
        // The rejection carries the exception message, e.g. "save failed: http 404".
        call.reject("save failed: " + e.getMessage());
      } finally { if (c != null) c.disconnect(); }
    }).start();
  }
}
