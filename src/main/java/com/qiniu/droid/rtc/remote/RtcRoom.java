/*
 * Runs one multi-party real-time session: joining, authenticating over a signaling channel, and
 * keeping a live picture of remote users and of the tracks published in the room. Signal events
 * and auth replies arrive on the signal client's threads and are re-posted to a private looper
 * thread, so the player, transport and track maps are mostly changed there, one task at a time. A
 * join runs in this order: joinRoom starts connect, which checks the token and the server, then
 * connects signaling. auth builds a local SDP through RoomAuthenticator, and sendAuth sends it.
 * The reply reaches onSignalError as an AUTH result, and handleAuthSuccess stores rtpCaps, which
 * both transport factories need, then reconciles players and tracks with the server. Transports
 * report back through one RoomEventRelay, which forwards to RoomListener and prunes the local
 * track map.
 */
package com.qiniu.droid.rtc.remote;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.core.LeaveReason;
import com.qiniu.droid.rtc.core.RoomAuthenticator;
import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.local.LocalTrack;
import com.qiniu.droid.rtc.stats.RoomStatistics;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalErrorListener;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalMethod;
import com.qiniu.droid.rtc.util.IdUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.peer.BasePeerConnection;
import com.qiniu.droid.rtc.peer.ConnectionListener;
import com.qiniu.droid.rtc.peer.PeerSession;
import com.qiniu.droid.rtc.peer.PubTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * RTCRoom
 *
 * <p>Room represents a group session. Users can execute join/leave operations on a room object.
 *
 */
public class RtcRoom extends BaseRoom implements SignalListener, SignalErrorListener {
    private static final String TAG = "RTCRoom";
    /**
     * Sent as the sdkversion field of every auth request built by sendAuth.
     */
    private static final String SDK_VERSION = "2.1.0";

    /**
     * Looper of the room's own HandlerThread. Signal events, auth replies and join steps are
     * posted here so they run one after another. After destroy quits this looper, posted work no
     * longer runs.
     */
    final Handler handler;
    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * The same channel is handed to every publish and subscribe transport created here, so all
     * requests share one connection.
     */
    private final SignalClient signalingChannel;
    private final RoomAuthenticator authenticator;
    /**
     * One relay instance is given to every transport, so all of their callbacks end up in
     * roomListener and in the tracks map.
     */
    private final RoomEventRelay eventRelay;
    /**
     * May be null; every notification checks it before calling.
     */
    final RoomListener roomListener;

    /**
     * the room token the join was asked with
     */
    private String roomToken;
    /**
     * user's custom data
     */
    private String userData;

    /**
     * time when room authentication begins
     */
    private long authTime;
    /**
     * rtp capabilities for transports
     */
    private String rtpCaps;

    /**
     * reconnection token, returned by the server.
     */
    private int reconnectToken = 0;

    /**
     * Remote users keyed by user id. The local user is never inserted, because handlePlayerIn and
     * parsePlayers both skip the local id.
     */
    private Map<String, RemotePeer> players = new HashMap<>();
    /**
     * Set only when an auth reply carries a players array. Later join and leave events do not
     * update it.
     */
    private boolean playersEmpty = false;
    /**
     * Publish and subscribe transports keyed by session id. Code that needs one kind tells them
     * apart with instanceof.
     */
    private Map<String, BasePeerConnection> transports = new HashMap<>();
    /**
     * Local producers keyed by getLocalId. Entries are added by addLocalTrack and removed by the
     * relay's producer callbacks or by leaveRoom.
     */
    private Map<String, Producer> tracks = new ConcurrentHashMap<>();

    /**
     * When positive, joinRoom delays notifyJoining by half this value and connect by the whole of
     * it; for example 2000 gives 1000 ms and 2000 ms.
     */
    long mockJoinDelay = 0;

    public RtcRoom(Context context, @Nullable RoomListener roomListener,
                   @NonNull PeerConnectionFactory factory, @NonNull SignalClient signalClient) {
        super(context);

        this.roomListener = roomListener;
        this.peerConnectionFactory = factory;
        this.signalingChannel = signalClient;

        // The observer is an inner class, so the SDP it receives is posted onto this room's
        // handler before sendAuth runs.
        SessionDescriptionObserver sessionListener = new SessionDescriptionObserver();
        this.authenticator = new RoomAuthenticator(sessionListener, peerConnectionFactory);
        this.eventRelay = new RoomEventRelay();

        // Each room owns one thread. destroy is what quits it.
        HandlerThread workingThread = new HandlerThread("RTCRoom");
        workingThread.start();
        this.handler = new Handler(workingThread.getLooper());

        Set<SignalMethod> signals = new HashSet<>(getSignalEvents());
        // Registering comes last because onSignalEvent posts to handler, which must already exist
        // when the first event arrives.
        this.signalingChannel.register(signals, this);
    }

    private List<SignalMethod> getSignalEvents() {
        // The switch in onSignalEvent has a case for each of these six methods.
        return Arrays.asList(
                SignalMethod.DISCONNECT,
                SignalMethod.ON_PLAYER_IN,
                SignalMethod.ON_PLAYER_OUT,
                SignalMethod.ON_ADD_TRACKS,
                SignalMethod.ON_REMOVE_TRACKS,
                SignalMethod.MUTE_TRACKS);
    }

    /**
     * signaling channel信令事件
     */
    @Override
    public void onSignalEvent(@NonNull final SignalMethod method, final JSONObject json) {
        // Re-posting keeps event handling in arrival order on the room thread, whatever thread the
        // signal client calls from.
        this.handler.post(() -> {
            switch (method) {
                case DISCONNECT:
                    handleDisconnected(json);
                    break;
                case ON_PLAYER_IN:
                    handlePlayerIn(json);
                    break;
                case ON_PLAYER_OUT:
                    handlePlayerOut(json);
                    break;
                case ON_ADD_TRACKS:
                    // A missing tracks array gives null here, which parseTrackInfos turns into an
                    // empty list, so the handler returns early.
                    handleAddTracks(json.optJSONArray("tracks"));
                    break;
                case ON_REMOVE_TRACKS:
                    handleRemoveTracks(json.optJSONArray("tracks"));
                    break;
                case MUTE_TRACKS:
                    handleMuteTracks(json.optJSONArray("tracks"));
                    break;
                default:
                    break;
            }
        });

    }

    /**
     * Order matters: the authenticator is destroyed and the listener unregistered before the
     * looper quits, so no new events are posted to a dead thread. Pending posted tasks are
     * discarded by Looper.quit. Players, transports and tracks are not closed here; leaveRoom does
     * that.
     */
    public void destroy() {
        Logging.d(TAG, "destroy()");
        authenticator.destroy();
        signalingChannel.unregister(this);
        handler.getLooper().quit();
    }

    /**
     * 通过id查找轨道
     */
    public Producer getTrackById(String trackId) {
        // An empty or null id returns null. The search matches getTrackId, not the map key
        // getLocalId, so it scans every producer.
        if (TextUtils.isEmpty(trackId)) {
            return null;
        }

        Producer sendTrack = null;
        for (Producer track : tracks.values()) {
            if (trackId.equals(track.getTrackId())) {
                sendTrack = track;
                break;
            }
        }
        return sendTrack;
    }

    /**
     * Returns the first producer whose kind and master flag both match, or null if none does. The
     * iteration order of the concurrent map is not defined, so with several matches any one of
     * them may come back.
     */
    public Producer findTrack(QNTrackKind trackKind, boolean master) {
        for (Producer track : tracks.values()) {
            if (track.getTrackKind().equals(trackKind) && track.isMaster() == master) {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id and for the local user, who is never in the map.
     */
    public RemotePeer getPlayer(String userId) {
        return players.get(userId);
    }

    /**
     * 查找远端轨道
     */
    public StatsListener findPlayerTrack(String trackId) {
        // Each remote peer is asked in turn, and the first non-null consumer wins. The result is
        // null when no peer holds the track id.
        StatsListener playerTrack = null;
        for (RemotePeer player : players.values()) {
            playerTrack = player.getConsumer(trackId);
            if (playerTrack != null) {
                break;
            }
        }
        return playerTrack;
    }


    /**
     * Gets a list of all users in the room
     */
    public List<QNRTCUser> getUsers() {
        //first add local user
        List<QNRTCUser> users = new ArrayList<>();
        // The local user always comes first, so the list is never empty. Remote users follow in
        // HashMap order.
        users.add(new QNRTCUser(userId, userData));

        for (RemotePeer player : players.values()) {
            users.add(player.toQNRTCUser());
        }
        return users;
    }

    public boolean isPlayersEmpty() {
        return playersEmpty;
    }

    public void joinRoom(String roomToken, String userData) {
        Logging.d(TAG, "joinRoom()");
        // State and the room token are set on the caller's thread before the work is posted, so
        // connect reads the new values.
        resetState();
        this.roomToken = roomToken;
        this.userData = userData;

        // Posted work runs after any earlier signal events already queued on the room thread.
        handler.post(() -> {
            // 加入房间上报
            RoomStatistics.getInstance().reportJoinRoom(roomToken);
            if (mockJoinDelay > 0) {
                Logging.w(TAG, "delay join. expect happened in MockTest, if not, please check!!!");
                // The two delays are separate posts on the same thread, so onRoomConnecting still
                // fires before connect runs.
                handler.postDelayed(this::notifyJoining, mockJoinDelay / 2);
                handler.postDelayed(this::connect, mockJoinDelay);
            } else {
                notifyJoining();
                connect();
            }
        });

    }

    /**
     * Also reused by handleAuthError, which posts it one second later after closing signaling.
     */
    private void notifyJoining() {
        if (roomListener != null) {
            roomListener.onRoomConnecting();
        }
    }

    /**
     * Runs on the room thread. An invalid room token or an unreachable server is reported as an
     * error, and signaling is then never connected.
     */
    @WorkerThread
    final void connect() {
        // A code of 0 means the token passed; any other code stops the join here and is reported
        // once.
        RtcError error = validateRoomToken(roomToken);
        if (error.getCode() != 0) {
            notifyError(error);
            return;
        }
        RoomStatistics.getInstance().reportConnectStart(userId, currentRoomName, appId);
        // The two timestamps bracket the blocking reachability check, and both are reported with
        // its result code and message.
        long executeTime = System.currentTimeMillis();
        error = checkServerReachable(roomToken);
        long connectTime = System.currentTimeMillis();
        RoomStatistics.getInstance().reportConnectResult(executeTime, connectTime, error.getCode(), error.getMessage(), roomToken, token);
        if (error.getCode() != 0) {
            notifyError(error);
            return;
        }
        RoomStatistics.getInstance().reportConnected(traceId);

        Logging.d(TAG, "connect to vnd, room name : " + currentRoomName + ", userId : " + userId);
        // Connects with the token field rather than roomToken.
        signalingChannel.connect(token);
    }


    // ================================================================
    // joining flow
    public void auth() {
        // Only creates the local SDP. onSdpCreated then posts sendAuth, and the server's answer
        // comes back through onSignalError.
        Logging.d(TAG, "auth()");
        handler.post(authenticator::getLocalSdp);
    }

    /**
     * 创建本地 Media Producer
     */
    public Producer addLocalTrack(@NonNull LocalTrack localTrack) {
        // The same generated id names the media track and becomes the producer's local id, which
        // is its key in the tracks map. This runs on the caller's thread, not on the handler.
        String id = String.valueOf(IdUtils.generateId());

        MediaStreamTrack mediaTrack = localTrack.createMediaTrack(id);
        // On failure nothing is stored and the caller receives null.
        if (mediaTrack == null) {
            Logging.w(TAG, "can't crate media track for " + localTrack.getKind().name());
            return null;
        }
        Producer producer = new Producer(id, mediaTrack, localTrack);
        producer.setUserId(userId);
        tracks.put(producer.getLocalId(), producer);

        return producer;
    }

    public PubTransport createPublishTransport() {
        // rtpCaps is filled only by handleAuthSuccess, so this returns null until an auth reply
        // has been handled.
        if (TextUtils.isEmpty(rtpCaps)) {
            Logging.e(TAG, "createPubTransport error, server rtpCaps empty.");
            return null;
        }

        PubTransport pubTransport = new PubTransport(signalingChannel, eventRelay, rtpCaps, peerConnectionFactory);
        // Registering by session id lets leaveRoom close the transport and lets handleAuthSuccess
        // collect its producers.
        transports.put(pubTransport.getSessionId(), pubTransport);
        return pubTransport;
    }

    public PeerSession createSubscribeTransport() {
        if (TextUtils.isEmpty(rtpCaps)) {
            Logging.e(TAG, "createSubTransport error, server rtpCaps empty.");
            return null;
        }

        // Registered so that notifyTracksUnpublished can drop removed remote tracks from this
        // transport.
        PeerSession subTransport = new PeerSession(signalingChannel, eventRelay, rtpCaps, peerConnectionFactory);
        transports.put(subTransport.getSessionId(), subTransport);

        return subTransport;
    }


    // ================================================================
    // leaving
    public void leaveRoom(LeaveReason reason) {
        // Called from public callers and from the room thread, by handleDisconnected and
        // handleAuthError. The listener hears onRoomLeft before any teardown. Peers are closed
        // with close(), not remoteClose(), and no onRemoteUserLeft is sent for them. Signaling is
        // disconnected last, after every map is emptied.
        Logging.d(TAG, "leaveRoom()");

        if (roomListener != null) {
            roomListener.onRoomLeft(reason);
        }

        for (RemotePeer player : players.values()) {
            player.close();
        }
        players.clear();

        for (BasePeerConnection transport : transports.values()) {
            transport.close();
        }
        transports.clear();

        for (Producer track : tracks.values()) {
            track.release();
        }
        tracks.clear();

        signalingChannel.disconnect();
    }

    @Override
    protected void resetState() {
        // reconnectToken goes back to 0 so the next sendAuth omits reconntoken.
        super.resetState();
        authTime = 0;
        reconnectToken = 0;
    }


    // ================================================================
    // signal events
    private void notifyError(@NonNull RtcError error) {
        if (roomListener != null) {
            roomListener.onError(error);
        }
    }

    /**
     * A code of 0 only logs. Any other code first calls leaveRoom(REMOTE), so onRoomLeft always
     * precedes the follow-up callback.
     */
    private void handleDisconnected(JSONObject json) {
        Logging.d(TAG, "handleDisconnected()");
        int code = json.optInt("code");
        String errMessage = json.optString("error");
        if (code == 0) {
            Logging.d(TAG, "normally leave room");
            return;
        }
        leaveRoom(LeaveReason.REMOTE);
        String kickedId = json.optString("kickedid");
        // 10006 goes to onKickedOut with the kickedid field. 10005 and every other non-zero code
        // both go to onError with the server's code and message, and differ only in the log line.
        if (code == 10006) {
            Logging.d(TAG, "kicked out by server");
            if (roomListener != null) {
                roomListener.onKickedOut(kickedId);
            }
        } else if (code == 10005) {
            Logging.d(TAG, "room closed by server");
            if (roomListener != null) {
                roomListener.onError(new RtcError(code, errMessage));
            }
        } else {
            Logging.w(TAG, "unknown disconnect error code ");
            if (roomListener != null) {
                roomListener.onError(new RtcError(code, errMessage));
            }
        }
    }

    /**
     * 处理远端用户「加入」房间信令事件
     */
    private void handlePlayerIn(JSONObject json) {
        Logging.d(TAG, "handlePlayerIn()");
        // Null input, a missing playerid and the local user's own id are all ignored.
        if (json == null) return;
        String userId = json.optString("playerid");
        String userData = json.optString("playerdata");
        if (TextUtils.isEmpty(userId)) {
            Logging.w(TAG, "skip, can't find use id, please check!!!");
            return;
        }
        if (userId.equals(this.userId)) {
            //if userId is ourselves,donnot add ourselves
            return;
        }
        RemotePeer player;
        // A repeated join keeps the existing peer object and only updates its user data.
        // onRemoteUserJoined fires in both cases.
        if (players.containsKey(userId)) {
            player = players.get(userId);
            player.setUserData(userData);
        } else {
            player = new RemotePeer(userId, userData);
        }
        players.put(userId, player);
        if (roomListener != null) {
            roomListener.onRemoteUserJoined(player);
        }
    }

    /**
     * 处理远端用户「离开」房间信令事件
     */
    private void handlePlayerOut(JSONObject json) {
        Logging.d(TAG, "handlePlayerOut()");
        if (json == null) return;
        String userId = json.optString("playerid");
        if (TextUtils.isEmpty(userId)) {
            Logging.w(TAG, "skip, can't find use id, please check!!!");
            return;
        }
        // Removing first means an unknown id returns quietly. The second remove inside
        // removePlayer then finds nothing, which is harmless.
        RemotePeer player = players.remove(userId);
        if (player == null) {
            return;
        }
        removePlayer(player);
    }

    private void removePlayer(RemotePeer player) {
        // Tracks are unpublished before the peer is closed. That way subscribe transports drop them
        // and onRemoteTracksUnpublished arrives before onRemoteUserLeft.
        List<StatsListener> consumers = player.getTracks();
        if (!consumers.isEmpty()) {
            removeTracksFromPlayer(player, consumers);
        }

        // The map removal here is needed for handleAuthSuccess, which calls this for peers still
        // in the map.
        player.remoteClose();
        players.remove(player.getUserId());

        if (roomListener != null) {
            roomListener.onRemoteUserLeft(player);
        }
    }

    private void handleAddTracks(JSONArray tracks) {
        Logging.d(TAG, "handleAddTracks()");
        // The full parsed list is offered to every peer, and each peer's addTracks decides what it
        // keeps.
        List<StatsListener> trackProfiles = parseTrackInfos(tracks);
        if (trackProfiles.isEmpty()) {
            return;
        }
        for (RemotePeer player : players.values()) {
            addTracksToPlayer(player, trackProfiles);
        }
    }

    private void addTracksToPlayer(RemotePeer player, List<StatsListener> trackProfiles) {
        List<StatsListener> addedTracks = new ArrayList<>();
        List<StatsListener> ignoredTracks = new ArrayList<>();
        // The peer splits the profiles into addedTracks, which are reported as published, and
        // ignoredTracks, which are reported as unpublished.
        player.addTracks(trackProfiles, addedTracks, ignoredTracks);

        if (!ignoredTracks.isEmpty()) {
            notifyTracksUnpublished(player.getUserId(), ignoredTracks);
        }

        if (!addedTracks.isEmpty()) {
            if (roomListener != null) {
                roomListener.onRemoteTracksPublished(player.getUserId(), new ArrayList<>(addedTracks));
            }
        }
    }

    private void handleRemoveTracks(JSONArray tracks) {
        Logging.d(TAG, "handleRemoveTrack()");
        // As with adding, every peer receives the whole list, and the per-peer result decides what
        // gets reported.
        List<StatsListener> trackProfiles = parseTrackInfos(tracks);
        if (trackProfiles.isEmpty()) {
            return;
        }
        for (RemotePeer player : players.values()) {
            removeTracksFromPlayer(player, trackProfiles);
        }
    }

    private void removeTracksFromPlayer(RemotePeer player, List<StatsListener> trackProfiles) {
        // The returned list may be empty, and notifyTracksUnpublished then does nothing.
        List<StatsListener> unpublishedTracks = player.removeTracks(trackProfiles);
        notifyTracksUnpublished(player.getUserId(), unpublishedTracks);
    }

    private void notifyTracksUnpublished(String userId, List<StatsListener> tracks) {
        if (tracks.isEmpty()) {
            return;
        }
        // Only subscribe transports hold remote consumers, so publish transports are skipped.
        for (BasePeerConnection transport : transports.values()) {
            if (transport instanceof PeerSession) {
                ((PeerSession) transport).remoteRemoveConsumers(tracks);
            }
        }

        if (roomListener != null) {
            // The listener receives a copy, so it can keep or change the list without affecting
            // the caller.
            roomListener.onRemoteTracksUnpublished(userId, new ArrayList<>(tracks));
        }
    }

    private void handleMuteTracks(JSONArray tracks) {
        Logging.d(TAG, "handleMuteTrack()");
        List<StatsListener> trackStatus = parseTrackInfos(tracks);
        if (trackStatus.isEmpty()) {
            return;
        }

        for (RemotePeer player : players.values()) {
            // updateMuteState returns only the tracks of this peer whose state it changed. A peer
            // with none is skipped, so one callback fires per affected peer.
            List<StatsListener> mutedTracks = player.updateMuteState(trackStatus);
            if (!mutedTracks.isEmpty()) {
                if (roomListener != null) {
                    // 远端轨道mute状态改变通知
                    roomListener.onRemoteTracksMuted(player.getUserId(), new ArrayList<>(mutedTracks));
                }
            }
        }
    }


    class SessionDescriptionObserver implements RoomAuthenticator.AuthListener {

        @Override
        public void onSdpCreated(@NonNull final SessionDescription sdp) {
            // Posting moves sendAuth onto the room thread, away from the authenticator's callback
            // thread.
            handler.post(() -> sendAuth(sdp.description));
        }

        @Override
        public void onSdpError(@NonNull RtcError error) {
            // Unlike onSdpCreated, this is not posted, so onError runs on the authenticator's
            // thread.
            notifyError(error);
        }
    }

    private void sendAuth(@NonNull String sdp) {
        authTime = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        // A non-empty joinToken is used once and then cleared, so any later auth falls back to
        // token.
        if (!TextUtils.isEmpty(joinToken)) {
            JsonUtils.put(json, "token", joinToken);
            joinToken = null;
        } else {
            JsonUtils.put(json, "token", token);
        }
        // reconntoken is sent only when positive. It stays 0 after resetState and until an auth
        // reply supplies one.
        if (reconnectToken > 0) {
            JsonUtils.put(json, "reconntoken", reconnectToken);
        }
        JsonUtils.put(json, "playerdata", userData);
        // The agent is the platform, "_sdk_" and the Android API level; for example, API 28 ends
        // in "_sdk_28".
        JsonUtils.put(json, "agent", IdUtils.getPlatform() + "_sdk_" + Build.VERSION.SDK_INT);
        JsonUtils.put(json, "sdkversion", SDK_VERSION);
        JsonUtils.put(json, "capsdp", sdp);
        // Passing this as the error listener is why the reply arrives in onSignalError with method
        // AUTH.
        signalingChannel.sendRequest(SignalMethod.AUTH, json, RtcRoom.this, 3000);
    }

    private void handleAuthSuccess(JSONObject json) {
        Logging.d(TAG, "auth success! ");
        RoomStatistics.getInstance().reportAuthResult(0, "", authTime, token);

        // Absent fields give 0 and an empty rtpCaps. An empty rtpCaps makes both transport
        // factories return null.
        reconnectToken = json.optInt("reconntoken", 0);
        rtpCaps = json.optString("rtpcaps");

        // This reconciles the map with the server list; matching by difference relies on
        // RemotePeer equality. Example: local {A, B} and reply [B, C] means A goes through
        // removePlayer (tracks unpublished, then onRemoteUserLeft). B keeps its object with new
        // user data, C is inserted, and onRemoteUserJoined fires for both B and C.
        if (json.has("players")) {
            List<RemotePeer> newPlayers = parsePlayers(json.optJSONArray("players"), userId);
            List<RemotePeer> offlinePlayers = difference(new ArrayList<>(players.values()), newPlayers);
            if (!offlinePlayers.isEmpty()) {
                for (RemotePeer player : offlinePlayers) {
                    removePlayer(player);
                }

                Logging.d(TAG, "remote players out while offline: " + offlinePlayers.toString());
            }

            for (RemotePeer player : newPlayers) {
                final String pId = player.getUserId();
                if (players.containsKey(pId)) {
                    players.get(pId).setUserData(player.getUserData());
                } else {
                    players.put(pId, player);
                }

                if (roomListener != null) {
                    roomListener.onRemoteUserJoined(players.get(pId));
                }
            }
            playersEmpty = players.isEmpty();
        }

        JSONArray jTracks = json.optJSONArray("tracks");
        if (jTracks != null && jTracks.length() != 0) {
            // parseRemoteTracks keeps only entries whose playerid is the local user, that is, the
            // server's view of this client's own publications.
            List<RemoteTrack> trackProfiles = parseRemoteTracks(userId, jTracks);
            if (!trackProfiles.isEmpty()) {
                List<Producer> trackSenders = new ArrayList<>();
                for (BasePeerConnection transport : transports.values()) {
                    if (transport instanceof PubTransport) {
                        trackSenders.addAll(((PubTransport) transport).getProducers());
                    }
                }

                if (!trackSenders.isEmpty()) {
                    List<Producer> updateTracks = new ArrayList<>();
                    // When the server's mute flag differs from the producer's, the local state
                    // wins. Example: the server says muted, the producer is not, so MUTE_TRACKS is
                    // sent with muted false for that track id.
                    for (Producer sendTrack : trackSenders) {
                        RemoteTrack profile = RemoteTrack.findTrack(trackProfiles, sendTrack);
                        boolean muteProfile = profile.isMuted();
                        boolean muteStatus = sendTrack.isMuted();
                        if (muteProfile != muteStatus) {
                            updateTracks.add(sendTrack);
                        }
                    }

                    if (!updateTracks.isEmpty()) {
                        Logging.w(TAG, "mute-tracks that local track state don't match. " + updateTracks.toString());

                        JSONObject jmute = new JSONObject();
                        JSONArray jmuteTracks = new JSONArray();
                        for (Producer sendTrack : updateTracks) {
                            JSONObject jTrack = new JSONObject();
                            JsonUtils.put(jTrack, "trackid", sendTrack.getTrackId());
                            JsonUtils.put(jTrack, "muted", sendTrack.isMuted());
                            jmuteTracks.put(jTrack);
                        }
                        JsonUtils.put(jmute, "tracks", jmuteTracks);
                        signalingChannel.send(SignalMethod.MUTE_TRACKS, jmute);
                    }
                }

                // Tracks the server lists for this user that no publish transport holds are
                // unpublished by track id. Matching is done with equals across the RemoteTrack and
                // Producer types.
                List<RemoteTrack> ignoreTracks = difference(trackProfiles, new ArrayList<>(trackSenders));
                if (!ignoreTracks.isEmpty()) {
                    Logging.w(TAG, "unpub-tracks that local pub transport don't contains. " + trackProfiles.toString());

                    JSONObject junpub = new JSONObject();
                    JSONArray junpubTracks = new JSONArray();
                    for (RemoteTrack ignoreTrack : ignoreTracks) {
                        JSONObject jTrack = new JSONObject();
                        JsonUtils.put(jTrack, "trackid", ignoreTrack.getTrackId());
                        junpubTracks.put(jTrack);
                    }
                    JsonUtils.put(junpub, "tracks", junpubTracks);
                    signalingChannel.send(SignalMethod.UNPUB_TRACKS, junpub);
                }
            }
        }

        // notify joined firstly, then notify player/track events if necessary.
        if (roomListener != null) {
            roomListener.onRoomJoined();
        }

        // Remote tracks are reconciled only after onRoomJoined. For each peer, tracks it holds but
        // the server no longer lists are unpublished first. Then the fresh list, which
        // parseTrackInfos does not filter by user, is offered through addTracksToPlayer.
        if (jTracks != null && jTracks.length() != 0) {
            List<StatsListener> newTracks = parseTrackInfos(jTracks);
            for (RemotePeer player : players.values()) {
                List<StatsListener> offlineTracks = difference(new ArrayList<>(player.getTracks()), newTracks);
                if (!offlineTracks.isEmpty()) {
                    removeTracksFromPlayer(player, offlineTracks);
                    Logging.d(TAG, "tracks unPub while offline: " + offlineTracks.toString());
                }

                addTracksToPlayer(player, newTracks);
            }
        }

    }

    private void handleAuthError(@NonNull RtcError error) {
        Logging.e(TAG, "handleAuthError() " + error.toString());
        int errorCode = error.getCode();
        RoomStatistics.getInstance().reportAuthResult(errorCode, error.getMessage(), authTime, token);
        // 20102 tears the room down and is reported as 20111 with the original message.
        if (errorCode == 20102) {
            leaveRoom(LeaveReason.LOCAL);

            error = new RtcError(20111, error.getMessage());
            notifyError(error);
            return;
        }

        // For 10012 and 10052, signaling is closed with false, no error is reported, and
        // onRoomConnecting fires one second later on the room thread.
        if (errorCode == 10012 || errorCode == 10052) {
            signalingChannel.close(false);
            handler.postDelayed(() -> {
                if (roomListener != null) {
                    roomListener.onRoomConnecting();
                }
            }, 1000);
            return;
        }

        // These codes leave the room before the error is reported. Any code not handled above is
        // reported without leaving.
        if (errorCode == 10001 ||
                errorCode == 10002 ||
                errorCode == 10004 ||
                errorCode == 10011 ||
                errorCode == 10022 ||
                errorCode == 10053 ||
                errorCode == 10054) {
            leaveRoom(LeaveReason.LOCAL);
        }
        notifyError(error);
    }

    @Override
    public void onSignalError(@NonNull final SignalMethod method, @NonNull final RtcError error, @NonNull final JSONObject json) {
        // The code is read before posting. Success and failure both pass through this callback,
        // with code 0 meaning success.
        final int errorCode = error.getCode();
        handler.post(() -> {
            // Only auth replies are handled here; errors of other requests are dropped.
            if (method != SignalMethod.AUTH) {
                return;
            }
            if (errorCode == 0) {
                handleAuthSuccess(json);
            } else {
                handleAuthError(error);
            }
        });
    }

    private static @NonNull
    List<RemoteTrack> parseRemoteTracks(String localId, JSONArray tracks) {
        List<RemoteTrack> trackProfiles = new ArrayList<>();
        if (tracks == null) {
            return trackProfiles;
        }
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject json = tracks.optJSONObject(i);
            if (json == null) {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }
            String trackId = json.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }
            String userId = json.optString("playerid");
            if (TextUtils.isEmpty(userId) || !userId.equals(localId)) {
                continue;
            }
            RemoteTrack track = new RemoteTrack();
            track.setTrackId(trackId);
            track.setUserId(userId);
            track.setTag(json.optString("tag"));
            track.setMaster(json.optBoolean("master"));
            String kind = json.optString("kind");
            if (kind.equalsIgnoreCase(QNTrackKind.AUDIO.name())) {
                track.setTrackKind(QNTrackKind.AUDIO);
            } else if (kind.equalsIgnoreCase(QNTrackKind.VIDEO.name())) {
                track.setTrackKind(QNTrackKind.VIDEO);
            }
            if (json.has("muted")) {
                track.setMuted(json.optBoolean("muted"));
            }
            trackProfiles.add(track);
        }
        return trackProfiles;
    }

    private static @NonNull
    List<StatsListener> parseTrackInfos(JSONArray tracks) {
        List<StatsListener> trackProfiles = new ArrayList<>();
        if (tracks == null) {
            return trackProfiles;
        }
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject json = tracks.optJSONObject(i);
            if (json == null) {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }
            String trackId = json.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }
            StatsListener track = new StatsListener();
            track.setTrackId(trackId);
            track.setUserId(json.optString("playerid"));
            track.setTag(json.optString("tag"));
            track.setMaster(json.optBoolean("master"));
            String kind = json.optString("kind");
            if (kind.equalsIgnoreCase(QNTrackKind.AUDIO.name())) {
                track.setTrackKind(QNTrackKind.AUDIO);
            } else if (kind.equalsIgnoreCase(QNTrackKind.VIDEO.name())) {
                track.setTrackKind(QNTrackKind.VIDEO);
            }
            if (json.has("muted")) {
                track.setMuted(json.optBoolean("muted"));
            }
            if (json.has("versionid")) {
                track.setVersionId(json.optString("versionid"));
            }
            trackProfiles.add(track);
        }
        return trackProfiles;
    }

    /**
     * Skips null entries and the local user, so the local id never enters the player map through
     * an auth reply.
     */
    private static List<RemotePeer> parsePlayers(JSONArray jArray, String userId) {
        List<RemotePeer> players = new ArrayList<>();
        if (jArray == null) {
            return players;
        }
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject json = jArray.optJSONObject(i);
            RemotePeer player = parsePlayer(json);
            if (player == null) {
                continue;
            }
            if (player.getUserId().equals(userId)) {
                continue;
            }
            players.add(player);
        }
        return players;
    }

    private static RemotePeer parsePlayer(JSONObject json) {
        if (json == null) {
            Logging.w(TAG, "skip, empty player info");
            return null;
        }
        // Absent fields come back from optString as empty strings and are not rejected here.
        String userId = json.optString("playerid");
        String userData = json.optString("playerdata");
        return new RemotePeer(userId, userData);
    }


    // region 房间内部事件监听器
    private class RoomEventRelay implements ConnectionListener {

        @Override
        public void onPlayerLeft(String userId) {
            // Only forwards; the players map is not changed by this callback.
            if (roomListener != null) {
                roomListener.onPlayerLeft(userId);
            }
        }

        @Override
        public void onProducersAdded(List<Producer> tracks) {
            if (roomListener != null) {
                // 已推远端流回调
                roomListener.onLocalTracksPublished(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onProducersRemoved(List<Producer> unpubTracks) {
            // Producers are dropped from the map without release here, unlike onTracksRemoved,
            // which releases each one first.
            for (Producer sendTrack : unpubTracks) {
                tracks.remove(sendTrack.getLocalId());
            }
            if (roomListener != null) {
                roomListener.onLocalTracksUnpublished(new ArrayList<>(unpubTracks));
            }
        }

        @Override
        public void onProducersMuted(List<Producer> mutedTracks) {
            if (roomListener != null) {
                roomListener.onLocalTracksMuted(new ArrayList<>(mutedTracks));
            }
        }

        @Override
        public void onTracksRemoved(List<Producer> trackSenders) {
            // Each producer is released before its map entry is removed, so a released producer
            // cannot be found again by id.
            for (Producer trackSender : trackSenders) {
                trackSender.release();
                tracks.remove(trackSender.getLocalId());
            }
        }

        @Override
        public void onTrackInfosIgnored(List<StatsListener> ignoredTracks) {

        }

        @Override
        public void onRemoteTracksMuted(List<StatsListener> mutedTracks) {
            // With no listener there is nothing to report, so the per-peer filtering is skipped.
            if (roomListener == null) {
                return;
            }

            for (RemotePeer player : players.values()) {
                // filterTracks selects the entries belonging to this peer. The listener is called
                // once per peer that has any.
                List<StatsListener> tracks = player.filterTracks(mutedTracks);
                if (tracks.isEmpty()) {
                    continue;
                }

                roomListener.onRemoteTracksStateChanged(player.getUserId(), new ArrayList<>(tracks));
            }
        }

        @Override
        public void onStatisticsReport(QNStatisticsReport report) {
            if (roomListener != null) {
                roomListener.onStatisticsReport(report);
            }
        }

        @Override
        public void onTrackAdded(String userId, MediaStreamTrack track) {
            if (roomListener != null) {
                roomListener.onTrackAdded(userId, track);
            }
        }

        @Override
        public void onError(@NonNull RtcError error) {
            notifyError(error);
        }

        @Override
        public void onSubPcReady(String sessionId) {
            Logging.d(TAG, "sub-pc ready: " + sessionId);
        }

        @Override
        public void onPubConnected(String sessionId) {
            Logging.d(TAG, "pub-pc connected: " + sessionId);
        }

        /**
         * 订阅成功的远端轨道，按用户分组回调
         */
        @Override
        public void onConsumersAdded(List<StatsListener> consumers) {
            if (roomListener == null) {
                return;
            }
            // Consumers are grouped by user id, so onSubscribed fires once per user, in HashMap
            // order, with that user's consumers in their original order.
            Map<String, List<StatsListener>> byUser = new HashMap<>();
            for (StatsListener consumer : consumers) {
                if (!byUser.containsKey(consumer.getUserId())) {
                    byUser.put(consumer.getUserId(), new ArrayList<>());
                }
                byUser.get(consumer.getUserId()).add(consumer);
            }
            for (Map.Entry<String, List<StatsListener>> entry : byUser.entrySet()) {
                roomListener.onSubscribed(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void onConsumersRemoved(List<StatsListener> consumers) {
            // Log only; the unpublish callbacks come from handleRemoveTracks and removePlayer
            // instead.
            Logging.d(TAG, "unsubscribed: " + consumers.toString());
        }

        @Override
        public void onProducersAddFailed(List<Producer> producers) {
            // Log only; a failed publish does not remove the producers from the tracks map.
            Logging.w(TAG, "publish failed: " + producers.toString());
        }
    }
    // endregion


    private static <E> List<E> difference(@NonNull List<E> a, @NonNull List<E> b) {
        // Returns the elements of a that b does not contain by equals, keeping a's order and
        // duplicates. Example: a = [1, 2, 3] and b = [2] give [1, 3]. Each element is checked with
        // a linear contains, so the cost is a's size times b's size.
        List<E> diff = new ArrayList<>();
        for (E e : a) {
            if (b.contains(e)) {
                continue;
            }
            diff.add(e);
        }
        return diff;
    }

}
