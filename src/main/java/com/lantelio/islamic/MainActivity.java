/*
 * Hosts the Capacitor web app. It registers the adhan and push plugins, keeps the
 * screenshot-blocking window flag in step with a static setting, and runs every launch intent
 * through handleLaunch. That covers the first intent in onCreate and any later one given to
 * onNewIntent.
 */
package com.lantelio.islamic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    /** منع لقطات الشاشة، يضبطه PushPlugin.setSecure ويبقى بعد إعادة إنشاء النشاط */
    public static volatile boolean secureWanted;

    /**
     * Both branches are needed: when secureWanted is false the flag is cleared, so an earlier on
     * setting does not stay on the window.
     */
    static void applySecure(Activity a) {
        if (secureWanted) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before BridgeActivity.onCreate builds the bridge.
        registerPlugin(AdhanPlugin.class);
        registerPlugin(PushPlugin.class);
        super.onCreate(savedInstanceState);
        applySecure(this);
        // Must come after super.onCreate, which builds the bridge that handleLaunch raises its
        // events through.
        handleLaunch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunch(intent);
    }

    /** إضافات الفتح: adhan_stop يوقف الأذان، و adhan و rz_route تصل لطبقة الويب كأحداث window */
    private void handleLaunch(Intent i) {
        if ("1".equals(i.getStringExtra("adhan_stop"))) {
            startService(new Intent(this, AdhanService.class).setAction(AdhanService.ACTION_STOP));
        }
        String adhan = i.getStringExtra("adhan");
        if (adhan != null) {
            bridge.triggerWindowJSEvent("adhan",
                new JSObject().put("key", adhan).put("name", i.getStringExtra("adhan_name")).toString());
        }
        String route = i.getStringExtra("rz_route");
        if (route != null) bridge.triggerWindowJSEvent("rz_route", new JSObject().put("route", route).toString());
    }
}
