package com.qiniu.droid.rtc;

/**
 * The engine's state in its room, as {@link QNRTCEngineEventListener#onRoomStateChanged} reports it.
 */
public enum QNRoomState {
    /**
     * Declaration order fixes each ordinal(), so reordering changes ordinal() and compareTo
     * results.
     */
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
