// Stand-in for Capacitor's PluginCall: one call from JS, its data and the way back to the caller.
package com.getcapacitor;

import org.json.JSONObject;

import java.util.function.BiConsumer;

public class PluginCall {

    private final JSObject data;
    /** Takes the result, or null and the rejection's message. */
    private final BiConsumer<JSObject, String> callback;

    public PluginCall(JSObject data, BiConsumer<JSObject, String> callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        // Any JSON number is accepted and truncated here, so 1.9 gives 1; Capacitor's PluginCall
        // returns only Integer values and null for other numbers.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String key, JSObject defaultValue) {
        Object value = data.opt(key);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void resolve(JSObject result) {
        callback.accept(result, null);
    }

    public void reject(String message) {
        callback.accept(null, message);
    }
}
