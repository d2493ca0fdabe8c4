package com.qiniu.droid.rtc.remote;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.core.LeaveReason;
import com.qiniu.droid.rtc.error.RtcError;

import org.webrtc.MediaStreamTrack;

import java.util.List;

/**
 * What an RtcRoom reports to its owner (the engine). Calls come from the room thread or a
 * transport's thread.
 */
public interface RoomListener {
    /** Joining: before signalling connects, and again when auth is retried. */
    void onRoomConnecting();

    /** Auth succeeded; the players and tracks already in the room follow as joins and publishes. */
    void onRoomJoined();

    /** The room was left (LOCAL: leaveRoom or a fatal auth error; REMOTE: kicked out or room closed). */
    default void onRoomLeft(LeaveReason reason) {
    }

    /** An error of the room or a transport; code and message as RtcError gives them. */
    void onError(RtcError error);

    /** This user was kicked out (by the user id given); onRoomLeft(REMOTE) came first. */
    void onKickedOut(String userId);

    /**
     * Also called after onRoomJoined for each user already in the room.
     */
    void onRemoteUserJoined(RemotePeer player);

    void onRemoteUserLeft(RemotePeer player);

    /** A remote user published tracks (the engine may subscribe them with a PeerSession). */
    void onRemoteTracksPublished(String userId, List<StatsListener> tracks);

    void onRemoteTracksUnpublished(String userId, List<StatsListener> tracks);

    void onRemoteTracksMuted(String userId, List<StatsListener> tracks);

    /** Tracks subscribed by a PeerSession (status true from the server, both descriptions applied). */
    void onSubscribed(String userId, List<StatsListener> tracks);

    /** Local producers published by a PubTransport (the server gave them track ids). */
    void onLocalTracksPublished(List<Producer> tracks);

    /**
     * Default no-op bodies let an owner override only the events it uses.
     */
    default void onLocalTracksUnpublished(List<Producer> tracks) {
    }

    default void onLocalTracksMuted(List<Producer> tracks) {
    }

    default void onRemoteTracksStateChanged(String userId, List<StatsListener> tracks) {
    }

    default void onPlayerLeft(String userId) {
    }

    /** A subscribed media track arrived on a PeerSession for its consumer. */
    default void onTrackAdded(String userId, MediaStreamTrack track) {
    }

    /** A statistics report of a published or subscribed track. */
    void onStatisticsReport(QNStatisticsReport report);
}
