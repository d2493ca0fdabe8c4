package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.remote.Producer;
import com.qiniu.droid.rtc.remote.StatsListener;

import org.webrtc.MediaStreamTrack;

import java.util.List;

/**
 * What the transports (PubTransport, PeerSession) report to the room.
 */
public interface ConnectionListener {
    /** The sub-pc is negotiated and confirmed by the server. */
    void onSubPcReady(String sessionId);

    /** The pub-pc is negotiated and confirmed by the server. */
    void onPubConnected(String sessionId);

    /**
     * Consumers are StatsListener objects, the remote tracks subscribed on the sub-pc.
     */
    void onConsumersAdded(List<StatsListener> consumers);

    void onConsumersRemoved(List<StatsListener> consumers);

    /** Producers published (tracks published). */
    void onProducersAdded(List<Producer> producers);

    /** Producers unpublished. */
    void onProducersRemoved(List<Producer> producers);

    void onProducersMuted(List<Producer> producers);

    void onProducersAddFailed(List<Producer> producers);

    void onPlayerLeft(String userId);

    void onTracksRemoved(List<Producer> producers);

    void onTrackInfosIgnored(List<StatsListener> ignoredTracks);

    void onRemoteTracksMuted(List<StatsListener> mutedTracks);

    /**
     * A subscribed media track arrived for the given remote user.
     */
    void onTrackAdded(String userId, MediaStreamTrack track);

    void onStatisticsReport(QNStatisticsReport report);

    /**
     * Transport failures reach the room through this call as an RtcError with a nonzero code.
     */
    void onError(RtcError error);
}
