/*
 * Checks the activity's wiring in one pass: launch extras reach the adhan service and the web
 * layer on both the first intent and a later new intent, and both plugins answer calls.
 */
package com.lantelio.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startsWithBothPluginsAndHandsOnTheLaunchExtras() throws Exception {
        // An adhan is started first so that adhan_stop at launch has a running service and
        // notification to end.
        app.startService(new Intent(app, AdhanService.class).putExtra("key", "fajr").putExtra("name", "الفجر"));
        Service adhan = runNextService();
        assertNotNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));

        start(new Intent(app, MainActivity.class).putExtra("adhan_stop", "1").putExtra("rz_route", "/chat/42"));
        // JSObject escapes each slash in the route as \/, hence the expected text.
        assertTrue(lastJs(), lastJs().contains("triggerEvent(\"rz_route\", \"window\", {\"route\":\"\\/chat\\/42\"})"));
        // The stop intent goes to the same instance, which then stops itself.
        assertTrue(runNextService() == adhan && shadowOf(adhan).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("adhan", "fajr").putExtra("adhan_name", "الفجر"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs(), lastJs().contains("triggerEvent(\"adhan\", \"window\", {\"key\":\"fajr\",\"name\":\"الفجر\"})"));

        JSONObject status = call("Adhan", "status", "{}");
        assertTrue(status.toString(), status.getBoolean("success"));
        // No sync has run, so next is empty.
        assertEquals("", status.getJSONObject("data").getString("next"));
        JSONObject info = call("LantelioPush", "getInfo", "{}");
        assertEquals("1.0", info.getJSONObject("data").getString("versionName"));
    }
}
