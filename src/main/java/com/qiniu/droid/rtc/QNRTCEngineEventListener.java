package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * What the engine reports to the app, on the main thread.
 */
public interface QNRTCEngineEventListener {
    /**
     * Every call arrives on the main thread, and none arrives between leaveRoom and the next
     * joinRoom.
     */
    void onRoomStateChanged(QNRoomState state);

    void onRemoteUserJoined(String userId, String userData);

    void onRemoteUserLeft(String userId);

    /** The local tracks published; their track ids are set. */
    void onLocalPublished(List<QNTrackInfo> trackInfoList);

    void onRemotePublished(String userId, List<QNTrackInfo> trackInfoList);

    void onRemoteUnpublished(String userId, List<QNTrackInfo> trackInfoList);

    /** A remote user's tracks changed their mute state. */
    void onRemoteUserMuted(String userId, List<QNTrackInfo> trackInfoList);

    /** A remote user's tracks were subscribed (their media arrives). */
    void onSubscribed(String userId, List<QNTrackInfo> trackInfoList);

    void onKickedOut(String userId);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onAudioRouteChanged(QNAudioDevice device);

    void onCreateMergeJobSuccess(String mergeJobId);

    /**
     * Code and message come straight from the room's error.
     */
    void onError(int errorCode, String description);
}
