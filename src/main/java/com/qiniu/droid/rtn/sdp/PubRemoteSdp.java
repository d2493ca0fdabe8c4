/*
 * Builds the server's answer SDP for the publishing connection from the client's own offer.
 * createAnswer groups the offer's lines from each m= line to the next and passes each group to
 * answerMedia, which keeps the codecs listed in rtpCaps with their fmtp lines and turns a sending
 * client into a receiving server. The header, ICE and DTLS lines come from the transport that a
 * pub-pc or restart reply set.
 */
package com.qiniu.droid.rtn.sdp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer for the publishing peer connection, built from the local offer: every offered
 * m-section is answered with the same mid, the offered codecs the server supports (rtpcaps), the
 * server receiving what the client sends, and the server's ICE/DTLS parameters.
 */
public class PubRemoteSdp extends RemoteSdp {
    /**
     * Must be set, through setLocalOffer or createAnswerFor, before createAnswer runs, because
     * createAnswer splits it and fails on null.
     */
    private String localOffer;

    public PubRemoteSdp(String rtpCaps) {
        super(rtpCaps);
    }

    public void setLocalOffer(String offer) {
        this.localOffer = offer;
    }

    public void parsePubPcResponse(String response) {
        parseTransport(response);
    }

    public void parseRestartResponse(String response) {
        parseTransport(response);
    }

    public SessionDescription createAnswer() {
        StringBuilder sdp = sessionPart(null);
        List<String> section = null;
        // Lines before the first m= line, which make up the offer's session part, are dropped
        // because section is still null; the header comes from sessionPart instead.
        for (String line : localOffer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (section != null) {
                    answerMedia(sdp, section);
                }
                section = new ArrayList<>();
            }
            if (section != null) {
                section.add(line);
            }
        }
        // Flushes the last section, which no following m= line closes.
        if (section != null) {
            answerMedia(sdp, section);
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
    }

    public SessionDescription createAnswerFor(String offer) {
        setLocalOffer(offer);
        return createAnswer();
    }

    public void release() {
        super.release();
        localOffer = null;
    }

    private void answerMedia(StringBuilder sdp, List<String> section) {
        // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97" gives kind "video", which selects the
        // rtpCaps list to match against.
        String[] mline = section.get(0).substring(2).split(" ");
        String kind = mline[0];
        JSONArray caps = rtpCaps.optJSONArray(kind);
        String mid = "";
        String direction = "inactive";
        List<String> payloads = new ArrayList<>();
        List<String> codecLines = new ArrayList<>();
        for (String line : section) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) {
                direction = "recvonly";
            } else if (line.startsWith("a=rtpmap:")) {
                // For example, "a=rtpmap:111 opus/48000/2" gives payload "111" and codec "opus";
                // the codec is matched case-insensitively.
                String payload = line.substring(9, line.indexOf(' '));
                String codec = line.substring(line.indexOf(' ') + 1).split("/")[0];
                if (supports(caps, codec)) {
                    payloads.add(payload);
                    codecLines.add(line);
                    // Each supported codec's fmtp lines follow its rtpmap line in the answer.
                    for (String fmtp : section) {
                        if (fmtp.startsWith("a=fmtp:" + payload + " ")) {
                            codecLines.add(fmtp);
                        }
                    }
                }
            }
        }
        // Port 0 rejects a section with no supported codec; port 9 is the placeholder used with
        // ICE.
        sdp.append("m=").append(kind).append(payloads.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
        for (String payload : payloads) {
            sdp.append(' ').append(payload);
        }
        sdp.append("\r\n");
        sdp.append("c=IN IP4 127.0.0.1\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=").append(payloads.isEmpty() ? "inactive" : direction).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        for (String line : codecLines) {
            sdp.append(line).append("\r\n");
        }
    }

    private static boolean supports(JSONArray caps, String codec) {
        for (int i = 0; caps != null && i < caps.length(); i++) {
            JSONObject cap = caps.optJSONObject(i);
            if (cap != null && codec.equalsIgnoreCase(cap.optString("codec"))) {
                return true;
            }
        }
        return false;
    }
}
