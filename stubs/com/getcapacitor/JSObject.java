// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between JS and the plugins; put throws no checked exception. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putSafe(key, value);
    }

    public JSObject put(String key, String value) {
        return putSafe(key, value);
    }

    private JSObject putSafe(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
