// Stand-in for Capacitor's BridgeActivity: the host that creates and loads the registered plugins
// and hands them calls by plugin and method name, as the bridge does for JS. No web view.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** What to do when each permission request, by request code, is answered. */
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int nextRequestCode = 1;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass, e);
            }
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    /** Calls a plugin's @PluginMethod as JS would; the callback takes the result or the error. */
    public void call(String pluginName, String methodName, JSObject data,
                     BiConsumer<JSObject, String> callback) {
        PluginCall call = new PluginCall(data, callback);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        try {
            if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {}
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void requestPermissions(String[] permissions, Runnable then) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, then);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable then = permissionCallbacks.remove(requestCode);
        if (then != null) then.run();
    }
}
