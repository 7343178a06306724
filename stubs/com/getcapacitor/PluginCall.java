// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** One JS call of a plugin method: its arguments, and where its answer goes. */
public class PluginCall {

    /** Receives what a call resolves (error null) or rejects (data null). */
    public interface Listener {
        void onAnswer(PluginCall call, JSObject data, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Listener listener;

    public PluginCall(String methodName, JSObject data, Listener listener) {
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
        this.listener = listener;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return null;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Every call here may answer more than once, so there is nothing to keep alive. */
    public void setKeepAlive(Boolean keepAlive) {
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onAnswer(this, result, null);
    }

    public void reject(String message) {
        listener.onAnswer(this, null, message);
    }

    public void reject(String message, Exception e) {
        reject(message);
    }
}
