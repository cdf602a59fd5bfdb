/*
 * Base class: subclasses call start in their setup, then use call, lastJs and runNextService.
 * Plugin methods run on the bridge's own handler thread, so call idles that looper and the main
 * looper in turn until the answer for its callback id appears. runNextService stands in for the
 * system's service dispatch, keeping one live instance per service class across calls.
 */
package com.lantelio.islamic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the system does and calls its plugins as the web side does, through the WebView's androidBridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * One controller per service class name, so later intents for a service reach the instance
     * that is already running.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counter for callbackIds: each call gets a new one, so an older answer left in lastJs is
     * never taken for the current one.
     */
    private int calls;

    /** Robolectric has no ServiceWorkerController provider, which the bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A do-nothing controller: settings come back null and the client is dropped.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void webViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    protected MainActivity start(Intent intent) {
        // setup drives the activity through create, start and resume, so onCreate and its
        // handleLaunch have run on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs what startup posted to the main looper, so lastJs reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected String lastJs() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Posts {callbackId, pluginId, methodName, options} to androidBridge and returns what window.Capacitor.fromNative gets. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        Field f = Bridge.class.getDeclaredField("handlerThread");
        f.setAccessible(true);
        // Bridge keeps its plugin thread in a private field, read here by reflection; idling that
        // looper runs the plugin method.
        Looper plugins = ((HandlerThread) f.get(activity.getBridge())).getLooper();
        String fromNative = "window.Capacitor.fromNative(";
        until(plugin + "." + method + " got no answer", () -> {
            shadowOf(plugins).idle();
            String js = lastJs();
            return js != null && js.startsWith(fromNative) && js.contains("\"callbackId\":\"" + id + "\"");
        });
        // Cuts off the prefix and the closing parenthesis: window.Capacitor.fromNative({...})
        // leaves {...}, the result JSON with success and either data or error.
        return new JSONObject(lastJs().substring(fromNative.length(), lastJs().length() - 1));
    }

    /** Runs the main looper until the condition holds, for five seconds at most, as other threads finish their work. */
    protected static void until(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail(what);
    }

    /** Hands the next started service intent to its service as the system does: one instance a service, a new one once it has stopped itself. */
    @SuppressWarnings("unchecked")
    protected Service runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        // A service that stopped itself is destroyed and rebuilt, as the system would create a new
        // instance for the next start.
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            if (c != null) c.destroy();
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        // Every start is given flags 0 and startId 1.
        return c.withIntent(intent).startCommand(0, 1).get();
    }
}
