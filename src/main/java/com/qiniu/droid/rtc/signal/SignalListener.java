package com.qiniu.droid.rtc.signal;

import org.json.JSONObject;

/**
 * Hears the signalling events (server messages without id) of the methods it was registered for.
 */
public interface SignalListener {
    /**
     * method tells which event arrived when one listener is registered for several.
     */
    void onSignalEvent(SignalMethod method, JSONObject data);
}
