/*
 * Stand-in for Capacitor's JSObject (com.getcapacitor), which can't be had here: a JSON object
 * whose puts return it and throw no checked exception, and whose getters give a default.
 */
package com.getcapacitor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /**
     * A shallow copy; nested plain objects are converted when they are read with getJSObject.
     */
    static JSObject from(JSONObject object) {
        JSObject copy = new JSObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, object.opt(key));
        }
        return copy;
    }

    @Override
    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = opt(name);
        return (value instanceof String) ? (String) value : defaultValue;
    }

    public JSObject getJSObject(String name) {
        return getJSObject(name, null);
    }

    public JSObject getJSObject(String name, JSObject defaultValue) {
        Object value = opt(name);
        if (value instanceof JSObject) return (JSObject) value;
        if (value instanceof JSONObject) return from((JSONObject) value);
        return defaultValue;
    }

    /**
     * Putting null removes the key, as JSONObject does.
     */
    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

}
