/*
 * Exposes the foreground service and device state to the JS layer as the RmsService plugin. start
 * checks POST_NOTIFICATIONS, which is a runtime permission only on API 33+, and requests it if it
 * is missing. Both the direct path and the permission callback end in launch, which starts the
 * service whatever the answer and resolves with running and canNotify. status and
 * requestBatteryUnrestricted read the battery optimisation exemption from PowerManager, and the
 * latter opens the system prompt, or the settings list when no activity handles the prompt.
 */
package com.syvoro.rms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Control of the keep-alive service, plus notification and battery
 * optimisation state.
 *
 * <p>{@code start()} first asks for notification permission, then starts
 * the service whatever the answer.
 */
@CapacitorPlugin(
    name = "RmsService",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class RmsServicePlugin extends Plugin {

    private static final String TAG = "RmsServicePlugin";

    private boolean canNotify() {
        // Below API 33 notifications need no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getPermissionState("notifications") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Ask for notification permission, but do not treat a refusal as fatal.
        try {
            if (!canNotify()) {
                // Capacitor keeps the call and resumes it in the method named by this string, so
                // renaming afterNotificationPermission breaks start.
                requestPermissionForAlias("notifications", call, "afterNotificationPermission");
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "notification permission check failed", e);
        }
        launch(call);
    }

    @PermissionCallback
    private void afterNotificationPermission(PluginCall call) {
        launch(call);
    }

    private void launch(PluginCall call) {
        boolean running = false;
        try {
            // running reflects only whether the start request threw, not whether the service later
            // reached the foreground.
            running = RmsForegroundService.start(getContext());
        } catch (Exception e) {
            Log.w(TAG, "keep-alive service unavailable", e);
        }

        JSObject result = new JSObject();
        result.put("running", running);
        result.put("canNotify", canNotify());
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            RmsForegroundService.stop(getContext());
        } catch (Exception e) {
            Log.w(TAG, "stop failed", e);
        }
        JSObject result = new JSObject();
        // Resolves false without checking the service, because RmsForegroundService.stop returns
        // nothing and handles its own failure.
        result.put("running", false);
        call.resolve(result);
    }

    private boolean batteryUnrestricted() {
        try {
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            return power != null
                && power.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "battery optimisation state unavailable", e);
            // A failed read counts as unrestricted, so requestBatteryUnrestricted then answers
            // "already" and shows no prompt.
            return true;
        }
    }

    /** Reports notification permission and battery optimisation state. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("canNotify", canNotify());
        result.put("batteryUnrestricted", batteryUnrestricted());
        call.resolve(result);
    }

    /**
     * Ask the operating system to exempt this app from battery optimisation,
     * through the system prompt or, failing that, the settings list.
     */
    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        JSObject result = new JSObject();
        if (batteryUnrestricted()) {
            // Already exempt: no prompt needed.
            result.put("opened", "already");
            result.put("batteryUnrestricted", true);
            call.resolve(result);
            return;
        }

        try {
            Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + getContext().getPackageName()));
            // resolveActivity returns null when no activity handles the direct prompt, which
            // chooses the general settings list instead.
            if (request.resolveActivity(getContext().getPackageManager()) != null) {
                getActivity().startActivity(request);
                result.put("opened", "prompt");
            } else {
                // No handler for the direct prompt; open the optimisation list.
                getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                result.put("opened", "settings");
            }
        } catch (Exception e) {
            Log.w(TAG, "could not open the battery optimisation prompt", e);
            result.put("opened", "none");
        }
        // startActivity returns before the user answers, so after a prompt this usually reads the
        // state from before the answer; status gives the updated value later.
        result.put("batteryUnrestricted", batteryUnrestricted());
        call.resolve(result);
    }
}
