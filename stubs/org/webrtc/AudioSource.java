/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

/** The local audio input a local audio track takes its samples from. */
public class AudioSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * This does nothing here; the library frees the native source.
     */
    public void dispose() {
    }
}
