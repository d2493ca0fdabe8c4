package com.qiniu.droid.rtc.model;

/**
 * The audio route, as {@link com.qiniu.droid.rtc.QNRTCEngineEventListener#onAudioRouteChanged} reports it.
 */
public enum QNAudioDevice {
    /**
     * Declaration order fixes ordinal(), so reordering changes any value derived from it.
     */
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH
}
