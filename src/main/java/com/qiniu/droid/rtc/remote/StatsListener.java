package com.qiniu.droid.rtc.remote;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

import java.util.Collection;

/**
 * A subscribed remote track (consumer): the remote track info plus its version, the media track
 * that arrived for it, and the RTP parameters the server gave for it.
 */
public class StatsListener extends RemoteTrack {
    private String versionId;
    private MediaStreamTrack track;
    private JSONObject rtpParams;

    public StatsListener() {
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVersion() {
        return versionId;
    }

    public void mute() {
        setMuted(true);
    }

    public void unmute() {
        setMuted(false);
    }

    public void setTrack(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void setRtpParams(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    /**
     * Unsubscribed by this client: renderers are detached and the media track dropped.
     */
    public void close() {
        // Renderers are detached before the media track reference is dropped.
        clearRenderers();
        track = null;
    }

    /**
     * Unpublished by its owner.
     */
    public void remoteClose() {
        // A remote unpublish does the same work as a local close.
        close();
    }

    public void release() {
        close();
    }

    /**
     * The consumers as the sub-pc offer lists them: id, kind, owner and RTP parameters.
     */
    public static JSONArray toConsumersJson(Collection<StatsListener> consumers) {
        // An empty collection gives an empty array.
        JSONArray array = new JSONArray();
        for (StatsListener consumer : consumers) {
            JSONObject json = new JSONObject();
            JsonUtils.put(json, "trackid", consumer.getTrackId());
            // A consumer with no kind is listed as audio.
            JsonUtils.put(json, "kind", consumer.getTrackKind() == null ? "audio" : consumer.getTrackKind().name().toLowerCase());
            JsonUtils.put(json, "playerid", consumer.getUserId());
            // rtpparams is left out entirely when the server gave none.
            if (consumer.rtpParams != null) {
                JsonUtils.put(json, "rtpparams", consumer.rtpParams);
            }
            array.put(json);
        }
        return array;
    }

    /**
     * The consumers as sub-tracks / unsub-tracks ask for them: their track ids.
     */
    public static JSONArray toTracksJson(Collection<StatsListener> consumers) {
        JSONArray array = new JSONArray();
        for (StatsListener consumer : consumers) {
            JSONObject json = new JSONObject();
            // Only the track id is sent.
            JsonUtils.put(json, "trackid", consumer.getTrackId());
            array.put(json);
        }
        return array;
    }
}
