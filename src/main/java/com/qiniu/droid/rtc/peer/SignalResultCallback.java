/*
 * Signal listener that completes one pending blocking request. On a signal event it passes the
 * JSON payload to BasePeerConnection.completeSignalRequest, which stores the payload as the result
 * value and releases the latch the requesting thread waits on.
 */
package com.qiniu.droid.rtc.peer;

import java.util.concurrent.CountDownLatch;

import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalMethod;

import org.json.JSONObject;

final class SignalResultCallback implements SignalListener {
    private final CountDownLatch latch;
    private final BasePeerConnection.Result result;
    private final String requestId;

    private SignalResultCallback(String requestId, BasePeerConnection.Result result, CountDownLatch latch) {
        this.requestId = requestId;
        this.result = result;
        this.latch = latch;
    }

    public static SignalListener create(String requestId, BasePeerConnection.Result result, CountDownLatch latch) {
        return new SignalResultCallback(requestId, result, latch);
    }

    @Override
    public void onSignalEvent(SignalMethod signalMethod, JSONObject jsonObject) {
        // The request id travels as the message of an error with code 0, which
        // completeSignalRequest treats as success.
        BasePeerConnection.completeSignalRequest(this.result, this.latch, signalMethod, new RtcError(0, this.requestId), jsonObject);
    }
}
