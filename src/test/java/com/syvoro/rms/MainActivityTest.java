/*
 * Checks the app's launch path: starting MainActivity makes both plugins answer calls, and a
 * tapped alert's intent yields a single alertTap event carrying the alert's extra, whether it
 * reaches a running activity, launches a new one, or arrives before any plugin is loaded.
 */
package com.syvoro.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Builds what a tapped alert carries: an intent for MainActivity with the alert's extra as a
     * JSON string under RmsAlerts.EXTRA_ALERT.
     */
    private Intent tap(String extra) {
        return new Intent(app, MainActivity.class).putExtra(RmsAlerts.EXTRA_ALERT, extra);
    }

    @Test
    public void startLoadsBothPlugins() throws Exception {
        // call returns null when a call is rejected, so an unregistered plugin fails here with a
        // NullPointerException rather than an assertion.
        assertEquals(0, call("RmsAlarm", "status", "{}").getInt("pending"));
        assertTrue(call("RmsService", "status", "{}").has("batteryUnrestricted"));
    }

    @Test
    public void tappedAlertOpensTheAppAndReachesJsOnce() throws Exception {
        List<JSObject> taps = listen("RmsAlarm", "alertTap");
        grantNotifications();
        call("RmsAlarm", "alert", "{\"key\":\"order-1\",\"id\":1,\"extra\":{\"orderId\":42}}");
        notification(1).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The same intent is delivered twice and must still give one event, so a tap reaches JS
        // only once per intent.
        controller.newIntent(opened);
        controller.newIntent(opened);
        assertEquals(1, taps.size());
        assertEquals(42, taps.get(0).getJSONObject("extra").getInt("orderId"));
    }

    @Test
    public void tapThatLaunchesAppWaitsForTheListener() throws Exception {
        controller.pause().stop().destroy();
        // The listener is added only after this activity's onCreate has delivered the tap, so the
        // event has to be kept until addListener.
        activity = Robolectric.buildActivity(MainActivity.class, tap("{\"orderId\":7}")).setup().get();
        List<JSObject> taps = listen("RmsAlarm", "alertTap");
        assertEquals(1, taps.size());
        assertEquals(7, taps.get(0).getJSONObject("extra").getInt("orderId"));
    }

    @Test
    public void tapBeforeThePluginLoadsIsDeliveredOnLoad() throws Exception {
        controller.pause().stop().destroy();
        // While no plugin is loaded both taps are held; the test expects only the later one, whose
        // extra is not JSON, to arrive, with an empty extra.
        RmsAlarmPlugin.deliverTap(tap("{\"orderId\":1}"));
        RmsAlarmPlugin.deliverTap(tap("not json"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSObject> taps = listen("RmsAlarm", "alertTap");
        assertEquals(1, taps.size());
        assertEquals(0, taps.get(0).getJSONObject("extra").length());
    }
}
