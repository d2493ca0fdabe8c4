package com.qiniu.droid.rtc.core;

/**
 * Why the room was left: by this client, or by the server (kicked out, room closed).
 */
public enum LeaveReason {
    /**
     * When the server removes this user, onRoomLeft(REMOTE) comes before onKickedOut.
     */
    LOCAL,
    REMOTE
}
