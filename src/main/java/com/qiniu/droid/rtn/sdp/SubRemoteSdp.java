package com.qiniu.droid.rtn.sdp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's offer for the subscribing peer connection: one sending m-section per subscribed
 * track, carrying the track id as its msid track (so the track that arrives has that id) and the
 * track's RTP parameters from the sub-tracks reply, plus the server's ICE/DTLS parameters.
 * Tracks json: {"tracks":[{"trackid":"..","kind":"audio","playerid":"..","rtpparams":{"ssrc":1234,
 * "payload":111,"codec":"opus","clockrate":48000,"channels":2,"fmtp":".."}}]}; a track without
 * rtpparams takes the server's first codec of its kind from rtpcaps.
 */
public class SubRemoteSdp extends RemoteSdp {
    private final String streamId;
    /**
     * Maps track id to mid. A track keeps its mid in every later offer until release, and new
     * tracks take the next number ("0", "1", ...).
     */
    private final Map<String, String> mids = new HashMap<>();

    public SubRemoteSdp(String rtpCaps, String streamId) {
        super(rtpCaps);
        this.streamId = streamId;
    }

    /**
     * Releases the parameters.
     */
    public void release() {
        super.release();
        mids.clear();
    }

    /**
     * Takes the sub-pc reply.
     */
    public void parseSubPcResponse(String subPcResponse) {
        parseTransport(subPcResponse);
    }

    /**
     * Takes the sub-pc restart reply.
     */
    public void parseRestartResponse(String restartResponse) {
        parseTransport(restartResponse);
    }

    /**
     * Builds the offer for the given tracks json.
     */
    public SessionDescription createOffer(String tracksJson) {
        // The offerer says actpass and leaves the DTLS role to the answer.
        StringBuilder sdp = sessionPart("actpass");
        JSONArray tracks;
        try {
            tracks = new JSONObject(tracksJson).optJSONArray("tracks");
        } catch (Exception e) {
            // Unparsable json yields an offer with only the session part.
            tracks = null;
        }
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null || track.optString("trackid").isEmpty()) {
                continue;
            }
            String trackId = track.optString("trackid");
            // Defaults to audio and is lowercased to match the rtpcaps keys.
            String kind = track.optString("kind", "audio").toLowerCase();
            JSONObject params = track.optJSONObject("rtpparams");
            if (params == null) {
                JSONArray caps = rtpCaps.optJSONArray(kind);
                params = caps == null || caps.optJSONObject(0) == null ? new JSONObject() : caps.optJSONObject(0);
            }
            String mid = mids.get(trackId);
            if (mid == null) {
                // Mids never repeat, because the map only grows between releases.
                mid = String.valueOf(mids.size());
                mids.put(trackId, mid);
            }
            int payload = params.optInt("payload", "audio".equals(kind) ? 111 : 96);
            // The fallback ssrc is masked to 31 bits, so it is non-negative and the same for the
            // same track id in every offer.
            long ssrc = params.optLong("ssrc", trackId.hashCode() & 0x7fffffffL);
            // E.g. opus, 48000, channels 2 gives "opus/48000/2"; VP8 without channels gives
            // "VP8/90000".
            String rtpmap = params.optString("codec", "audio".equals(kind) ? "opus" : "VP8") + "/"
                    + params.optInt("clockrate", "audio".equals(kind) ? 48000 : 90000)
                    + (params.has("channels") ? "/" + params.optInt("channels") : "");
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n");
            sdp.append("c=IN IP4 127.0.0.1\r\n");
            sdp.append("a=mid:").append(mid).append("\r\n");
            sdp.append("a=sendonly\r\n");
            sdp.append("a=rtcp-mux\r\n");
            sdp.append("a=rtpmap:").append(payload).append(' ').append(rtpmap).append("\r\n");
            if (!params.optString("fmtp").isEmpty()) {
                sdp.append("a=fmtp:").append(payload).append(' ').append(params.optString("fmtp")).append("\r\n");
            }
            // streamId serves as both the msid stream and the cname, so all subscribed tracks
            // arrive in one stream.
            sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(streamId).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(trackId).append("\r\n");
        }
        return new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    }
}
