// Stand-in for Capacitor's runtime (the host program that loads the plugins): see README.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array passed between JS and the plugins. */
public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
