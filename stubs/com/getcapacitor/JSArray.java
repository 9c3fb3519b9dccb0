/*
 * Stand-in for Capacitor's JSArray (com.getcapacitor), which can't be had here.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    /**
     * The elements in order; a nested object stays a JSObject or a plain JSONObject.
     */
    public List<Object> toList() throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            items.add(get(i));
        }
        return items;
    }

}
