/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

/** Receives one remote track. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
