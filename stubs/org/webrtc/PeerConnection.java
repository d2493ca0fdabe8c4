/*
 * Stand-in for the WebRTC Android library (org.webrtc), which no served package runs on this JVM:
 * only the members the engine calls. No media flows: offers and answers are written from the
 * connection's senders and the remote description, a remote description with ICE candidates
 * "connects" once both sides are set, each track the remote side sends is reported through
 * Observer.onAddTrack, and stats count bytes and packets for the time a track has been connected.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum KeyType { RSA, ECDSA }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public KeyType keyType = KeyType.ECDSA;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        default void onSignalingChange(SignalingState signalingState) {
        }

        default void onIceConnectionChange(IceConnectionState iceConnectionState) {
        }

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        default void onIceGatheringChange(IceGatheringState iceGatheringState) {
        }

        default void onIceCandidate(IceCandidate candidate) {
        }

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        default void onAddStream(MediaStream stream) {
        }

        default void onRemoveStream(MediaStream stream) {
        }

        default void onDataChannel(DataChannel dataChannel) {
        }

        default void onRenegotiationNeeded() {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** The codecs this engine offers: payload type, rtpmap and fmtp per kind. */
    static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2", "minptime=10;useinbandfec=1"}};
    static final String[][] VIDEO_CODECS = {{"96", "VP8/90000", null}, {"102", "H264/90000",
            "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"}};

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One m-section of the local side: its mid, kind and the sender it carries (null when none). */
    private static class Transceiver {
        final String mid;
        final String kind;
        RtpSender sender;
        long ssrc;

        Transceiver(String mid, String kind) {
            this.mid = mid;
            this.kind = kind;
        }
    }

    /** Counters of one sent or received track. */
    private static class Counter {
        long ssrc;
        long bytes;
        long packets;
        long lastTime;
    }

    private final Observer observer;
    private final List<Transceiver> transceivers = new ArrayList<>();
    private final Map<String, RtpReceiver> receivers = new HashMap<>();
    private final Map<MediaStreamTrack, Counter> counters = new HashMap<>();
    private final String sessionId = String.valueOf(Math.abs(RANDOM.nextLong()));
    /**
     * The fingerprint is random bytes with no certificate behind it, where the library takes it
     * from its DTLS certificate.
     */
    private final String fingerprint = randomFingerprint();
    private final String cname = randomString(16);
    private String iceUfrag = randomString(4);
    private String icePwd = randomString(24);
    private int version = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private String connectedRemoteUfrag;
    private boolean disposed;

    /**
     * The configuration is ignored: no ICE servers are contacted and no candidates are gathered,
     * so onIceCandidate is never called, whereas the library gathers candidates as the
     * configuration directs.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    /**
     * The SdpObserver is called synchronously on the caller's thread while this lock is held,
     * where the library calls it later on its signaling thread.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            sdpObserver.onCreateFailure("peer connection closed");
            return;
        }
        if ("true".equals(constraints.get("IceRestart"))) {
            iceUfrag = randomString(4);
            icePwd = randomString(24);
        }
        boolean recvAudio = "true".equals(constraints.get("OfferToReceiveAudio"));
        boolean recvVideo = "true".equals(constraints.get("OfferToReceiveVideo"));
        if (recvAudio && findTransceiver(MediaStreamTrack.AUDIO_TRACK_KIND) == null) {
            transceivers.add(new Transceiver(String.valueOf(transceivers.size()), MediaStreamTrack.AUDIO_TRACK_KIND));
        }
        if (recvVideo && findTransceiver(MediaStreamTrack.VIDEO_TRACK_KIND) == null) {
            transceivers.add(new Transceiver(String.valueOf(transceivers.size()), MediaStreamTrack.VIDEO_TRACK_KIND));
        }
        StringBuilder sdp = sessionHeader("actpass");
        for (Transceiver t : transceivers) {
            boolean recv = MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind) ? recvAudio : recvVideo;
            String direction = t.sender != null ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
            String[][] codecs = MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind) ? AUDIO_CODECS : VIDEO_CODECS;
            List<String> rtpmaps = new ArrayList<>();
            for (String[] codec : codecs) {
                rtpmaps.add("a=rtpmap:" + codec[0] + " " + codec[1]);
                if (codec[2] != null) {
                    rtpmaps.add("a=fmtp:" + codec[0] + " " + codec[2]);
                }
            }
            String msid = null;
            if (t.sender != null) {
                String streamId = t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0);
                msid = streamId + " " + t.sender.id();
            }
            appendMedia(sdp, t.kind, t.mid, direction, payloads(codecs), rtpmaps, msid, t.ssrc);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed || remoteDescription == null || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        StringBuilder sdp = sessionHeader("active");
        for (List<String> media : parse(remoteDescription.description).media) {
            String[] mline = media.get(0).substring(2).split(" ");
            String remoteDirection = attribute(media, "a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive");
            // The answer never sends media: each section becomes recvonly or inactive and carries
            // no msid even when local tracks were added, where the library attaches added tracks
            // to the matching sections.
            String direction = remoteDirection.equals("sendonly") || remoteDirection.equals("sendrecv") ? "recvonly" : "inactive";
            List<String> rtpmaps = new ArrayList<>();
            for (String line : media) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                    rtpmaps.add(line);
                }
            }
            List<String> payloads = new ArrayList<>();
            for (int i = 3; i < mline.length; i++) {
                payloads.add(mline[i]);
            }
            appendMedia(sdp, mline[0], value(media, "a=mid:"), direction, payloads, rtpmaps, null, 0);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        synchronized (this) {
            if (disposed) {
                error = "peer connection closed";
            } else if (sdp.type == SessionDescription.Type.OFFER) {
                localDescription = sdp;
                // The signaling state changes here and in setRemoteDescription without any
                // onSignalingChange call, which the library makes to the observer on each change.
                signalingState = SignalingState.HAVE_LOCAL_OFFER;
            } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                error = "Called in wrong state: " + signalingState;
            } else {
                localDescription = sdp;
                signalingState = SignalingState.STABLE;
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        updateIce();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Sdp parsed = parse(sdp.description);
        List<RtpReceiver> added = new ArrayList<>();
        String error = null;
        synchronized (this) {
            if (disposed) {
                error = "peer connection closed";
            } else if (parsed.ufrag == null || parsed.pwd == null || parsed.fingerprint == null) {
                error = "remote description lacks ICE or DTLS parameters";
            } else if (sdp.type == SessionDescription.Type.ANSWER) {
                if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Called in wrong state: " + signalingState;
                } else if (!parsed.mids().equals(parse(localDescription.description).mids())) {
                    error = "answer m-sections " + parsed.mids() + " don't match the offer " + parse(localDescription.description).mids();
                } else {
                    remoteDescription = sdp;
                    signalingState = SignalingState.STABLE;
                }
            } else {
                remoteDescription = sdp;
                signalingState = SignalingState.HAVE_REMOTE_OFFER;
            }
            if (error == null) {
                Set<String> sent = new HashSet<>();
                for (List<String> media : parsed.media) {
                    String direction = attribute(media, "a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive");
                    String msid = value(media, "a=msid:");
                    if (msid == null || !(direction.equals("sendonly") || direction.equals("sendrecv"))) {
                        continue;
                    }
                    String[] ids = msid.split(" ");
                    String trackId = ids.length > 1 ? ids[1] : ids[0];
                    sent.add(trackId);
                    if (!receivers.containsKey(trackId)) {
                        String kind = media.get(0).substring(2).split(" ")[0];
                        MediaStreamTrack track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? new AudioTrack(trackId) : new VideoTrack(trackId);
                        RtpReceiver receiver = new RtpReceiver(track);
                        receivers.put(trackId, receiver);
                        Counter counter = new Counter();
                        String ssrc = value(media, "a=ssrc:");
                        counter.ssrc = ssrc == null ? Math.abs(RANDOM.nextInt()) : Long.parseLong(ssrc.split(" ")[0]);
                        counters.put(track, counter);
                        added.add(receiver);
                    }
                }
                receivers.keySet().retainAll(sent);
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        for (RtpReceiver receiver : added) {
            String streamId = receiver.track().id();
            for (List<String> media : parsed.media) {
                String msid = value(media, "a=msid:");
                if (msid != null && msid.endsWith(" " + receiver.track().id())) {
                    streamId = msid.split(" ")[0];
                }
            }
            MediaStream stream = new MediaStream(streamId);
            stream.tracks.add(receiver.track());
            // Only onAddTrack is called for a new remote track; onTrack, which the library also
            // calls with the track's transceiver, never is here.
            observer.onAddTrack(receiver, new MediaStream[]{stream});
        }
        updateIce();
    }

    /**
     * No onRenegotiationNeeded follows addTrack or removeTrack here, while the library calls it to
     * signal that a new offer is needed.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        Transceiver transceiver = new Transceiver(String.valueOf(transceivers.size()), track.kind());
        transceiver.sender = sender;
        transceiver.ssrc = Math.abs(RANDOM.nextInt());
        transceivers.add(transceiver);
        Counter counter = new Counter();
        counter.ssrc = transceiver.ssrc;
        counters.put(track, counter);
        return sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (Transceiver t : transceivers) {
            if (t.sender == sender) {
                t.sender = null;
                counters.remove(sender.track());
                return true;
            }
        }
        return false;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (Transceiver t : transceivers) {
            if (t.sender != null) {
                senders.add(t.sender);
            }
        }
        return senders;
    }

    /**
     * One "ssrc" report for the track: bytes and packets counted for the time it has been sent or
     * received on a connected transport (audio at 32 kbps in 20 ms packets, video at 500 kbps, 30 fps).
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        StatsReport report;
        synchronized (this) {
            Counter counter = counters.get(track);
            if (disposed || counter == null) {
                return false;
            }
            boolean send = false;
            for (RtpSender sender : getSenders()) {
                send |= sender.track() == track;
            }
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind());
            long now = System.currentTimeMillis();
            boolean flowing = iceState == IceConnectionState.CONNECTED && (!send || track.enabled());
            // Bytes and packets are computed, not measured: the first call while connected only
            // starts the clock and reports 0, and each later call adds the time since the previous
            // one, so 1000 ms adds 4000 bytes and 50 packets for audio or 62000 bytes and 30
            // packets for video; the library reports what was actually sent or received.
            if (flowing && counter.lastTime > 0) {
                long elapsed = now - counter.lastTime;
                counter.bytes += elapsed * (audio ? 4 : 62);
                counter.packets += audio ? elapsed / 20 : elapsed * 30 / 1000;
            }
            counter.lastTime = flowing ? now : 0;
            String dir = send ? "Sent" : "Received";
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("ssrc", String.valueOf(counter.ssrc)));
            values.add(new StatsReport.Value("mediaType", track.kind()));
            values.add(new StatsReport.Value("googTrackId", track.id()));
            values.add(new StatsReport.Value("bytes" + dir, String.valueOf(counter.bytes)));
            values.add(new StatsReport.Value("packets" + dir, String.valueOf(counter.packets)));
            // packetsLost is fixed at 0 and the video frame size at 640x480, where the library
            // reports measured values.
            values.add(new StatsReport.Value("packetsLost", "0"));
            if (!audio) {
                values.add(new StatsReport.Value("googFrameRate" + dir, flowing ? "30" : "0"));
                values.add(new StatsReport.Value("googFrameWidth" + dir, "640"));
                values.add(new StatsReport.Value("googFrameHeight" + dir, "480"));
            }
            report = new StatsReport("ssrc_" + counter.ssrc + (send ? "_send" : "_recv"), "ssrc", now,
                    values.toArray(new StatsReport.Value[0]));
        }
        // onComplete runs synchronously before getStats returns, while the library delivers the
        // reports asynchronously.
        statsObserver.onComplete(new StatsReport[]{report});
        return true;
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            signalingState = SignalingState.CLOSED;
            transceivers.clear();
            receivers.clear();
            counters.clear();
        }
    }

    /**
     * Both descriptions set with the remote side's candidates: the transport comes up (again after an
     * ICE restart, i.e. a new remote ufrag).
     */
    private void updateIce() {
        boolean connect;
        synchronized (this) {
            if (disposed || signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) {
                return;
            }
            Sdp remote = parse(remoteDescription.description);
            connect = !remote.candidates.isEmpty() && !remote.ufrag.equals(connectedRemoteUfrag);
            if (connect) {
                connectedRemoteUfrag = remote.ufrag;
            }
        }
        // The state jumps to CHECKING and then CONNECTED as soon as both descriptions are set,
        // with no connectivity checks; the library reaches CONNECTED only once a candidate pair
        // succeeds.
        if (connect) {
            setIceState(IceConnectionState.CHECKING);
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceState(IceConnectionState state) {
        synchronized (this) {
            if (iceState == state) {
                return;
            }
            iceState = state;
        }
        observer.onIceConnectionChange(state);
    }

    private Transceiver findTransceiver(String kind) {
        for (Transceiver t : transceivers) {
            if (t.kind.equals(kind)) {
                return t;
            }
        }
        return null;
    }

    private StringBuilder sessionHeader(String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        sdp.append("a=ice-options:trickle\r\n");
        sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        sdp.append("a=setup:").append(setup).append("\r\n");
        return sdp;
    }

    private void appendMedia(StringBuilder sdp, String kind, String mid, String direction, List<String> payloads,
            List<String> rtpmaps, String msid, long ssrc) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
        for (String payload : payloads) {
            sdp.append(' ').append(payload);
        }
        sdp.append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        for (String line : rtpmaps) {
            sdp.append(line).append("\r\n");
        }
        if (msid != null) {
            sdp.append("a=msid:").append(msid).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(msid).append("\r\n");
        }
    }

    private static List<String> payloads(String[][] codecs) {
        List<String> payloads = new ArrayList<>();
        for (String[] codec : codecs) {
            payloads.add(codec[0]);
        }
        return payloads;
    }

    /** A description split into its ICE/DTLS values and its m-sections (each a list of lines, m= first). */
    private static class Sdp {
        String ufrag;
        String pwd;
        String fingerprint;
        final List<String> candidates = new ArrayList<>();
        final List<List<String>> media = new ArrayList<>();

        List<String> mids() {
            List<String> mids = new ArrayList<>();
            for (List<String> m : media) {
                mids.add(value(m, "a=mid:"));
            }
            return mids;
        }
    }

    private static Sdp parse(String description) {
        Sdp sdp = new Sdp();
        List<String> current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sdp.media.add(current);
            }
            if (current != null) {
                current.add(line);
            }
            if (line.startsWith("a=ice-ufrag:") && sdp.ufrag == null) {
                sdp.ufrag = line.substring(12);
            } else if (line.startsWith("a=ice-pwd:") && sdp.pwd == null) {
                sdp.pwd = line.substring(10);
            } else if (line.startsWith("a=fingerprint:") && sdp.fingerprint == null) {
                sdp.fingerprint = line.substring(14);
            } else if (line.startsWith("a=candidate:")) {
                sdp.candidates.add(line.substring(12));
            }
        }
        return sdp;
    }

    private static String value(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /** The first of the given attribute lines present, without "a=" ("sendrecv" when none is). */
    private static String attribute(List<String> lines, String... names) {
        for (String line : lines) {
            for (String name : names) {
                if (line.equals(name)) {
                    return name.substring(2);
                }
            }
        }
        return "sendrecv";
    }

    private static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }

    private static String randomFingerprint() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            s.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return s.toString();
    }
}
