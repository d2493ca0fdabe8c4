package com.qiniu.droid.rtc.local;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

/**
 * A local track to publish, made from a track info: it creates the media track that is sent.
 */
public class LocalTrack {
    private final PeerConnectionFactory factory;
    private final QNTrackInfo trackInfo;

    public LocalTrack(PeerConnectionFactory factory, QNTrackInfo trackInfo) {
        this.factory = factory;
        this.trackInfo = trackInfo;
    }

    public QNTrackInfo getTrackInfo() {
        return trackInfo;
    }

    public QNTrackKind getKind() {
        return trackInfo.getTrackKind();
    }

    /**
     * The microphone's track for audio; null for video, which this engine does not capture.
     */
    public MediaStreamTrack createMediaTrack(String id) {
        // A null kind also returns null.
        if (getKind() != QNTrackKind.AUDIO) {
            return null;
        }
        // Each call makes a new audio source with default constraints. The id becomes the media
        // track's id, which Producer keeps as its local id.
        return factory.createAudioTrack(id, factory.createAudioSource(new MediaConstraints()));
    }
}
