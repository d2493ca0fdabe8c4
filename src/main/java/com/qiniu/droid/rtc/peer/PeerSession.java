/*
 * Runs the receiving side of a WebRTC session. Server media tracks are subscribed into one local
 * peer connection and kept in a consumer map keyed by track id. Public calls post their work to
 * the shared handler, and each Internal method sends a signal request, updates the map from the
 * reply, then renegotiates: remoteSdp builds a remote offer from the server data and the current
 * map, that offer is set as remote description, and a local answer is created and set. The first
 * connection waits for a server notice tied to the returned pcid, which then becomes the
 * connection hash that later events and close messages must match.
 */
package com.qiniu.droid.rtc.peer;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalMethod;
import com.qiniu.droid.rtc.util.IdUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.remote.StatsListener;
import com.qiniu.droid.rtn.sdp.SubRemoteSdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * The handler, signalClient, listener and peerConnection fields, the request and SDP helpers, and
 * the closed and established state are not declared here; every method below relies on them.
 */
public class PeerSession extends BasePeerConnection {

    /**
     * Holds only consumers whose subscription the server accepted. Every offer after the first
     * lists exactly these, so a consumer missing here is left out of the next offer. onAddTrack
     * and updateStats also read it. Only addConsumersInternal adds entries, the two remove paths
     * take them out, and closeTransportInternal clears it when a pcid is set.
     */
    private Map<String, StatsListener> consumers;   // trackId - consumer
    /**
     * Builds the server-side offer SDP. It is loaded from the sub-pc or restart reply and then
     * combined with a tracks JSON on each createOffer call. It is released in dispose.
     */
    private SubRemoteSdp remoteSdp;

    /**
     * Each session gets its own receive stream id, a fixed prefix plus a generated id, for
     * remoteSdp, and rtpCaps is passed straight to it. The consumer map starts empty, so no tracks
     * exist until addConsumers succeeds.
     */
    public PeerSession(SignalClient signalClient, ConnectionListener listener, @NonNull String rtpCaps,
            @NonNull PeerConnectionFactory factory) {
        super("RTCSubTransport", signalClient, listener, factory);
        String streamId = "receive-stream-" + IdUtils.generateId();
        remoteSdp = new SubRemoteSdp(rtpCaps, streamId);
        consumers = new HashMap<>();
    }

    /**
     * Returns the two server events that onSignalEvent acts on. A new set is built on each call.
     */
    @Override
    protected Set<SignalMethod> getSignalMethods() {
        return new HashSet<>(Arrays.asList(
                SignalMethod.ON_SUB_PC_DISCONNECTED,
                SignalMethod.ON_SUB_PC_RESTART_NOTIFY));
    }

    /**
     * Closed state is checked before posting and again inside the task, since the session may
     * close between the two. Each event is acted on only after its pcid matches the current
     * connection hash.
     */
    @Override
    public void onSignalEvent(@NonNull SignalMethod event, JSONObject payload) {
        if (isClosed()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isClosed()) {
                    return;
                }

                String pcid = payload.optString("pcid");
                // Events carrying another pcid belong to an earlier connection and are dropped.
                // Before createTransportInternal succeeds, or after the hash is cleared, no pcid
                // matches, so every event is dropped in that window.
                if (TextUtils.isEmpty(pcid) || !pcid.equals(getConnectionHash())) {
                    Logging.w("RTCSubTransport", "receive " + event.getName()
                            + "message doesn't belong to me. only in reconnect, otherwise, please check!!!!");
                    return;
                }

                if (event == SignalMethod.ON_SUB_PC_DISCONNECTED) {
                    // A disconnect is only handled while signalling is up. Clearing the hash first
                    // makes any later event for the old pcid fail the check above, and makes
                    // closeTransportInternal skip the close message. The reconnect task is queued
                    // behind this one on the handler.
                    if (signalClient.isConnected()) {
                        setConnectionHash(null);
                        handler.post(ReconnectTask.create(PeerSession.this));
                    } else {
                        // With signalling down nothing is done here and the hash is kept.
                        Logging.w("RTCSubTransport", "skip auto reconnect. waiting for signal reconnected.");
                    }
                } else if (event == SignalMethod.ON_SUB_PC_RESTART_NOTIFY) {
                    Logging.d("RTCSubTransport", "on-subpc-restart-notify");
                    // The restart notice is handed to a separate task on the handler rather than
                    // handled inline.
                    handler.post(RestartIceTask.create(PeerSession.this));

                }
            }
        });
    }

    /**
     * Ensures the transport exists, then subscribes the given consumers, all on the handler. The
     * parameter shadows the field, so every retry reposts this same list. A null or empty list
     * only establishes the transport. Failures are never returned: depending on the code they are
     * reported as is, remapped to 20501, or retried after one second.
     */
    public void addConsumers(List<StatsListener> consumers) {
        Logging.d("RTCSubTransport", "addConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> {
            if (isClosed()) {
                return;
            }
            // 未建立 sub-pc 时先创建，失败时按错误码决定重试或上报
            if (!isEstablished()) {
                RtcError error = createTransportInternal();
                // Creation errors are handled as follows. 20102 and 20300 become 20501. 20400 is
                // logged and becomes 20501. 10052 and 10055 schedule a full retry after 1000 ms.
                // Any other code is reported unchanged.
                if (error != null && !error.isSuccess()) {
                    if (error.getCode() != 20102 && error.getCode() != 20300) {
                        if (error.getCode() == 20400) {
                            Logging.e("RTCSubTransport", "sub-pc, param error, sdk dev, please check!!!!");
                            reportError(new RtcError(20501, error.getMessage()));
                        } else if (error.getCode() != 10052 && error.getCode() != 10055) {
                            reportError(error);
                        } else {
                            Logging.w("RTCSubTransport", error.getMessage());
                            // For example, a 10055 failure logs a warning. One second later
                            // addConsumers runs again with the same list, finds the session still
                            // not established and calls createTransportInternal once more.
                            handler.postDelayed(() -> addConsumers(consumers), 1000L);
                        }
                    } else {
                        reportError(new RtcError(20501, error.getMessage()));
                    }
                    return;
                }
            }
            if (consumers != null && !consumers.isEmpty()) {
                // Reached when createTransportInternal was not run because the session was already
                // established, or when createTransportInternal returned without a failing error.
                if (!isEstablished()) {
                    Logging.e("RTCSubTransport", "sub-tracks, skip because of failure when creating sub-pc");
                    return;
                }
                // The same error mapping as for creation applies, with one addition: 10062 is also
                // retried after one second. A null result, returned when a wait is interrupted,
                // reaches neither branch and is ignored.
                RtcError error = addConsumersInternal(consumers);
                if (error != null && !error.isSuccess()) {
                    if (error.getCode() != 20102 && error.getCode() != 20300) {
                        if (error.getCode() == 20400) {
                            Logging.e("RTCSubTransport", "sub tracks, state error, sdk dev, please check!!!!");
                            reportError(new RtcError(20501, error.getMessage()));
                        } else if (error.getCode() != 10052 && error.getCode() != 10055) {
                            if (error.getCode() == 10062) {
                                Logging.w("RTCSubTransport", error.getMessage());
                                handler.postDelayed(() -> addConsumers(consumers), 1000L);
                            } else {
                                reportError(error);
                            }
                        } else {
                            Logging.w("RTCSubTransport", error.getMessage());
                            handler.postDelayed(() -> addConsumers(consumers), 1000L);
                        }
                    } else {
                        reportError(new RtcError(20501, error.getMessage()));
                    }
                }
                return;
            }
            Logging.d("RTCSubTransport", "sub-tracks, skip sub empty consumers");
        });
    }

    /**
     * Unsubscribes through the server on the handler. Unlike addConsumers, it never retries or
     * calls reportError and only logs a failed result.
     */
    public void removeConsumers(List<StatsListener> consumers) {
        Logging.d("RTCSubTransport", "removeConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> {
            if (isClosed()) {
                return;
            }
            if (!isEstablished()) {
                Logging.e("RTCSubTransport", "unsub-tracks, skip because of sub-pc hasn't established");
            }
            if (consumers != null && !consumers.isEmpty()) {
                RtcError error = removeConsumersInternal(consumers);
                if (error != null && !error.isSuccess()) {
                    Logging.e("RTCSubTransport", error.getMessage());
                }
                return;
            }
            Logging.d("RTCSubTransport", "unsub-tracks, skip pub empty producers");
        });
    }

    /**
     * Drops consumers without asking the server, by running remoteRemoveConsumersInternal on the
     * handler. As with removeConsumers, failures are only logged.
     */
    public void remoteRemoveConsumers(List<StatsListener> consumers) {
        Logging.d("RTCSubTransport", "remoteRemoveConsumers()");
        if (isClosed()) {
            return;
        }
        handler.post(() -> {
            if (isClosed()) {
                return;
            }
            if (!isEstablished()) {
                Logging.e("RTCSubTransport", "unsub-tracks, skip because of sub-pc hasn't established");
            }
            if (consumers != null && !consumers.isEmpty()) {
                RtcError error = remoteRemoveConsumersInternal(consumers);
                if (error != null && !error.isSuccess()) {
                    Logging.e("RTCSubTransport", error.getMessage());
                }
                return;
            }
            Logging.d("RTCSubTransport", "unsub-tracks, skip pub empty producers");
        });
    }

    /**
     * The base teardown runs first, then the SDP builder is released. remoteSdp must not be used
     * after this.
     */
    @Override
    protected void dispose() {
        super.dispose();

        remoteSdp.release();
    }


    /**
     * Builds the sub-pc in a fixed order: create the peer connection, send SUB_PC, read the pcid,
     * load the reply into remoteSdp, apply an empty-track offer as remote description, answer,
     * then set the answer locally while waiting for the server's connected notice. Only after that
     * is the pcid stored as the connection hash. Returns code 0 on success, the error of the first
     * failing step, or null if a wait is interrupted.
     */
    @Override
    protected RtcError createTransportInternal() {
        Logging.d("RTCSubTransport", "createTransportInternal()");
        try {
            if (!createPeerConnection()) {
                return new RtcError(20300, "fail to create peerConnection");
            }

            Logging.d("RTCSubTransport", "sub-pc, sendSubPcMessage");
            // 创建 subPeerConnection 连接
            JSONObject subPcPayload = new JSONObject();
            JsonUtils.put(subPcPayload, "fastHandshake", true);
            Result<JSONObject> result = requestSignal(SignalMethod.SUB_PC, subPcPayload);
            if (result.isFailed()) {
                return result.error;
            }

            Logging.d("RTCSubTransport", "sub-pc, handlerSubPcResponse");
            String pcid = result.value.optString("pcid");
            // Without a pcid neither the connected wait nor later events could be matched. This is
            // returned as 20400, which addConsumers turns into 20501.
            if (TextUtils.isEmpty(pcid)) {
                return new RtcError(20400, "sub-pc, can't find pcid in response!");
            }

            // Must run before createOffer, since the offer is built from this server data.
            remoteSdp.parseSubPcResponse(result.value.toString());

            Logging.d("RTCSubTransport", "sub-pc, createOfferSdp");
            // The first negotiation carries no tracks. Tracks are added later through
            // addConsumersInternal, which renegotiates.
            String destTracksJson = "{\"tracks\":[]}";  // 初始情况下， subPeerConnection 没有 track 数据
            SessionDescription offerSdp = remoteSdp.createOffer(destTracksJson);
            Logging.d("RTCSubTransport", "sub-pc, setRemoteDescription");
            Result<Boolean> setResult = setRemoteDescription(offerSdp);
            if (setResult.isFailed()) {
                return setResult.error;
            }

            Logging.d("RTCSubTransport", "sub-pc, createAnswer");
            Result<SessionDescription> answerResult = createAnswer(createMediaConstraints());
            if (answerResult.isFailed()) {
                return answerResult.error;
            }

            Logging.d("RTCSubTransport", "sub-pc, setLocalDescription");

            SessionDescription answer = answerResult.value;
            // replaceAll treats the pattern as a regex and replaces every occurrence, not only the
            // setup line. For example, a=setup:active becomes a=setup:passive, so the local side
            // takes the passive DTLS role.
            String destSdpStr = answer.description.replaceAll("active", "passive");
            SessionDescription answerSdp = new SessionDescription(answer.type, destSdpStr);
            // Unlike the other negotiations, this one waits up to six seconds for the server to
            // confirm the connection for this pcid.
            Result<Boolean> lsResult = setLocalDescriptionAndWait(answerSdp, pcid);
            if (lsResult.isFailed()) {
                return lsResult.error;
            }

            setConnectionHash(pcid); // 当前 pcid 已被 server 核准，已就绪
            if (listener != null) {
                listener.onSubPcReady(getSessionId());
            }

            return new RtcError(0, "sub-pc, ready.");   // success
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Performs an ICE restart for the current pcid. The server's restart reply is loaded into
     * remoteSdp, and the new offer lists every current consumer so subscribed tracks stay in the
     * session. The answer is set without waiting for a server notice, and the connection hash is
     * left unchanged.
     */
    @Override
    protected RtcError renegotiate() {
        Logging.d("RTCSubTransport", "restart-ice, restartIceInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300,
                        "fail to get peerConnection");
            }

            // 获取服务端SDP信息
            JSONObject restartIcePayload = new JSONObject();
            JsonUtils.put(restartIcePayload, "pcid", getConnectionHash());
            Result<JSONObject> result = requestSignal(SignalMethod.SUB_PC_RESTART, restartIcePayload);
            if (result.isFailed()) {
                return result.error;
            }

            Logging.d("RTCSubTransport", "restart-ice, parse response");

            remoteSdp.parseRestartResponse(result.value.toString());

            Logging.d("RTCSubTransport", "restart-ice, createOfferSdp");
            // 创建 offer sdp
            JSONObject tracksPayload = new JSONObject();
            JsonUtils.put(tracksPayload, "tracks", StatsListener.toConsumersJson(consumers.values()));
            String destTracksJson = tracksPayload.toString();
            SessionDescription destSdp = remoteSdp.createOffer(destTracksJson);
            Logging.d("RTCSubTransport", "restart-ice, setRemoteDescription");
            Result<Boolean> setResult = setRemoteDescription(destSdp);
            if (setResult.isFailed()) {
                return setResult.error;
            }

            Logging.d("RTCSubTransport", "restart-ice, createAnswer");
            Result<SessionDescription> answerResult = createAnswer(createMediaConstraints());
            if (answerResult.isFailed()) {
                return answerResult.error;
            }

            Logging.d("RTCSubTransport", "restart-ice, setLocalDescription");
            // Only the exact text a=ice-options:trickle renomination is rewritten, to
            // a=ice-options:trickle. An answer without that text is set unchanged.
            String restartSdpStr = answerResult.value.description.replaceAll("a=ice-options:trickle renomination", "a=ice-options:trickle");
            SessionDescription restartAnswerSdp = new SessionDescription(answerResult.value.type, restartSdpStr);
            Result<Boolean> localResult = setLocalDescription(restartAnswerSdp);
            if (localResult.isFailed()) {
                return localResult.error;
            }

            return new RtcError(0, "sub-pc, restart ice successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Subscribes tracks in two phases: a SUB_TRACKS request for the candidates, then, if the
     * server accepted any, one renegotiation listing every accepted consumer. Only tracks with
     * status true enter the map and get their rtp parameters. Rejected ids and ids not sent are
     * logged and skipped. If none are accepted, code 0 is returned with no renegotiation and no
     * listener call.
     */
    @WorkerThread
    final RtcError addConsumersInternal(List<StatsListener> consumersTrackList) {
        Logging.d("RTCSubTransport", "addConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            // 生成 candidates, tracks
            Map<String, StatsListener> candidates = new HashMap<>();   // trackId - consumer
            // Keyed by track id, so if the list holds two consumers with the same id, only the
            // later one is sent and can be matched in the reply.
            for (StatsListener consumer : consumersTrackList) {
                candidates.put(consumer.getTrackId(), consumer);
            }

            Logging.d("RTCSubTransport", "sub-tracks, sendSubTracksMessage");
            // 发送 track 数据
            JSONObject subTracksPayload = new JSONObject();
            JsonUtils.put(subTracksPayload, "tracks", StatsListener.toTracksJson(candidates.values()));
            Result<JSONObject> result = requestSignal(SignalMethod.SUB_TRACKS, subTracksPayload);
            if (result.isFailed()) {
                return result.error;
            }

            Logging.d("RTCSubTransport", "sub-tracks, handlerSubTracksResponse");

            JSONArray tracksResultList = result.value.optJSONArray("tracks");
            // For example, sending tracks a and b and getting back a:true, b:false stores only a.
            // The renegotiation then lists a plus any earlier consumers, and only a is passed to
            // onConsumersAdded.
            if (tracksResultList != null && tracksResultList.length() != 0) {
                List<StatsListener> readyConsumers = new ArrayList<>();
                for (int index = 0; index < tracksResultList.length(); index++) {
                    JSONObject trackResultObj = tracksResultList.optJSONObject(index);
                    if (trackResultObj != null) {
                        String trackId = trackResultObj.optString("trackid");
                        boolean trackStatus = trackResultObj.optBoolean("status");  // 订阅结果，单个 track 的 status 状态
                        JSONObject rtpParameters = trackResultObj.optJSONObject("rtpparams");   // 每个 track 的 rtp 参数

                        StatsListener consumer = candidates.get(trackId);
                        if (consumer == null) {
                            Logging.w("RTCSubTransport", "sub-tracks, can't find track in candidates");
                            continue;
                        }

                        if (trackStatus) {
                            consumer.setRtpParams(rtpParameters);
                            readyConsumers.add(consumer);
                            // Stored before renegotiation so the offer built below and the later
                            // onAddTrack lookup both see it. The consumer stays stored even if a
                            // later SDP step fails.
                            consumers.put(trackId, consumer);
                        } else {
                            Logging.e("RTCSubTransport", "sub-tracks, status fail for track it's trackId: " + trackId);
                        }
                    }
                }

                if (readyConsumers.isEmpty()) {
                    return new RtcError(0, "sub-tracks, skip for empty candidates.");
                }

                Logging.d("RTCSubTransport", "sub-tracks, createOfferSdp");
                JSONObject offerPayload = new JSONObject();
                // The offer lists the whole map, not only this call's ready consumers, because
                // each remote description replaces the previous one.
                JsonUtils.put(offerPayload, "tracks", StatsListener.toConsumersJson(consumers.values()));
                String destTracksJson = offerPayload.toString();
                SessionDescription destSdp = remoteSdp.createOffer(destTracksJson);
                Logging.d("RTCSubTransport", "sub-tracks, setRemoteDescription");
                Result<Boolean> setResult = setRemoteDescription(destSdp);
                if (setResult.isFailed()) {
                    return setResult.error;
                }

                Logging.d("RTCSubTransport", "sub-tracks, createAnswer");
                Result<SessionDescription> answerResult = createAnswer(createMediaConstraints());
                if (answerResult.isFailed()) {
                    return answerResult.error;
                }

                Logging.d("RTCSubTransport", "sub-tracks, setLocalDescription");
                Result<Boolean> localResult = setLocalDescription(answerResult.value);
                if (localResult.isFailed()) {
                    return localResult.error;
                }

                if (listener != null) {
                    listener.onConsumersAdded(readyConsumers);
                }

                return new RtcError(0, "sub-tracks successful.");
            } else {
                // A missing or empty tracks array is treated as error 20400, which addConsumers
                // reports as 20501.
                return new RtcError(20400, "sub-tracks, response empty tracks");
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unsubscribes through the server with UNSUB_TRACKS, then removes and closes only the
     * consumers whose ids come back in the reply. The remaining map is renegotiated and the closed
     * consumers go to onConsumersRemoved. If no id matches, code 0 is returned without
     * renegotiation. A missing or empty reply array gives 20400.
     */
    @WorkerThread
    final RtcError removeConsumersInternal(List<StatsListener> consumersList) {
        Logging.d("RTCSubTransport", "removeConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            // 生成 track 数据
            Logging.d("RTCSubTransport", "unsub-tracks, sendUnSubTracksMessage");
            JSONObject unSubTracksPayload = new JSONObject();
            JsonUtils.put(unSubTracksPayload, "tracks", StatsListener.toTracksJson(consumersList));

            Result<JSONObject> result = requestSignal(SignalMethod.UNSUB_TRACKS, unSubTracksPayload);
            if (result.isFailed()) {
                return result.error;
            }

            Logging.d("RTCSubTransport", "unsub-tracks, handlerUnSubTracksResponse");

            JSONArray tracksResultList = result.value.optJSONArray("tracks");
            if (tracksResultList != null && tracksResultList.length() != 0) {
                List<StatsListener> closedConsumers = new ArrayList<>();
                for (int index = 0; index < tracksResultList.length(); index++) {
                    JSONObject trackResultObj = tracksResultList.optJSONObject(index);
                    if (trackResultObj != null) {
                        String trackId = trackResultObj.optString("trackid");

                        // Removed before renegotiation so this track is left out of the next
                        // offer. The consumer is closed even if a later SDP step fails.
                        StatsListener consumer = consumers.remove(trackId);
                        if (consumer == null) {
                            Logging.w("RTCSubTransport", "unsub-tracks, can't find track in consumers");
                            continue;
                        }

                        consumer.close();
                        closedConsumers.add(consumer);
                    }
                }

                if (closedConsumers.isEmpty()) {
                    return new RtcError(0, "unsub-tracks, skip for empty closed consumers.");
                }

                Logging.d("RTCSubTransport", "unsub-tracks, createOfferSdp");
                JSONObject offerPayload = new JSONObject();
                JsonUtils.put(offerPayload, "tracks", StatsListener.toConsumersJson(consumers.values()));
                String destTracksJson = offerPayload.toString();
                SessionDescription destSdp = remoteSdp.createOffer(destTracksJson);

                Logging.d("RTCSubTransport", "unsub-tracks, setRemoteDescription");

                Result<Boolean> setResult = setRemoteDescription(destSdp);
                if (setResult.isFailed()) {
                    return setResult.error;
                }

                Logging.d("RTCSubTransport", "unsub-tracks, createAnswer");
                Result<SessionDescription> answerResult = createAnswer(createMediaConstraints());
                if (answerResult.isFailed()) {
                    return answerResult.error;
                }

                Logging.d("RTCSubTransport", "unsub-tracks, setLocalDescription");

                Result<Boolean> localResult = setLocalDescription(answerResult.value);
                if (localResult.isFailed()) {
                    return localResult.error;
                }

                if (listener != null) {
                    listener.onConsumersRemoved(closedConsumers);
                }

                return new RtcError(0, "unsub-tracks successful.");
            } else {
                return new RtcError(20400, "sub-tracks, response empty tracks");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops consumers locally with no signal request. Each one is matched by its own track id,
     * removed from the map and released rather than closed, and then the remaining map is
     * renegotiated. No listener call is made. If none of the ids are found, code 0 is returned
     * without renegotiation.
     */
    @WorkerThread
    final RtcError remoteRemoveConsumersInternal(List<StatsListener> consumersList) {
        Logging.d("RTCSubTransport", "remoteRemoveConsumersInternal()");
        try {
            if (peerConnection == null) {
                return new RtcError(20300, "fail to get peerConnection");
            }

            List<StatsListener> closedConsumers = new ArrayList<>();
            for (int index = 0; index < consumersList.size(); index++) {
                StatsListener consumer = consumersList.get(index);
                String trackId = consumer.getTrackId();

                StatsListener targetConsumer = consumers.remove(trackId);
                if (targetConsumer == null) {
                    Logging.w("RTCSubTransport", "remote-unsub-tracks, can't find track in consumers");
                    continue;
                }

                targetConsumer.release();
                closedConsumers.add(targetConsumer);
            }

            if (closedConsumers.isEmpty()) {
                return new RtcError(0, "unsub-tracks, skip for empty closed consumers.");
            }

            Logging.d("RTCSubTransport", "remote-unsub-tracks, createOfferSdp");

            JSONObject unSubTracksPayload = new JSONObject();
            JsonUtils.put(unSubTracksPayload, "tracks", StatsListener.toConsumersJson(consumers.values()));
            String destTracksJson = unSubTracksPayload.toString();
            SessionDescription destSdp = remoteSdp.createOffer(destTracksJson);

            Logging.d("RTCSubTransport", "remote-unsub-tracks, setRemoteDescription");

            Result<Boolean> setResult = setRemoteDescription(destSdp);
            if (setResult.isFailed()) {
                return setResult.error;
            }

            Logging.d("RTCSubTransport", "remote-unsub-tracks, createAnswer");
            Result<SessionDescription> answerResult = createAnswer(createMediaConstraints());
            if (answerResult.isFailed()) {
                return answerResult.error;
            }

            Logging.d("RTCSubTransport", "remote-unsub-tracks, setLocalDescription");

            Result<Boolean> localResult = setLocalDescription(answerResult.value);
            if (localResult.isFailed()) {
                return localResult.error;
            }

            return new RtcError(0, "remote-unsub-tracks remote successful.");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends SUB_PC_CLOSE for the current pcid without waiting for a reply, then clears the
     * consumer map. When the hash is empty, as before creation or after a disconnect cleared it,
     * the method returns at once and the map is kept.
     */
    @Override
    protected void closeTransportInternal() {
        Logging.d("RTCSubTransport", "closeTransportInternal()");
        if (TextUtils.isEmpty(getConnectionHash())) {
            Logging.w("RTCSubTransport", "closeTransportInternal(), transport Id empty, no need to send msg!");
            return;
        }

        JSONObject closePayload = new JSONObject();
        JsonUtils.put(closePayload, "pcid", getConnectionHash());
        signalClient.send(SignalMethod.SUB_PC_CLOSE, closePayload);

        consumers.clear();
    }

    @Override
    protected void republish() {
        // The values are copied because the re-add runs later on the handler, and
        // addConsumersInternal writes into the map while that happens.
        List<StatsListener> publishConsumers = new ArrayList<>(consumers.values());
        // addConsumers creates the transport first when it is not established. This call can
        // therefore rebuild the session and resubscribe every consumer it held. With an empty map
        // nothing is posted.
        if (!publishConsumers.isEmpty()) {
            addConsumers(publishConsumers);
        }
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        // need to do nothing
    }

    /**
     * Binds a received track to the consumer whose map key equals the track's id, which is what
     * later lets getConsumerStats report on it. The listener gets that consumer's user id together
     * with the track. Tracks with no matching consumer are only logged.
     */
    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        MediaStreamTrack track = receiver.track();
        if (track == null) {
            return;
        }
        Logging.d("RTCSubTransport", "onAddTrack() :" + track.id());
        StatsListener consumer = consumers.get(track.id());

        if (consumer != null) {
            consumer.setTrack(track);
            if (listener != null) {
                listener.onTrackAdded(consumer.getUserId(), track);
            }
        } else {
            Logging.w("RTCSubTransport", "sub-tracks, can't find audio consumer when onAddStream");
        }
    }

    /**
     * Sets the local answer and blocks the calling thread until the first of these happens:
     * ON_SUB_PC_CONNECTED for this pcid (value true), ON_SUB_PC_DISCONNECTED for it (error 20300),
     * a local set failure (error 20300), or 6000 ms. The listener is registered before the
     * description is set, so an early notice is not missed, and it is unregistered once the wait
     * ends. A timeout leaves both fields null, which becomes error 20300.
     */
    @WorkerThread
    private Result<Boolean> setLocalDescriptionAndWait(SessionDescription sessionDescription, String pcid)
            throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Result<Boolean> result = new Result<>();
        SignalListener resultCallback = (method, payload) -> {
            String notifiedPcid = payload.optString("pcid");
            // Notices for other pcids are logged and do not count down, so they cannot end the
            // wait.
            if (!TextUtils.isEmpty(notifiedPcid) && notifiedPcid.equals(pcid)) {
                Logging.d("RTCSubTransport", "sub-pc, " + method.getName());
                if (method == SignalMethod.ON_SUB_PC_CONNECTED) {
                    result.value = Boolean.TRUE;
                } else {
                    result.error = new RtcError(20300, "sub-pc, " + method.getName());
                }
                latch.countDown();
                return;
            }
            Logging.e("RTCSubTransport", "sub-pc, receive message doesn't belong to me.");
        };
        List<SignalMethod> methods = Arrays.asList(SignalMethod.ON_SUB_PC_CONNECTED,
                SignalMethod.ON_SUB_PC_DISCONNECTED);
        signalClient.register(new HashSet<>(methods), resultCallback);

        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

            }

            // A local set success does not release the latch; completion depends on the server
            // notice.
            @Override
            public void onSetSuccess() {
                Logging.d("RTCSubTransport", "sub-pc, setRemoteDescription success");
            }

            @Override
            public void onCreateFailure(String error) {

            }

            @Override
            public void onSetFailure(String error) {
                result.error = new RtcError(20300, error);
                latch.countDown();
            }
        }, sessionDescription);
        latch.await(6000, TimeUnit.MILLISECONDS);   // 等待固定时间，如果时间到后依旧没有返回， RtcError 为默认值
        signalClient.unregister(resultCallback);
        if (result.value == null && result.error == null) {
            result.error = new RtcError(20300, "no sub-pc notification");
        }

        return result;
    }

    /**
     * Requests stats for each consumer in the map. Nothing is done without a peer connection, or
     * without a listener to receive the reports.
     */
    @Override
    void updateStats() {
        if (peerConnection == null || listener == null) {
            return;
        }

        for (StatsListener consumer : consumers.values()) {
            getConsumerStats(consumer);
        }
    }

    /**
     * Consumers whose track has not yet arrived through onAddTrack are skipped. The track-scoped
     * getStats call delivers reports to the callback. The callback lets the consumer build a
     * report and forwards only non-null ones. A false return from getStats is only logged.
     */
    private void getConsumerStats(StatsListener consumer) {
        MediaStreamTrack track = consumer.getTrack();
        if (track == null) {
            return;
        }

        if (!peerConnection.getStats((StatsReport[] reports) -> {
            QNStatisticsReport report = consumer.computeReport(reports);
            if (report == null) {
                return;
            }
            listener.onStatisticsReport(report);
        }, track)) {
            Logging.e("RTCSubTransport", "getStatisticsInfo() returns false!");
        }
    }

}
