/*
 * Checks the RmsService plugin through the bridge: start asks for the notification permission and
 * then starts a foreground service with an ongoing notification, stop asks that service to end
 * itself, status reports notification and battery state, and requestBatteryUnrestricted chooses
 * between a direct prompt, the settings list, or nothing. Robolectric only records started
 * services and activities, so tests play Android's part by taking the recorded intent.
 */
package com.syvoro.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RmsServicePluginTest extends AppTest {

    /** Plays Android's part: runs the service with the intent the plugin started it with. */
    private ServiceController<RmsForegroundService> runStartedService() {
        // The intent the plugin passed when starting the service; Robolectric records it instead
        // of running the service.
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service and hands that intent to onStartCommand with no flags and start id
        // 1, as for a first start.
        return Robolectric.buildService(RmsForegroundService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startAsksForPermissionThenRunsTheForegroundService() throws Exception {
        // Null because the call waits for the permission answer; granting it resolves the call.
        assertNull(call("RmsService", "start", "{}"));
        answerPermission(true);
        assertTrue(resolved.getBoolean("running"));
        assertTrue(resolved.getBoolean("canNotify"));

        RmsForegroundService service = runStartedService().get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("syvoro_rms_service", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The foreground notification is also posted under its foreground id, so it can be looked
        // up like any other.
        assertEquals(ongoing, notification(shadowOf(service).getLastForegroundNotificationId()));
    }

    @Test
    public void stopEndsTheServiceAndRemovesItsNotification() throws Exception {
        grantNotifications();
        call("RmsService", "start", "{}");
        ServiceController<RmsForegroundService> running = runStartedService();
        int id = shadowOf(running.get()).getLastForegroundNotificationId();

        assertFalse(call("RmsService", "stop", "{}").getBoolean("running"));
        // stop reaches the service as another start command, here with start id 2; the service has
        // to stop itself and its notification must go with it.
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        assertNull(notification(id));
    }

    @Test
    public void statusReportsNotificationsAndBattery() throws Exception {
        JSObject status = call("RmsService", "status", "{}");
        assertFalse(status.getBoolean("canNotify"));
        assertFalse(status.getBoolean("batteryUnrestricted"));
        grantNotifications();
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        status = call("RmsService", "status", "{}");
        assertTrue(status.getBoolean("canNotify"));
        assertTrue(status.getBoolean("batteryUnrestricted"));
    }

    @Test
    public void requestBatteryUnrestrictedOpensThePromptOrTheSettingsList() throws Exception {
        // No activity resolves the direct prompt here, so the plugin opens the list of battery
        // optimization settings instead.
        JSObject result = call("RmsService", "requestBatteryUnrestricted", "{}");
        assertEquals("settings", result.getString("opened"));
        assertFalse(result.getBoolean("batteryUnrestricted"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        Intent prompt = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + app.getPackageName()));
        // A resolver with a package and activity name for the prompt intent, including its
        // package: data, makes the plugin choose the direct prompt.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.applicationInfo = new ApplicationInfo();
        settings.activityInfo.packageName = settings.activityInfo.applicationInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BatteryPrompt";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(prompt, settings);
        assertEquals("prompt", call("RmsService", "requestBatteryUnrestricted", "{}").getString("opened"));
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the app already ignores battery optimizations, nothing is opened.
        result = call("RmsService", "requestBatteryUnrestricted", "{}");
        assertEquals("already", result.getString("opened"));
        assertTrue(result.getBoolean("batteryUnrestricted"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
