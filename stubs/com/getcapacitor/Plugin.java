// Stand-in for Capacitor's Plugin: the base of a native plugin, joined to the bridge's activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    BridgeActivity bridge;
    /** Calls kept by addListener, by event name. */
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    /** Events fired with retainUntilConsumed while nothing listened, by event name. */
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer calls callbackName with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(permissions(alias), () -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException e) {
                call.reject("No permission callback " + callbackName + ": " + e);
            }
        });
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null && !calls.isEmpty()) {
            for (PluginCall call : calls) call.resolve(data);
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }

    /** JS's way to listen: the call is resolved with each event of its eventName. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) {
            for (JSObject data : kept) call.resolve(data);
        }
    }
}
