/*
 * Publishes local media tracks over one send-only WebRTC peer connection that is negotiated
 * through signalling requests. The public methods check isClosed and then post their work to
 * handler, where the ...Internal methods run each offer/answer round: they set a local offer, send
 * it to the server, and apply an answer that PubRemoteSdp builds from the server's reply. The
 * producers map, keyed by local id, holds what is currently published; it drives stats, the
 * constraints for ICE restart and unpublish, and republish. createTransportInternal must succeed
 * and set the connection hash before tracks can be added, and that hash is how server events are
 * matched to this connection.
 */
package com.qiniu.droid.rtc.peer;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalMethod;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.remote.Producer;
import com.qiniu.droid.rtn.sdp.PubRemoteSdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Adds the publish-specific negotiation to BasePeerConnection. peerConnection, handler, listener,
 * signalClient and the createOffer, setLocalDescription and requestSignal helpers used below all
 * come from the base class.
 */
public class PubTransport extends BasePeerConnection {

  private static final String TAG = "RTCPubTransport";

  /**
   * Producers confirmed as published, keyed by local id. Entries are added only after the server
   * accepts a track in addProducersInternal, and are removed on unpublish or when the connection
   * closes. The field is package-private, so other classes in this package can read it directly.
   */
  Map<String, Producer> producers;
  /**
   * Builds remote answers from the local offer and the server's responses. It is created from
   * rtpCaps in the constructor and released in dispose.
   */
  private PubRemoteSdp remoteSdp;

  public PubTransport(SignalClient client, ConnectionListener listener,
      @NonNull String rtpCaps, @NonNull PeerConnectionFactory factory) {
    super("RTCPubTransport", client, listener, factory);
    remoteSdp = new PubRemoteSdp(rtpCaps);
    producers = new HashMap<>();
  }

  /**
   * Builds constraints for a send-only offer: each kind that is present gets an OfferToReceive
   * pair set to false, and a kind that is absent adds no pair. Example: an audio-only publish
   * yields one mandatory OfferToReceiveAudio=false pair plus the optional
   * DtlsSrtpKeyAgreement=true pair.
   */
  private static MediaConstraints createConstraints(boolean hasAudio, boolean hasVideo) {
    MediaConstraints constraints = new MediaConstraints();
    if (hasAudio) {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
    }
    if (hasVideo) {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }
    constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    return constraints;
  }

  @Override
  protected void dispose() {
    super.dispose();
    remoteSdp.release();
  }

  /**
   * HashMap.values() is a live view and not a copy, so it reflects later publishes and removals.
   * Iterating it while handler code changes the map can throw ConcurrentModificationException.
   */
  public Collection<Producer> getProducers() {
    return producers.values();
  }

  @Override
  @NonNull
  protected Set<SignalMethod> getSignalMethods() {
    Set<SignalMethod> set = new HashSet<>();
    set.addAll(Arrays.asList(
        SignalMethod.ON_PUB_PC_DISCONNECTED,
        SignalMethod.ON_PUB_PC_RESTART_NOTIFY
    ));
    return set;
  }

  @Override
  public void onSignalEvent(@NonNull SignalMethod method, JSONObject data) {
    // isClosed is checked both before posting and inside the task, because the transport can close
    // between the two.
    if (isClosed()) {
      return;
    }
    handler.post(() -> {
      if (isClosed()) {
        return;
      }
      // Each event carries the pcid of the connection it refers to. An event whose pcid is empty
      // or differs from the current hash, as happens while reconnecting, is only logged.
      String pcid = data.optString("pcid");
      if (!TextUtils.isEmpty(pcid) && pcid.equals(getConnectionHash())) {
        if (method == SignalMethod.ON_PUB_PC_DISCONNECTED) {
          // When signalling itself is down, no reconnect is started and the hash is left in place,
          // so a later DISCONNECTED can still match it.
          if (signalClient.isConnected()) {
            // The hash is cleared before the reconnect is posted, so a repeated DISCONNECTED for
            // the same pcid is ignored. Nothing matches until createTransportInternal() sets a new
            // hash.
            setConnectionHash(null);
            handler.post(this::autoReconnect);
          } else {
            Logging.w(TAG, "skip auto reconnect. waiting for signal reconnected.");
          }
        } else if (method == SignalMethod.ON_PUB_PC_RESTART_NOTIFY) {
          Logging.d(TAG, "on-pubpc-restart-notify");
          // The restart is posted as its own task, so it runs after any work already queued on the
          // handler.
          handler.post(this::restartIce);
        }
        return;
      }
      Logging.w(TAG,
          "receive " + method.getName() + " message doesn't belong to me. only in reconnect, otherwise, please check!!!!");
    });
  }

  /**
   * Publishes the list and reports the tracks that succeed through onProducersAdded.
   */
  public void addProducers(List<Producer> producers) {
    addProducers(producers, true);
  }

  /**
   * Passing false for report suppresses onProducersAdded, as republish does. Failures are still
   * sent to onError either way.
   */
  public void addProducers(List<Producer> producers, boolean report) {
    Logging.d(TAG, "addProducers()");
    if (isClosed()) {
      return;
    }
    handler.post(() -> {
      if (isClosed()) {
        return;
      }
      // The peer connection is created and negotiated lazily, on the first publish after the
      // transport stops being ready. createTransportInternal() returns null when interrupted. A
      // null passes the check below, so the ready check at the next step is what stops the
      // publish.
      if (!isEstablished()) {
        RtcError error = createTransportInternal();
        if (error != null && !error.isSuccess()) {
          // Creation failures are sorted by code. 20102 is reported as 20500. 20300, 10053 and
          // 20400 are logged and also reported as 20500. 10052 and 10055 retry the whole call
          // after one second. Any other code is reported unchanged.
          if (error.getCode() == 20102) {
            reportError(new RtcError(20500, error.getMessage()));
          } else if (error.getCode() != 20300 && error.getCode() != 10053 && error.getCode() != 20400) {
            if (error.getCode() != 10052 && error.getCode() != 10055) {
              reportError(error);
            } else {
              Logging.w(TAG, error.getMessage());
              // The retry keeps the report flag it was given.
              handler.postDelayed(() -> addProducers(producers, report), 1000L);
            }
          } else {
            Logging.e(TAG, "pub-pc, param error, sdk dev, please check!!!!");
            reportError(new RtcError(20500, error.getMessage()));
          }
          return;
        }
      }
      // Reached when the connection was already up, or when creation returned success or null.
      if (producers != null && !producers.isEmpty()) {
        if (!isEstablished()) {
          Logging.e(TAG, "pub-tracks, skip because of failure when creating pub-pc");
          return;
        }
        RtcError error = addProducersInternal(producers, report);
        if (error != null && !error.isSuccess()) {
          // Detaches the senders that addProducersInternal attached for producers that are still
          // unpublished, so no senders remain on the connection for tracks that were not
          // published.
          recoverPeerConnection(producers);
          if (listener != null) {
            listener.onProducersAddFailed(producers);
          }
          // The follow-up depends on the code. 20300, 20102 and 10063 become a 20500 error. 10051,
          // 10053 and 20400 are logged and also become 20500. 10052, 10055 and 10061 retry the
          // whole add after one second, keeping the report flag. Any other code is reported
          // unchanged.
          if (error.getCode() != 20300 && error.getCode() != 20102 && error.getCode() != 10063) {
            if (error.getCode() != 10051 && error.getCode() != 10053 && error.getCode() != 20400) {
              if (error.getCode() != 10052 && error.getCode() != 10055) {
                if (error.getCode() == 10061) {
                  Logging.w(TAG, error.getMessage());
                  handler.postDelayed(() -> addProducers(producers, report), 1000L);
                } else {
                  reportError(error);
                }
              } else {
                Logging.w(TAG, error.getMessage());
                handler.postDelayed(() -> addProducers(producers, report), 1000L);
              }
            } else {
              Logging.e(TAG, "pub-tracks, state error, sdk dev, please check!!!!");
              reportError(new RtcError(20500, error.getMessage()));
            }
          } else {
            reportError(new RtcError(20500, error.getMessage()));
          }
        }
        return;
      }
      Logging.d(TAG, "pub-tracks, skip pub empty producers");
    });
  }

  /**
   * Unpublishes through the server. On success, removeProducersInternal itself fires
   * onProducersRemoved.
   */
  public void removeProducers(List<Producer> producers) {
    Logging.d(TAG, "removeProducers()");
    if (isClosed()) {
      return;
    }
    handler.post(() -> {
      if (isClosed()) {
        return;
      }
      if (producers != null && !producers.isEmpty()) {
        RtcError error = removeProducersInternal(producers);
        if (error != null && !error.isSuccess()) {
          Logging.e(TAG, error.getMessage());
          // For code 20102 the local state is dropped anyway: every requested producer is marked
          // unpublished, removed from the map and has its sender detached, no new offer is made,
          // and all of them are reported as removed. Any other failure is only logged.
          if (error.getCode() == 20102) {
            List<Producer> unpub = new ArrayList<>();
            for (Producer producer : producers) {
              producer.markUnpublished();
              this.producers.remove(producer.getLocalId());
              RtpSender rtpSender = findRtpSender(peerConnection.getSenders(), producer.getLocalId());
              if (rtpSender != null) {
                peerConnection.removeTrack(rtpSender);
              } else {
                Logging.w(TAG, "can't find rtpSender for " + producer.getLocalId());
              }
              unpub.add(producer);
            }
            if (listener != null) {
              listener.onProducersRemoved(unpub);
            }
          }
        }
        return;
      }
      Logging.d(TAG, "pub-tracks, skip pub empty producers");
    });
  }

  /**
   * The mute state to apply is read from each passed producer; see muteProducersInternal.
   */
  public void muteProducers(List<Producer> producers) {
    Logging.d(TAG, "muteProducers()");
    if (isClosed()) {
      return;
    }
    handler.post(() -> {
      if (isClosed()) {
        return;
      }
      if (producers != null && !producers.isEmpty()) {
        muteProducersInternal(producers);
        return;
      }
      Logging.d(TAG, "mute-tracks, skip pub empty producers");
    });
  }

  @Override
  void reportError(RtcError error) {
    Logging.e(TAG, error.getMessage());
    if (isClosed()) {
      return;
    }
    handler.post(() -> {
      if (isClosed()) {
        return;
      }
      if (listener != null) {
        listener.onError(error);
      }
    });
  }

  @Override
  protected RtcError createTransportInternal() {
    Logging.d(TAG, "pub-pc, createTransportInternal()");
    try {
      if (!createPeerConnection()) {
        return new RtcError(20300, "fail to create peerConnection");
      }

      // 1. create offer
      Logging.d(TAG, "pub-pc, createOffer");
      Result<SessionDescription> result = createOffer(createMediaConstraints());
      if (result.isFailed()) {
        return result.error;
      }

      // 2. set localDescription
      Logging.d(TAG, "pub-pc, setLocalDescription");
      Result<Boolean> res = setLocalDescription(result.value);
      if (res.isFailed()) {
        return res.error;
      }

      String offer = result.value.description;
      // createAnswer below takes no offer argument, so the builder is given the offer here, before
      // the answer is built.
      remoteSdp.setLocalOffer(offer);
      // 3. send pub-pc offer
      Logging.d(TAG, "pub-pc, sendPubPcMessage");
      JSONObject offerRequest = new JSONObject();
      JsonUtils.put(offerRequest, "sdp", offer);
      Result<JSONObject> pubPcResult = requestSignal(SignalMethod.PUB_PC, offerRequest);
      if (pubPcResult.isFailed()) {
        return pubPcResult.error;
      }

      // A reply without a pcid fails with 20400 before any answer is built, because the pcid is
      // needed to match the connected notice and all later events.
      String pcid = pubPcResult.value.optString("pcid");
      if (TextUtils.isEmpty(pcid)) {
        return new RtcError(20400, "pub-pc, can't find pcid in response!");
      }
      remoteSdp.parsePubPcResponse(pubPcResult.value.toString());
      // 5. wait pub-pc.onPeerConnectionConnected
      Logging.d(TAG, "pub-pc, create answer");
      SessionDescription sdp = remoteSdp.createAnswer();
      Logging.d(TAG, "pub-pc, setRemoteDescription");
      // Unlike the later rounds in renegotiate and addProducersInternal, this step waits up to six
      // seconds for the ON_PUB_PC_CONNECTED notice for this pcid.
      Result<Boolean> remoteResult = setRemoteDescriptionAndWait(sdp, pcid);
      if (remoteResult.isFailed()) {
        return remoteResult.error;
      }

      // The hash is set only after the connection is confirmed, so until then onSignalEvent
      // ignores every event for it.
      setConnectionHash(pcid);
      if (null != listener) {
        listener.onPubConnected(getSessionId());
      }
      return new RtcError(0, "pub-pc, ready.");
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected RtcError renegotiate() {
    Logging.d(TAG, "restart-ice, restartIceInternal()");
    try {
      if (null == peerConnection) {
        return new RtcError(20300, "fail to get peerConnection");
      }

      // 1. send pub-pc-restart request
      JSONObject restartRequest = new JSONObject();
      JsonUtils.put(restartRequest, "pcid", getConnectionHash());
      Result<JSONObject> restartResult = requestSignal(SignalMethod.PUB_PC_RESTART, restartRequest);
      if (restartResult.isFailed()) {
        return restartResult.error;
      }

      Logging.d(TAG, "restart-ice, parse response");
      remoteSdp.parseRestartResponse(restartResult.value.toString());

      MediaConstraints constraints;
      // The constraints follow the kinds still published. With no producers the base class
      // constraints are used; otherwise only the kinds present get an OfferToReceive=false pair.
      // Example: a single video producer gives only OfferToReceiveVideo=false.
      if (producers.isEmpty()) {
        constraints = createMediaConstraints();
      } else {
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (Producer producer : producers.values()) {
          if (QNTrackKind.AUDIO.equals(producer.getTrackKind())) {
            hasAudio = true;
          } else if (QNTrackKind.VIDEO.equals(producer.getTrackKind())) {
            hasVideo = true;
          }
        }
        constraints = createConstraints(hasAudio, hasVideo);
      }

      Logging.d(TAG, "restart-ice, createOffer");
      // Asks WebRTC to create new ICE credentials in this offer.
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
      Result<SessionDescription> result = createOffer(constraints);
      if (result.isFailed()) {
        return result.error;
      }

      Logging.d(TAG, "restart-ice, setLocalDescription");
      Result<Boolean> res = setLocalDescription(result.value);
      if (res.isFailed()) {
        return res.error;
      }

      Logging.d(TAG, "restart-ice, create answer");
      // The answer is built from the new offer after the restart reply has been parsed into the
      // builder.
      SessionDescription sdp = remoteSdp.createAnswerFor(result.value.description);

      Logging.d(TAG, "restart-ice, setRemoteDescription");
      Result<Boolean> remoteResult = setRemoteDescription(sdp);
      if (remoteResult.isFailed()) {
        return remoteResult.error;
      }

      return new RtcError(0, "pub-pc, restart ice successful.");
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  // removes the senders of producers that failed to publish
  @WorkerThread
  final void recoverPeerConnection(@NonNull List<Producer> producers) {
    Logging.d(TAG, "pub-tracks, recoverPeerConnect()");
    if (null == peerConnection) {
      return;
    }

    for (Producer producer : producers) {
      // Producers that reached the published state keep their senders; only the rest are detached.
      if (producer.isPublished()) {
        continue;
      }

      RtpSender rtpSender = findRtpSender(peerConnection.getSenders(), producer.getLocalId());
      if (null != rtpSender) {
        peerConnection.removeTrack(rtpSender);
      }
    }
  }

  @WorkerThread
  private RtcError addProducersInternal(@NonNull List<Producer> producersNeedPub, boolean report) {
    Logging.d(TAG, "pub-tracks, addProducersInternal()");
    try {
      if (null == peerConnection) {
        return new RtcError(20300, "fail to get peerConnection");
      }

      // 1. add the unpublished tracks to the peer connection
      Map<String, Producer> candidates = new HashMap<>();
      boolean hasAudio = false;
      boolean hasVideo = false;
      for (Producer producer : producersNeedPub) {
        if (producer.isPublished()) {
          continue;
        }

        if (producer.isAudio()) {
          hasAudio = true;
        } else if (producer.isVideo()) {
          hasVideo = true;
        }
        // Each track is added under a single stream id equal to its local id.
        peerConnection.addTrack(producer.getTrack(), Collections.singletonList(producer.getLocalId()));
        candidates.put(producer.getLocalId(), producer);
      }

      if (candidates.isEmpty()) {
        return new RtcError(0, "pub-tracks, skip for empty candidates.");
      }

      // 3. create offer.
      Logging.d(TAG, "pub-tracks, createOffer");
      // The constraints come only from the kinds of this call's new candidates, not from producers
      // already published.
      Result<SessionDescription> result = createOffer(createConstraints(hasAudio, hasVideo));
      if (result.isFailed()) {
        return result.error;
      }

      // 4. set localDescription.
      Logging.d(TAG, "pub-tracks, setLocalDescription");
      Result<Boolean> res = setLocalDescription(result.value);
      if (res.isFailed()) {
        return res.error;
      }

      // 5. send pub-tracks message
      Logging.d(TAG, "pub-tracks, sendPubTracksMessage");
      JSONObject offerRequest = new JSONObject();
      JSONArray trackArray = new JSONArray();
      // The request lists every passed producer, including any skipped above as already published.
      for (Producer producer : producersNeedPub) {
        trackArray.put(producer.toPubJson());
      }
      JsonUtils.put(offerRequest, "tracks", trackArray);
      JsonUtils.put(offerRequest, "sdp", result.value.description);
      Result<JSONObject> pubTracks = requestSignal(SignalMethod.PUB_TRACKS, offerRequest);
      if (pubTracks.isFailed()) {
        return pubTracks.error;
      }

      JSONArray tracks = pubTracks.value.optJSONArray("tracks");
      // A missing or empty track list fails with 20400 before any answer is applied, so the
      // caller's recovery then detaches the new senders.
      if (null == tracks || tracks.length() == 0) {
        return new RtcError(20400, "pub-tracks, response empty tracks");
      }

      // 6. create answer.
      Logging.d(TAG, "pub-tracks, create answer");
      SessionDescription sdp = remoteSdp.createAnswerFor(result.value.description);

      // 7. setRemoteDescription
      Logging.d(TAG, "pub-tracks, setRemoteDescription");
      Result<Boolean> remoteResult = setRemoteDescription(sdp);
      if (remoteResult.isFailed()) {
        return remoteResult.error;
      }

      // 8. record the published producers
      List<Producer> published = new ArrayList<>();
      // Each returned track is checked in turn. Entries missing localid or trackid, with status
      // false, or with a localid not among this call's candidates are logged and skipped. Each
      // accepted entry gets its server track id and joins producers. Example: a reply with A at
      // status true and B at status false records only A, and B's sender stays attached.
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.optJSONObject(i);
        if (null == track) {
          continue;
        }

        String localId = track.optString("localid");
        String trackId = track.optString("trackid");
        boolean status = track.optBoolean("status");
        if (TextUtils.isEmpty(localId) || TextUtils.isEmpty(trackId)) {
          Logging.w(TAG, "pub-tracks, hash no localid or trackid");
          continue;
        }

        if (!status) {
          Logging.e(TAG, "pub-tracks, status fail for track it's localId: " + localId);
          continue;
        }

        Producer producer = candidates.get(localId);
        if (null == producer) {
          Logging.e(TAG, "pub-tracks, can't find track. localId : " + localId);
          continue;
        }

        producer.setTrackId(trackId);
        producers.put(producer.getLocalId(), producer);
        published.add(producer);
      }

      // The listener hears only of tracks that were actually confirmed, and hears nothing when
      // report is false or none were confirmed.
      if (report && null != listener && !published.isEmpty()) {
        listener.onProducersAdded(published);
      }

      return new RtcError(0, "pub-tracks successful.");
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @WorkerThread
  final RtcError removeProducersInternal(@NonNull List<Producer> producersNeedUnpub) {
    Logging.d(TAG, "pub-tracks, removeProducersInternal()");
    try {
      if (null == peerConnection) {
        return new RtcError(20300, "fail to get peerConnection");
      }

      List<Producer> unpub = new ArrayList<>();
      Map<String, Producer> map = new HashMap<>();
      for (Producer producer : producersNeedUnpub) {
        // Keyed by track id because the reply names tracks only by trackid. When two producers
        // share a track id, the last one wins.
        map.put(producer.getTrackId(), producer);
      }

      // 1. send un-pub-tracks message
      Logging.d(TAG, "unpub-tracks, sendUnPubTracksMessage");
      JSONObject unpubRequest = new JSONObject();
      JSONArray trackArray = new JSONArray();
      for (Producer producer : producersNeedUnpub) {
        trackArray.put(producer.toUnpubJson());
      }

      JsonUtils.put(unpubRequest, "tracks", trackArray);
      Result<JSONObject> unpubTracks = requestSignal(SignalMethod.UNPUB_TRACKS, unpubRequest);
      if (unpubTracks.isFailed()) {
        return unpubTracks.error;
      }

      JSONArray tracks = unpubTracks.value.optJSONArray("tracks");
      if (null == tracks || tracks.length() == 0) {
        return new RtcError(20400, "unpub-tracks, response empty tracks");
      }

      // 2. parse unpub result
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.optJSONObject(i);
        if (null == track) {
          Logging.w(TAG, "dummy track info");
          continue;
        }

        Producer producer = map.get(track.optString("trackid"));
        if (null == producer) {
          Logging.w(TAG, "can't find producer from candidates");
          continue;
        }

        // Only producers the server lists are marked, removed and detached; requested producers
        // missing from the reply stay published.
        producer.markUnpublished();

        // remove from the attach list
        producers.remove(producer.getLocalId());
        RtpSender rtpSender = findRtpSender(peerConnection.getSenders(), producer.getLocalId());
        if (null == rtpSender) {
          Logging.w(TAG, "can't find rtpSender for " + producer.getLocalId());
        } else {
          peerConnection.removeTrack(rtpSender);
        }
        unpub.add(producer);
      }

      // 3. create offer
      Logging.d(TAG, "unpub-tracks, createOffer");
      MediaConstraints constraints;
      // Same kind-based constraints as in renegotiate, but computed after the removal, so kinds
      // that were just removed drop out.
      if (producers.isEmpty()) {
        constraints = createMediaConstraints();
      } else {
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (Producer producer : producers.values()) {
          if (QNTrackKind.AUDIO.equals(producer.getTrackKind())) {
            hasAudio = true;
          } else if (QNTrackKind.VIDEO.equals(producer.getTrackKind())) {
            hasVideo = true;
          }
        }
        constraints = createConstraints(hasAudio, hasVideo);
      }

      Result<SessionDescription> result = createOffer(constraints);
      if (result.isFailed()) {
        return result.error;
      }

      // 4. set local description
      Logging.d(TAG, "unpub-tracks, setLocalDescription");
      Result<Boolean> res = setLocalDescription(result.value);
      if (res.isFailed()) {
        return res.error;
      }

      // The round ends with the new local offer set and no answer applied. The listener then hears
      // of each producer the server confirmed.
      if (null != listener) {
        listener.onProducersRemoved(unpub);
      }
      return new RtcError(0, "pub-tracks successful.");
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return null;
  }

  @WorkerThread
  final void muteProducersInternal(List<Producer> producersNeedMutedOrUnmuted) {
    List<Producer> candidates = new ArrayList<>();
    for (Producer producer : producersNeedMutedOrUnmuted) {
      Producer exist = producers.get(producer.getLocalId());
      if (null == exist) {
        Logging.w(TAG, "mute-tracks, can't find track");
        continue;
      }

      if (producer.isMuted()) {
        exist.mute();
      } else {
        exist.unmute();
      }
      candidates.add(exist);
    }

    // If no passed producer matched a stored one, no request is sent and no callback fires.
    if (candidates.isEmpty()) {
      return;
    }

    try {
      // send mute/unmute notification
      Logging.d(TAG, "mute-tracks, sendMuteTracksNotify()");
      JSONObject mute = new JSONObject();
      JSONArray trackArray = new JSONArray();
      // The notice lists every passed producer, including any with no stored match.
      for (Producer producer : producersNeedMutedOrUnmuted) {
        trackArray.put(producer.toMuteJson());
      }

      JsonUtils.put(mute, "tracks", trackArray);
      Result<JSONObject> result = requestSignal(SignalMethod.MUTE_TRACKS, mute);
      if (result.isFailed()) {
        Logging.d(TAG, result.error.getMessage());
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    if (null != listener) {
      listener.onProducersMuted(candidates);
    }
  }

  @Override
  protected void closeTransportInternal() {
    Logging.d(TAG, "pub-pc, closeTransportInternal()");
    if (TextUtils.isEmpty(getConnectionHash())) {
      return;
    }

    JSONObject closeReq = new JSONObject();
    JsonUtils.put(closeReq, "pcid", getConnectionHash());
    signalClient.send(SignalMethod.PUB_PC_CLOSE, closeReq);
    producers.clear();
  }

  @Override
  protected void republish() {
    // The values are copied into a list before marking, because addProducers runs later on the
    // handler and the map can change in between. Passing false keeps the re-add from firing
    // onProducersAdded.
    List<Producer> toRePub = new ArrayList<>(producers.values());
    // The new peer connection carries no senders yet, so every producer is published anew on it.
    toRePub.forEach(Producer::markUnpublished);
    if (!toRePub.isEmpty()) {
      addProducers(toRePub, false);
    }
  }

  /**
   * Searches linearly, comparing each sender's id with localId. A null or empty list gives null;
   * localId must not be null.
   */
  private RtpSender findRtpSender(List<RtpSender> senders, String localId) {
    if (null != senders && !senders.isEmpty()) {
      for (RtpSender sender : senders) {
        if (localId.equals(sender.id())) {
          return sender;
        }
      }
    }
    return null;
  }

  @WorkerThread
  private Result<Boolean> setRemoteDescriptionAndWait(SessionDescription sdp, String pcid) throws InterruptedException {
    final CountDownLatch latch = new CountDownLatch(1);
    final Result<Boolean> signal = new Result<>();
    // waits for the connected or disconnected notification of this pub-pc
    final SignalListener signalListener = (method, data) -> {
      String connectionHash = data.optString("pcid");
      if (!TextUtils.isEmpty(connectionHash) && connectionHash.equals(pcid)) {
        Logging.d(TAG, "pub-pc, " + method.getName());
        if (method == SignalMethod.ON_PUB_PC_CONNECTED) {
          signal.value = Boolean.TRUE;
        } else {
          signal.error = new RtcError(20300, "pub-pc, " + method.getName());
        }
        latch.countDown();
        return;
      }
      Logging.d(TAG, "pub-pc, receive message doesn't belong to me.");
    };
    List<SignalMethod> methods = Arrays.asList(
        SignalMethod.ON_PUB_PC_CONNECTED,
        SignalMethod.ON_PUB_PC_DISCONNECTED);
    signalClient.register(new HashSet<>(methods), signalListener);
    peerConnection.setRemoteDescription(new SdpObserver() {
      @Override
      public void onCreateSuccess(SessionDescription sessionDescription) {

      }

      @Override
      public void onSetSuccess() {
        Logging.d(TAG, "pub-pc, setRemoteDescription success");
      }

      @Override
      public void onCreateFailure(String s) {

      }

      @Override
      public void onSetFailure(String s) {
        signal.error = new RtcError(20300, s);
        latch.countDown();
      }
    }, sdp);

    // The await's return value is ignored; a timeout is detected below because both fields are
    // still null.
    latch.await(6000, TimeUnit.MILLISECONDS);
    signalClient.unregister(signalListener);
    if (signal.value == null && signal.error == null) {
      signal.error = new RtcError(20300, "no pub-pc connected notification");
    }
    return signal;
  }

  @Override
  void updateStats() {
    if (null == peerConnection || null == listener) {
      return;
    }

    for (Producer producer : producers.values()) {
      getProducerStats(producer);
    }
  }

  private void getProducerStats(Producer producer) {
    MediaStreamTrack track = producer.getTrack();
    if (null == track) {
      return;
    }
    // Stats are requested for this track only. A false return means no request was made and is
    // only logged. Producers without a track are skipped, and a null computed report is dropped.
    if (!peerConnection.getStats(reports -> {
      QNStatisticsReport report = producer.computeReport(reports);
      if (report == null) {
        return;
      }
      listener.onStatisticsReport(report);
    }, track)) {
      Logging.e(TAG, "getStatisticsInfo() returns false!");
    }
  }

  @Override
  public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    // nothing
  }

  @Override
  public void onTrack(RtpTransceiver rtpTransceiver) {
    // nothing
  }
}
