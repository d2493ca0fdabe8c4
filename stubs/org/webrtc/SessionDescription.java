/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER;
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
