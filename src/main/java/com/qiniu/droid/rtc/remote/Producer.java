package com.qiniu.droid.rtc.remote;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.local.LocalTrack;
import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

/**
 * A local track being published: its local id (also its media track's id), the track id the server
 * gave it once published, and its kind, tag, master and mute state taken from the local track's info.
 * As a RemoteTrack it equals the server's record of it (same track id) and computes its statistics.
 */
public class Producer extends RemoteTrack implements RemoteTrackInfo {
    private final String localId;
    private MediaStreamTrack track;
    private boolean published;

    public Producer(String localId, MediaStreamTrack track, LocalTrack localTrack) {
        this.localId = localId;
        this.track = track;
        QNTrackInfo info = localTrack.getTrackInfo();
        mTrackKind = localTrack.getKind();
        mSourceType = info.getSourceType();
        mTag = info.getTag();
        mMaster = info.isMaster();
        mMuted = info.isMuted();
        // track must be non-null here because setEnabled is called on it directly. A muted info
        // starts the track disabled.
        track.setEnabled(!mMuted);
    }

    public String getLocalId() {
        return localId;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    /**
     * The server's id for the published track; having one means published.
     */
    public void setTrackId(String trackId) {
        // published stays true until markUnpublished().
        mTrackId = trackId;
        published = true;
    }

    public boolean isPublished() {
        return published;
    }

    public void markUnpublished() {
        published = false;
    }

    public void mute() {
        setMuted(true);
    }

    public void unmute() {
        setMuted(false);
    }

    /**
     * A muted local track stops sending media.
     */
    @Override
    public void setMuted(boolean muted) {
        super.setMuted(muted);
        // After release() the track is null, so muting only updates the flag.
        if (track != null) {
            track.setEnabled(!muted);
        }
    }

    public JSONObject toPubJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "localid", localId);
        JsonUtils.put(json, "kind", mTrackKind.name().toLowerCase());
        JsonUtils.put(json, "master", mMaster);
        JsonUtils.put(json, "muted", mMuted);
        // A null tag is sent as an empty string.
        JsonUtils.put(json, "tag", mTag == null ? "" : mTag);
        return json;
    }

    public JSONObject toUnpubJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", mTrackId);
        return json;
    }

    public JSONObject toMuteJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", mTrackId);
        // This sends the current mMuted, so call mute()/unmute() before building it.
        JsonUtils.put(json, "muted", mMuted);
        return json;
    }

    public void release() {
        // Disposal happens once, and later calls do nothing.
        if (track != null) {
            track.dispose();
            track = null;
        }
    }
}
