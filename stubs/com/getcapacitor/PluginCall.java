/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor): the options that the web side passed,
 * and the outcome reported back to the host.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    /**
     * Where the outcome of a call goes.
     */
    public interface Receiver {
        void resolve(JSObject data);

        void reject(String message);
    }

    private final JSObject mData;
    private final Receiver mReceiver;

    public PluginCall(JSObject data, Receiver receiver) {
        mData = data;
        mReceiver = receiver;
    }

    public String getString(String name) {
        return mData.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return mData.getString(name, defaultValue);
    }

    public Integer getInt(String name) {
        Object value = mData.opt(name);
        return (value instanceof Integer) ? (Integer) value : null;
    }

    public Double getDouble(String name) {
        Object value = mData.opt(name);
        return (value instanceof Number) ? ((Number) value).doubleValue() : null;
    }

    public Boolean getBoolean(String name) {
        Object value = mData.opt(name);
        return (value instanceof Boolean) ? (Boolean) value : null;
    }

    public JSObject getObject(String name) {
        return mData.getJSObject(name);
    }

    public JSArray getArray(String name) {
        Object value = mData.opt(name);
        if (value instanceof JSArray) return (JSArray) value;
        if (!(value instanceof JSONArray)) return null;
        JSArray array = new JSArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) {
            array.put(((JSONArray) value).opt(i));
        }
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // Data goes to the receiver the host passed in, whereas Capacitor's PluginCall sends the
        // result over the bridge to the web side.
        mReceiver.resolve(data);
    }

    public void success() {
        resolve();
    }

    public void success(JSObject data) {
        resolve(data);
    }

    public void reject(String message) {
        mReceiver.reject(message);
    }

}
