/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

/** Makes peer connections and local audio sources and tracks. */
public class PeerConnectionFactory {

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // Drops source; WebRTC's track plays from it.
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
