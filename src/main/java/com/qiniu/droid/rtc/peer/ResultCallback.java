/*
 * Adapts a signal reply to a blocking request: SignalClient calls this listener at most once per
 * request, for either the reply or the timeout. It forwards the method, error and data, together
 * with the shared result holder and latch, to BasePeerConnection.completeSignalRequest.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.signal.SignalErrorListener;
import com.qiniu.droid.rtc.signal.SignalMethod;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * Reply listener of one signal request: fills the waiting request's result and releases it.
 */
final class ResultCallback implements SignalErrorListener {
    private final BasePeerConnection.Result<JSONObject> result;
    private final CountDownLatch latch;

    private ResultCallback(BasePeerConnection.Result<JSONObject> result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    public static SignalErrorListener create(BasePeerConnection.Result<JSONObject> result, CountDownLatch latch) {
        return new ResultCallback(result, latch);
    }

    @Override
    public void onSignalError(SignalMethod method, RtcError error, JSONObject data) {
        BasePeerConnection.completeSignalRequest(result, latch, method, error, data);
    }
}
