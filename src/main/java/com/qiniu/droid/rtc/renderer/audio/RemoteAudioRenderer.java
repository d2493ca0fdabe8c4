package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNRemoteAudioCallback;

/**
 * Hands a remote audio track's data, with its user id, to the callback set on it.
 */
public class RemoteAudioRenderer {
    private String userId;
    private QNRemoteAudioCallback audioCallback;

    /**
     * The user id goes with each piece of data handed to the callback.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * This replaces any earlier callback.
     */
    public void setAudioCallback(QNRemoteAudioCallback callback) {
        this.audioCallback = callback;
    }
}
