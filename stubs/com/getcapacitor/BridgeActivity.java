/*
 * Stand-in for Capacitor's Android bridge (the host of the web layer and its plugins): it creates
 * and loads the registered plugins and does the web layer's side, calling a plugin's method by name
 * and passing the user's answer to a permission request back to the plugin that asked.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private static final int PERMISSION_REQUEST = 9538;

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private Plugin permissionPlugin;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : registered) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.activity = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The web layer's call of a plugin's @PluginMethod; the call holds the answer. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin p = plugins.get(pluginName);
        if (p == null) {
            call.reject("plugin " + pluginName + " not loaded");
            return call;
        }
        p.invoke(methodName, PluginMethod.class, call);
        return call;
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        permissionPlugin = plugin;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionPlugin != null) {
            Plugin p = permissionPlugin;
            permissionPlugin = null;
            p.permissionsAnswered();
        }
    }
}
