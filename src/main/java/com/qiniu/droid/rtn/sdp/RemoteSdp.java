package com.qiniu.droid.rtn.sdp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * What the pub and sub remote descriptions share: the server's transport parameters, taken from the
 * pub-pc / sub-pc reply and updated by the restart reply:
 * {"pcid":"..","ice":{"ufrag":"..","pwd":"..","candidates":[{"foundation":"1","ip":"127.0.0.1",
 * "port":40000,"protocol":"udp","priority":2130706431,"type":"host"}]},
 * "dtls":{"algorithm":"sha-256","fingerprint":"AB:CD:..","setup":"passive"}}
 * and the server's codecs (the auth reply's "rtpcaps"):
 * {"audio":[{"payload":111,"codec":"opus","clockrate":48000,"channels":2,"fmtp":"minptime=10;useinbandfec=1"}],
 * "video":[{"payload":96,"codec":"VP8","clockrate":90000}]}
 */
abstract class RemoteSdp {
    private static final String TAG = "RemoteSdp";

    final JSONObject rtpCaps;
    private JSONObject ice;
    private JSONObject dtls;
    /**
     * Bumped for every description built, so each o= line from this instance has a higher session
     * version than the last.
     */
    private long version = 1;

    RemoteSdp(String rtpCapsJson) {
        JSONObject caps;
        try {
            caps = new JSONObject(rtpCapsJson);
        } catch (Exception e) {
            Logging.e(TAG, "bad rtpcaps: " + rtpCapsJson);
            // Bad rtpcaps leave an empty object. Pub answers then reject every m-section, and sub
            // offers fall back to default codecs.
            caps = new JSONObject();
        }
        rtpCaps = caps;
    }

    /**
     * Takes ICE and DTLS parameters from a pub-pc/sub-pc or restart reply; a restart reply without
     * "dtls" keeps the earlier one.
     */
    final void parseTransport(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A part missing from the reply keeps its previous value. Unparsable JSON is logged
            // and changes nothing.
            if (json.optJSONObject("ice") != null) {
                ice = json.optJSONObject("ice");
            }
            if (json.optJSONObject("dtls") != null) {
                dtls = json.optJSONObject("dtls");
            }
        } catch (Exception e) {
            Logging.e(TAG, "bad transport response: " + response);
        }
    }

    /**
     * Session part: ICE credentials, candidates and DTLS fingerprint of the server.
     */
    final StringBuilder sessionPart(String setup) {
        // Before any reply, ufrag, pwd and fingerprint come out empty.
        JSONObject iceParams = ice == null ? new JSONObject() : ice;
        JSONObject dtlsParams = dtls == null ? new JSONObject() : dtls;
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        // The identityHashCode session id stays fixed for this object, while the version after it
        // increases.
        sdp.append("o=- ").append(System.identityHashCode(this)).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        // The server side is ICE-lite, so the client takes the controlling role.
        sdp.append("a=ice-lite\r\n");
        sdp.append("a=ice-ufrag:").append(iceParams.optString("ufrag")).append("\r\n");
        sdp.append("a=ice-pwd:").append(iceParams.optString("pwd")).append("\r\n");
        sdp.append("a=fingerprint:").append(dtlsParams.optString("algorithm", "sha-256")).append(' ')
                .append(dtlsParams.optString("fingerprint")).append("\r\n");
        // null takes setup from the dtls reply, defaulting to passive. The sub offer passes
        // actpass.
        sdp.append("a=setup:").append(setup == null ? dtlsParams.optString("setup", "passive") : setup).append("\r\n");
        JSONArray candidates = iceParams.optJSONArray("candidates");
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            JSONObject c = candidates.optJSONObject(i);
            if (c == null) {
                continue;
            }
            // Component 1 only, since RTP and RTCP share it (rtcp-mux). The example reply gives
            // "a=candidate:1 1 udp 2130706431 <ip> 40000 typ host".
            sdp.append("a=candidate:").append(c.optString("foundation", String.valueOf(i + 1))).append(" 1 ")
                    .append(c.optString("protocol", "udp")).append(' ').append(c.optLong("priority", 2130706431L)).append(' ')
                    .append(c.optString("ip")).append(' ').append(c.optInt("port")).append(" typ ")
                    .append(c.optString("type", "host")).append("\r\n");
        }
        return sdp;
    }

    /**
     * rtpCaps and the version counter survive; only the transport parameters are dropped.
     */
    void release() {
        ice = null;
        dtls = null;
    }
}
