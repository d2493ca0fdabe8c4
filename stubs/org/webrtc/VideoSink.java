/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

/** Receives the frames of a video track (no frames flow in this stand-in). */
public interface VideoSink {
}
