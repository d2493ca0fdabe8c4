package com.qiniu.droid.rtc;

/**
 * Set on a remote audio track to hear its audio data (no data is delivered by this engine yet).
 */
public interface QNRemoteAudioCallback {
}
