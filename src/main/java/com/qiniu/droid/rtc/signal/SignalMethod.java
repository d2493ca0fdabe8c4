/*
 * Maps each signalling request and server event to the name its messages carry, and maps a
 * received name back to its constant.
 */
package com.qiniu.droid.rtc.signal;

/**
 * Signalling methods and events, each with the name it carries on the wire ("method" of a message).
 */
public enum SignalMethod {
    AUTH("auth"),
    DISCONNECT("disconnect"),
    PUB_PC("pub-pc"),
    PUB_PC_RESTART("pub-pc-restart"),
    PUB_PC_CLOSE("pub-pc-close"),
    SUB_PC("sub-pc"),
    SUB_PC_RESTART("sub-pc-restart"),
    SUB_PC_CLOSE("sub-pc-close"),
    PUB_TRACKS("pub-tracks"),
    UNPUB_TRACKS("unpub-tracks"),
    MUTE_TRACKS("mute-tracks"),
    SUB_TRACKS("sub-tracks"),
    UNSUB_TRACKS("unsub-tracks"),
    ON_PLAYER_IN("on-player-in"),
    ON_PLAYER_OUT("on-player-out"),
    ON_ADD_TRACKS("on-add-tracks"),
    ON_REMOVE_TRACKS("on-remove-tracks"),
    ON_PUB_PC_CONNECTED("on-pubpc-connected"),
    ON_PUB_PC_DISCONNECTED("on-pubpc-disconnected"),
    ON_PUB_PC_RESTART_NOTIFY("on-pubpc-restart-notify"),
    ON_SUB_PC_CONNECTED("on-subpc-connected"),
    ON_SUB_PC_DISCONNECTED("on-subpc-disconnected"),
    ON_SUB_PC_RESTART_NOTIFY("on-subpc-restart-notify");

    private final String name;

    /**
     * Stores the wire name, which getName returns and fromName compares against.
     */
    SignalMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans every constant with an exact, case-sensitive match; an unknown name, or null
     * (equals(null) is false), yields null, so callers must check the result before use.
     */
    public static SignalMethod fromName(String name) {
        for (SignalMethod method : values()) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        return null;
    }
}
