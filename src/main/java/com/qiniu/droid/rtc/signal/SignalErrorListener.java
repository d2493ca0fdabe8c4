package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.error.RtcError;

import org.json.JSONObject;

/**
 * Hears the reply to one request: error code 0 is success, data is the reply's data (never null).
 */
public interface SignalErrorListener {
    /**
     * method names the request this reply answers, so one listener can serve several requests.
     */
    void onSignalError(SignalMethod method, RtcError error, JSONObject data);
}
