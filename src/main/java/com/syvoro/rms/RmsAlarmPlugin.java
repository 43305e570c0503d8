package com.syvoro.rms;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * "New order" alerts, raised from the JS layer and carried out by
 * {@code RmsAlerts}.
 *
 * <p>The plugin reports back through events: a {@code ringingChanged} event
 * when the ring state changes and an {@code alertTap} event when a
 * notification is tapped — including a tap that arrived before the plugin was
 * loaded, which is buffered and delivered on load.
 */
@CapacitorPlugin(
    name = "RmsAlarm",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class RmsAlarmPlugin extends Plugin {

    private static final String TAG = "RmsAlarmPlugin";
    private static final String EVENT_RINGING = "ringingChanged";
    private static final String EVENT_TAP = "alertTap";

    /** The live instance, if the plugin has been loaded. */
    private static RmsAlarmPlugin live;
    /** A tap that landed before the plugin was loaded. */
    private static String pendingTap;

    @Override
    public void load() {
        // Kept static so the static deliverTap, called from outside the plugin, can reach
        // whichever instance is loaded.
        live = this;
        // The alert singleton holds one listener, so each load replaces the previous instance's
        // listener.
        RmsAlerts.get(getContext()).setListener((ringing) -> {
            JSObject data = new JSObject();
            data.put("ringing", ringing);
            notifyListeners(EVENT_RINGING, data);
        });
        // The buffer is cleared before emitting, so a buffered tap is delivered once.
        String pending = pendingTap;
        if (pending != null) {
            pendingTap = null;
            emitTap(pending);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Only the instance that is still live clears the reference, so a newer instance that
        // already loaded keeps it.
        if (live == this) {
            live = null;
        }
        super.handleOnDestroy();
    }

    /**
     * Reads and clears the alert extra from the intent, then emits it or
     * buffers it until the plugin is loaded.
     */
    public static void deliverTap(Intent intent) {
        if (intent == null) {
            return;
        }
        String extra = intent.getStringExtra(RmsAlerts.EXTRA_ALERT);
        if (extra == null) {
            return;
        }
        // Removing the extra means a second pass over the same intent emits nothing.
        intent.removeExtra(RmsAlerts.EXTRA_ALERT);
        RmsAlarmPlugin plugin = live;
        if (plugin != null) {
            plugin.emitTap(extra);
        } else {
            // Only the latest tap is buffered; an earlier one not yet delivered is overwritten.
            pendingTap = extra;
        }
    }

    private void emitTap(String extraJson) {
        JSObject data = new JSObject();
        try {
            // The extra must parse as a JSON object; anything else is sent as an empty object.
            data.put("extra", new JSObject(new JSONObject(extraJson).toString()));
        } catch (Exception ignored) {
            data.put("extra", new JSObject());
        }
        // retainUntilConsumed: an event fired while nothing is listening would
        // otherwise be dropped.
        notifyListeners(EVENT_TAP, data, true);
    }

    private boolean canNotify() {
        // Below API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getPermissionState("notifications") == PermissionState.GRANTED;
    }

    /**
     * Asks for notification permission if needed, then raises the alert.
     *
     * <p>Returns <code>{ shown, ringing }</code>. {@code shown} is whether the
     * app may show notifications; the alert is raised either way.
     */
    @PluginMethod
    public void alert(PluginCall call) {
        // A check the platform failed to answer must not strand the call.
        try {
            if (!canNotify()) {
                // The callback is found by this name, so it must match the method name below.
                requestPermissionForAlias("notifications", call, "afterPermission");
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "notification permission check failed", e);
        }
        doAlert(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        doAlert(call);
    }

    private void doAlert(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("No alert key given.");
            return;
        }
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("No notification id given.");
            return;
        }
        String title = call.getString("title", "New order");
        String body = call.getString("body", "");
        JSObject extra = call.getObject("extra", new JSObject());
        String sound = call.getString("sound", "ring-standard");
        String mode = call.getString("mode", "timed_10s");
        Integer renagMins = call.getInt("renagMinutes");
        // Example: 5 minutes gives 300000 ms. Null, zero or negative gives 0, which turns re-nag
        // off. The long literal keeps the multiply out of int range.
        long renagMs = (renagMins != null && renagMins > 0) ? (renagMins * 60000L) : 0L;
        // The null check keeps a null value from unboxing.
        boolean ring = Boolean.TRUE.equals(call.getBoolean("ring", true));

        RmsAlerts alerts = RmsAlerts.get(getContext());
        // A notification manager or media player that throws must reach JS as
        // a promise rejection, not crash the app or leave the JS side pending.
        try {
            alerts.arrive(key, id, title, body, extra.toString(),
                    sound, mode, renagMs, ring);
        } catch (Exception e) {
            Log.w(TAG, "alert failed", e);
            call.reject("Could not raise the alert: " + e.getMessage());
            return;
        }

        JSObject result = new JSObject();
        // Read after the alert is raised, so it reflects permission as it is now.
        result.put("shown", canNotify());
        result.put("ringing", alerts.isRinging());
        call.resolve(result);
    }

    /**
     * Stop the alert for one order, cancelling its notification. Silences the
     * ring when it was the last one.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("No alert key given.");
            return;
        }
        RmsAlerts.get(getContext()).ack(key);
        call.resolve(state());
    }

    /**
     * Stop the alert for every pending order and forget them all. Resolves
     * with the resulting state.
     */
    @PluginMethod
    public void stopAll(PluginCall call) {
        RmsAlerts.get(getContext()).stopAll();
        call.resolve(state());
    }

    /**
     * Pause the ring; pending orders stay pending.
     */
    @PluginMethod
    public void silence(PluginCall call) {
        RmsAlerts.get(getContext()).silence();
        call.resolve(state());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    private JSObject state() {
        RmsAlerts alerts = RmsAlerts.get(getContext());
        JSObject result = new JSObject();
        result.put("canNotify", canNotify());
        result.put("ringing", alerts.isRinging());
        result.put("pending", alerts.pendingCount());
        return result;
    }
}
