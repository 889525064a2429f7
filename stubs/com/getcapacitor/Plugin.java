/*
 * Stand-in for Capacitor's Plugin (Capacitor's Android bridge): the members the app's plugin calls,
 * the listeners that the web layer adds, and the permission requests made through the bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    BridgeActivity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private PluginCall savedCall;
    private String savedCallback;

    public void load() {
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The web layer's addListener(event). */
    public void addListener(String event, Consumer<JSObject> listener) {
        // In Capacitor, addListener is a plugin method the web layer calls through a PluginCall.
        // This stub instead takes a Java Consumer, and notifyListeners hands each event to it
        // directly on the calling thread.
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String event, JSObject data) {
        for (Consumer<JSObject> l : listeners.getOrDefault(event, List.of())) {
            l.accept(data);
        }
    }

    /**
     * Gives only GRANTED or PROMPT. Capacitor can also report DENIED or PROMPT_WITH_RATIONALE for
     * a permission that is not granted.
     */
    public PermissionState getPermissionState(String alias) {
        for (String p : permissions(alias)) {
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> asked = new ArrayList<>();
        for (String alias : aliases) {
            asked.addAll(List.of(permissions(alias)));
        }
        savedCall = call;
        savedCallback = callbackName;
        activity.requestPermissions(this, asked.toArray(new String[0]));
    }

    void permissionsAnswered() {
        invoke(savedCallback, PermissionCallback.class, savedCall);
    }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) {
                return p.strings();
            }
        }
        return new String[0];
    }

    /** Calls this plugin's method of that name, which carries the given annotation, with the call. */
    void invoke(String name, Class<? extends Annotation> annotation, PluginCall call) {
        try {
            Method m = getClass().getDeclaredMethod(name, PluginCall.class);
            if (!m.isAnnotationPresent(annotation)) {
                call.reject(name + " is not a " + annotation.getSimpleName());
                return;
            }
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(name + ": " + e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
