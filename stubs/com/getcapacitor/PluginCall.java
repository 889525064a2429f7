/*
 * Stand-in for Capacitor's PluginCall (Capacitor's Android bridge): the arguments of one call from
 * the web layer, and the answer the plugin gives back to it.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        return data.optString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return data.optBoolean(key, defaultValue);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        error = message;
    }

    /** What the web layer's promise resolved with, or null. */
    public JSObject getResult() {
        return result;
    }

    /** The message the web layer's promise was rejected with, or null. */
    public String getError() {
        return error;
    }
}
