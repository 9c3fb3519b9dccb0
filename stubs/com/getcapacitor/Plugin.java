/*
 * Stand-in for Capacitor's Plugin (com.getcapacitor), a plain one: Capacitor's bridge runs the
 * web side in a WebView, which can't run here. The host hands a plug-in its Android context and
 * takes its events.
 */
package com.getcapacitor;

import android.content.Context;

import java.util.function.BiConsumer;

public class Plugin {

    private Context mContext;
    private BiConsumer<String, JSObject> mEvents;

    /**
     * Done by the host before load().
     */
    public void setHost(Context context, BiConsumer<String, JSObject> events) {
        mContext = context;
        mEvents = events;
    }

    public void load() {
    }

    public Context getContext() {
        return mContext;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        mEvents.accept(eventName, data);
    }

}
