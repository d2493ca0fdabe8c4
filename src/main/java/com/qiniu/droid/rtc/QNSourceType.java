package com.qiniu.droid.rtc;

/**
 * Where a local track's media comes from.
 */
public enum QNSourceType {
    /**
     * In QNTrackInfo only AUDIO gives an audio kind; every other source gives VIDEO.
     */
    AUDIO,
    VIDEO_CAMERA
}
