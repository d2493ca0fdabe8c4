/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A media stream: an id and the tracks it groups. */
public class MediaStream {
    private final String id;
    /**
     * This stub keeps one list for all kinds; the library keeps audioTracks and videoTracks.
     */
    public final List<MediaStreamTrack> tracks = new ArrayList<>();

    public MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
