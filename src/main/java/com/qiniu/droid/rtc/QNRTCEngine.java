/*
 * Public calls only post tasks to the work handler. Room callbacks may arrive on other threads and
 * pass work to that same handler. Transports, track maps and the remote-mute flag are touched only
 * there, so they need no lock. mRoomState and mLeft are volatile because several threads read and
 * write them. Every report to the app goes through notifyApp, which drops it once leaveRoom has
 * run. A signal drop while in the room moves the state to RECONNECTING. Each reconnect
 * re-authenticates, and the following onRoomJoined restarts both transports.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.qiniu.droid.rtc.core.LeaveReason;
import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.local.LocalTrack;
import com.qiniu.droid.rtc.peer.PeerSession;
import com.qiniu.droid.rtc.peer.PubTransport;
import com.qiniu.droid.rtc.remote.Producer;
import com.qiniu.droid.rtc.remote.RemotePeer;
import com.qiniu.droid.rtc.remote.RoomListener;
import com.qiniu.droid.rtc.remote.RtcRoom;
import com.qiniu.droid.rtc.remote.StatsListener;
import com.qiniu.droid.rtc.signal.SignalClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

/**
 * The engine's public face: joins one room with a room token, publishes local tracks through one
 * PubTransport, subscribes every remote track through one PeerSession and reports to the app's
 * listener on the main thread. Its own work runs in order on the engine thread.
 */
public class QNRTCEngine {
    private static final String TAG = "QNRTCEngine";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Handler mWorkHandler;
    private final PeerConnectionFactory mFactory;
    private final SignalClient mSignalClient;
    private final RtcRoom mRoom;
    private volatile QNRTCEngineEventListener mEventListener;
    /**
     * Set by setRoomState or onRoomLeft from whichever thread calls them, and read by the signal
     * listener and by destroy.
     */
    private volatile QNRoomState mRoomState = QNRoomState.IDLE;
    /**
     * Set by leaveRoom: nothing more reaches the app until the next join.
     */
    private volatile boolean mLeft;
    /**
     * Created on the first publishTracks and dropped in onRoomLeft, so the next publish after
     * leaving builds a new one.
     */
    private PubTransport mPubTransport;
    private PeerSession mSubTransport;
    /**
     * An info that is already present reuses its producer, so publishing the same info twice does
     * not create a second local track.
     */
    private final Map<QNTrackInfo, Producer> mLocalTracks = new HashMap<>();
    /**
     * Keyed by track id. It lets muteRemoteAudio reach every subscribed track, and it is emptied
     * when the room is left.
     */
    private final Map<String, StatsListener> mSubscribed = new HashMap<>();
    /**
     * onRoomLeft does not reset this flag, so a remote-audio mute carries over into the next join.
     */
    private boolean mMuteRemoteAudio;

    public static QNRTCEngine createEngine(Context context) {
        return new QNRTCEngine(context);
    }

    private QNRTCEngine(Context context) {
        // Each engine owns its own thread, which destroy ends by quitting the looper.
        HandlerThread workThread = new HandlerThread(TAG);
        workThread.start();
        mWorkHandler = new Handler(workThread.getLooper());
        mFactory = new PeerConnectionFactory();
        mSignalClient = new SignalClient();
        mRoom = new RtcRoom(context, new EngineRoomListener(), mFactory, mSignalClient);
        mSignalClient.setStateListener(new SignalClient.StateListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                Logging.d(TAG, "signal connected: " + connected);
                // The same branch serves the first connection and every reconnect, so each one is
                // authenticated again.
                if (connected) {
                    mRoom.auth();
                } else if (mRoomState == QNRoomState.CONNECTED || mRoomState == QNRoomState.RECONNECTED
                        || mRoomState == QNRoomState.RECONNECTING) {
                    // 信令断开（或重连失败），1 秒后重连并重新鉴权
                    if (mRoomState != QNRoomState.RECONNECTING) {
                        setRoomState(QNRoomState.RECONNECTING);
                    }
                    mSignalClient.close(false);
                }
            }
        });
    }

    public void setEventListener(QNRTCEngineEventListener listener) {
        mEventListener = listener;
    }

    public QNTrackInfoBuilder createTrackInfoBuilder() {
        return new QNTrackInfoBuilder();
    }

    /**
     * The room, app and user come from the token.
     */
    public void joinRoom(final String roomToken) {
        Logging.d(TAG, "joinRoom()");
        mWorkHandler.post(() -> {
            // Cleared inside the posted task, so it takes effect in queue order after any leave
            // posted earlier.
            mLeft = false;
            mRoom.joinRoom(roomToken, "");
        });
    }

    public void publishTracks(final List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "publishTracks()");
        mWorkHandler.post(() -> {
            if (mPubTransport == null) {
                mPubTransport = mRoom.createPublishTransport();
                // When the room cannot create a transport, the whole call is dropped and no track
                // is added; the next publishTracks tries again.
                if (mPubTransport == null) {
                    return;
                }
                mPubTransport.enableDefaultStats();
            }
            List<Producer> producers = new ArrayList<>();
            for (QNTrackInfo trackInfo : trackInfoList) {
                Producer producer = mLocalTracks.get(trackInfo);
                if (producer == null) {
                    producer = mRoom.addLocalTrack(new LocalTrack(mFactory, trackInfo));
                    // Only this track is skipped, and because it never enters mLocalTracks, a
                    // later publish retries it. With three infos where one is reused and one
                    // fails, two producers are sent.
                    if (producer == null) {
                        continue;
                    }
                    mLocalTracks.put(trackInfo, producer);
                }
                producers.add(producer);
            }
            // Called even when every track failed and the list is empty.
            mPubTransport.addProducers(producers);
        });
    }

    /**
     * Each track takes its info's mute flag.
     */
    public void muteTracks(final List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "muteTracks()");
        mWorkHandler.post(() -> {
            List<Producer> producers = new ArrayList<>();
            for (QNTrackInfo trackInfo : trackInfoList) {
                Producer producer = mLocalTracks.get(trackInfo);
                // Infos that were never published are ignored.
                if (producer != null) {
                    producer.setMuted(trackInfo.isMuted());
                    producers.add(producer);
                }
            }
            if (mPubTransport != null) {
                mPubTransport.muteProducers(producers);
            }
        });
    }

    /**
     * Stops (or resumes) playing every subscribed audio track.
     */
    public void muteRemoteAudio(final boolean muted) {
        Logging.d(TAG, "muteRemoteAudio(): " + muted);
        mWorkHandler.post(() -> {
            // Stored before the loop so that tracks subscribed later also pick up this setting in
            // onSubscribed.
            mMuteRemoteAudio = muted;
            for (StatsListener track : mSubscribed.values()) {
                applyRemoteAudioMute(track);
            }
        });
    }

    public void leaveRoom() {
        Logging.d(TAG, "leaveRoom()");
        // Set at once on the caller's thread rather than posted, so reports already queued for the
        // main thread are dropped from this moment, even before the room has actually been left.
        mLeft = true;
        mWorkHandler.post(() -> mRoom.leaveRoom(LeaveReason.LOCAL));
    }

    public void destroy() {
        Logging.d(TAG, "destroy()");
        mWorkHandler.post(() -> {
            // Leaves first only when not IDLE, which onRoomLeft restores.
            if (mRoomState != QNRoomState.IDLE) {
                mLeft = true;
                mRoom.leaveRoom(LeaveReason.LOCAL);
            }
            mRoom.destroy();
            mSignalClient.close(true);
            mFactory.dispose();
            // After the looper quits, Handler.post returns false, so any engine call made after
            // destroy is silently dropped.
            mWorkHandler.getLooper().quitSafely();
        });
    }

    private void applyRemoteAudioMute(StatsListener track) {
        if (track.getTrackKind() == QNTrackKind.AUDIO && track.getTrack() != null) {
            // Applies only to audio tracks that already have a media track: with mute on, the
            // track is disabled, and with mute off, it is enabled again.
            track.getTrack().setEnabled(!mMuteRemoteAudio);
        }
    }

    private void setRoomState(QNRoomState state) {
        // The field changes at once on the calling thread, but the app hears of it later on the
        // main thread.
        mRoomState = state;
        notifyApp(listener -> listener.onRoomStateChanged(state));
    }

    private interface AppCall {
        void call(QNRTCEngineEventListener listener);
    }

    private void notifyApp(final AppCall call) {
        mMainHandler.post(() -> {
            // The listener and mLeft are read when the task runs on the main thread, not when it
            // was queued, so a leaveRoom or a null listener set in between suppresses the report.
            QNRTCEngineEventListener listener = mEventListener;
            if (listener != null && !mLeft) {
                call.call(listener);
            }
        });
    }

    private static List<QNTrackInfo> infos(List<StatsListener> tracks) {
        // A fresh list, so the app never holds the room's own list. The copy compiles only because
        // StatsListener is a subtype of QNTrackInfo.
        return new ArrayList<QNTrackInfo>(tracks);
    }

    public static class QNTrackInfoBuilder {
        /**
         * A builder that sets nothing creates an audio, non-master track info.
         */
        private QNSourceType mSourceType = QNSourceType.AUDIO;
        private boolean mMaster;

        public QNTrackInfoBuilder setSourceType(QNSourceType sourceType) {
            mSourceType = sourceType;
            return this;
        }

        public QNTrackInfoBuilder setMaster(boolean master) {
            mMaster = master;
            return this;
        }

        public QNTrackInfo create() {
            return new QNTrackInfo(mSourceType, mMaster);
        }
    }

    /**
     * Hears the room (on its thread or a transport's) and hands on to the engine thread and the app.
     */
    private class EngineRoomListener implements RoomListener {
        @Override
        public void onRoomConnecting() {
            // While reconnecting, a connecting callback leaves the state at RECONNECTING, so the
            // app never sees it fall back to CONNECTING.
            if (mRoomState != QNRoomState.RECONNECTING) {
                setRoomState(QNRoomState.CONNECTING);
            }
        }

        @Override
        public void onRoomJoined() {
            // Traced: from CONNECTING a join gives CONNECTED; from RECONNECTING it gives
            // RECONNECTED and also restarts any existing transports.
            if (mRoomState != QNRoomState.RECONNECTING) {
                setRoomState(QNRoomState.CONNECTED);
                return;
            }
            setRoomState(QNRoomState.RECONNECTED);
            // 信令恢复后，断开的传输通道重连
            mWorkHandler.post(() -> {
                if (mPubTransport != null) {
                    mPubTransport.tryAutoReconnect();
                }
                if (mSubTransport != null) {
                    mSubTransport.tryAutoReconnect();
                }
            });
        }

        @Override
        public void onRoomLeft(LeaveReason reason) {
            Logging.d(TAG, "onRoomLeft(): " + reason);
            // Set directly rather than through setRoomState, so the app gets no IDLE report;
            // destroy can then skip a second leave.
            mRoomState = QNRoomState.IDLE;
            mWorkHandler.post(() -> {
                mPubTransport = null;
                mSubTransport = null;
                mLocalTracks.clear();
                mSubscribed.clear();
            });
        }

        @Override
        public void onError(RtcError error) {
            notifyApp(listener -> listener.onError(error.getCode(), error.getMessage()));
        }

        @Override
        public void onKickedOut(String userId) {
            notifyApp(listener -> listener.onKickedOut(userId));
        }

        @Override
        public void onRemoteUserJoined(RemotePeer player) {
            notifyApp(listener -> listener.onRemoteUserJoined(player.getUserId(), player.getUserData()));
        }

        @Override
        public void onRemoteUserLeft(RemotePeer player) {
            notifyApp(listener -> listener.onRemoteUserLeft(player.getUserId()));
        }

        @Override
        public void onRemoteTracksPublished(String userId, List<StatsListener> tracks) {
            // The app hears about the tracks before they are subscribed. The subscribe transport
            // is created lazily, and if creation fails these tracks are not consumed.
            notifyApp(listener -> listener.onRemotePublished(userId, infos(tracks)));
            mWorkHandler.post(() -> {
                if (mSubTransport == null) {
                    mSubTransport = mRoom.createSubscribeTransport();
                    if (mSubTransport == null) {
                        return;
                    }
                    mSubTransport.enableDefaultStats();
                }
                mSubTransport.addConsumers(tracks);
            });
        }

        @Override
        public void onRemoteTracksUnpublished(String userId, List<StatsListener> tracks) {
            mWorkHandler.post(() -> {
                for (StatsListener track : tracks) {
                    // Removal runs on the work thread, possibly after the app has already been
                    // told.
                    mSubscribed.remove(track.getTrackId());
                }
            });
            notifyApp(listener -> listener.onRemoteUnpublished(userId, infos(tracks)));
        }

        @Override
        public void onRemoteTracksMuted(String userId, List<StatsListener> tracks) {
            notifyApp(listener -> listener.onRemoteUserMuted(userId, infos(tracks)));
        }

        @Override
        public void onSubscribed(String userId, List<StatsListener> tracks) {
            mWorkHandler.post(() -> {
                for (StatsListener track : tracks) {
                    mSubscribed.put(track.getTrackId(), track);
                    // Each track receives the current remote-audio mute before the app learns that
                    // it is subscribed.
                    applyRemoteAudioMute(track);
                }
                notifyApp(listener -> listener.onSubscribed(userId, infos(tracks)));
            });
        }

        @Override
        public void onLocalTracksPublished(List<Producer> tracks) {
            mWorkHandler.post(() -> {
                List<QNTrackInfo> published = new ArrayList<>();
                for (Map.Entry<QNTrackInfo, Producer> entry : mLocalTracks.entrySet()) {
                    // Maps producers back to the app's own QNTrackInfo objects and writes their
                    // track and user ids into them. Producers that are no longer in mLocalTracks,
                    // for example after a leave, are skipped.
                    if (tracks.contains(entry.getValue())) {
                        entry.getKey().mTrackId = entry.getValue().getTrackId();
                        entry.getKey().mUserId = entry.getValue().getUserId();
                        published.add(entry.getKey());
                    }
                }
                notifyApp(listener -> listener.onLocalPublished(published));
            });
        }

        @Override
        public void onStatisticsReport(QNStatisticsReport report) {
            // Statistics pass straight through to the app without being stored.
            notifyApp(listener -> listener.onStatisticsUpdated(report));
        }
    }
}
