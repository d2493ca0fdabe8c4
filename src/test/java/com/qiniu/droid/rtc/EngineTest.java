/*
 * Runs several QNRTCEngine instances in one process against SignalServer to check joining,
 * publishing, muting, subscription, peer-connection recovery, kick and close, signalling reconnect
 * and statistics. Each Peer owns one engine and is its event listener, turning callbacks into
 * strings such as joined:u2 in lists that tests poll with waitFor. join signs a room token with
 * RoomTokens, joins, and waits until the peer has reported CONNECTED. Every peer goes into peers
 * so tearDown can destroy each engine, and setUp starts SignalServer before each test.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.remote.StatsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RoomTokens;
import standin.SignalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.example.jpushdemo.TestSupport.waitFor;

/** The engine through QNRTCEngine as ActivityRoom drives it, against the signalling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Every Peer built by peer() lands here, including ones whose join fails, so tearDown destroys
     * all of them.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        SignalServer.start();
    }

    @After
    public void tearDown() {
        for (Peer peer : peers) {
            peer.engine.destroy();
        }
    }

    @Test
    public void joinSeesUsersAlreadyThereThenLeaves() {
        Peer a = join("r1", "u1");
        // With the room empty, the first peer sees exactly CONNECTING then CONNECTED and no joined
        // event.
        assertEquals(Arrays.asList("state:CONNECTING", "state:CONNECTED"), a.events);
        Peer b = join("r1", "u2");
        // Each side learns of the other: b of u1, who was already there, and a of the newcomer u2.
        waitFor(() -> b.has("joined:u1") && a.has("joined:u2"));
        assertEquals(Arrays.asList("u1", "u2"), SignalServer.roomUsers("r1"));

        Peer bad = peer();
        // Keeps the token's first and third colon-separated fields but replaces the middle one
        // with AAAA, so the join must fail with error 10001.
        String[] parts = token("r1", "u3").split(":");
        bad.engine.joinRoom(parts[0] + ":AAAA:" + parts[2]);
        waitFor(() -> bad.has("error:10001"));

        // After a leaves, only u2 remains, and a no longer hears of later joins such as u4.
        a.engine.leaveRoom();
        waitFor(() -> b.has("left:u1"));
        assertEquals(Collections.singletonList("u2"), SignalServer.roomUsers("r1"));
        join("r1", "u4");
        waitFor(() -> b.has("joined:u4"));
        assertFalse(a.has("joined:u4"));
    }

    @Test
    public void publishAndMuteReachTheOtherUser() {
        Peer a = join("r2", "u1");
        Peer b = join("r2", "u2");
        a.publish();
        waitFor(() -> a.has("localPublished") && b.has("published:u1:AUDIO"));
        // The track id SignalServer stored for u1 must equal the local audio track's id.
        assertEquals(SignalServer.userTracks("r2", "u1").get(0).optString("trackid"), a.audio.getTrackId());

        // setMuted only changes the local track info; muteTracks sends it, and b sees
        // muted:u1:true and later muted:u1:false.
        a.audio.setMuted(true);
        a.engine.muteTracks(Collections.singletonList(a.audio));
        waitFor(() -> b.has("muted:u1:true"));
        a.audio.setMuted(false);
        a.engine.muteTracks(Collections.singletonList(a.audio));
        waitFor(() -> b.has("muted:u1:false"));
    }

    @Test
    public void remoteUserTracksAreSubscribedAndFollowed() {
        Peer a = join("r3", "u1");
        Peer b = join("r3", "u2");
        waitFor(() -> a.has("joined:u2"));
        b.publish();
        // a both hears of the publish and ends up subscribed to the track, without the test
        // calling any subscribe method.
        waitFor(() -> a.has("published:u2:AUDIO") && a.has("subscribed:u2:AUDIO"));
        // The subscribed track info is cast to StatsListener to reach its track id and its
        // underlying media track.
        StatsListener track = (StatsListener) a.subscribed.get(0);
        assertEquals(b.audio.getTrackId(), track.getTrackId());
        assertTrue(track.getTrack().enabled());
        // muteRemoteAudio on a disables the received track on a's side.
        a.engine.muteRemoteAudio(true);
        waitFor(() -> !track.getTrack().enabled());

        b.audio.setMuted(true);
        b.engine.muteTracks(Collections.singletonList(b.audio));
        waitFor(() -> a.has("muted:u2:true"));
        b.engine.leaveRoom();
        waitFor(() -> a.has("left:u2"));
        // When b leaves, a must hear unpublished:u2 before left:u2.
        assertTrue(a.events.indexOf("unpublished:u2") < a.events.indexOf("left:u2"));
    }

    @Test
    public void recoversPcAndHearsKickAndClose() {
        Peer a = join("r4", "u1");
        a.publish();
        waitFor(() -> a.has("localPublished"));
        // Notes the publish peer connection's id and reports it disconnected; the engine must come
        // back with a new id and publish its tracks again.
        String pcid = SignalServer.pcId("r4", "u1", true);
        SignalServer.reportPcDisconnected("r4", "u1", true);
        waitFor(() -> SignalServer.pcId("r4", "u1", true) != null);
        assertNotEquals(pcid, SignalServer.pcId("r4", "u1", true));
        waitFor(() -> !SignalServer.userTracks("r4", "u1").isEmpty());
        // A restart notice from the server must be answered with a pub-pc-restart message from the
        // client.
        SignalServer.sendRestartNotice("r4", "u1", true);
        waitFor(() -> SignalServer.received("r4", "u1").contains("pub-pc-restart"));

        Peer b = join("r4", "u2");
        // Kicking u1 by admin reaches a as kicked:admin and b as left:u1; closing the room then
        // gives b error 10005 and leaves the room empty.
        SignalServer.kickPlayer("r4", "u1", "admin");
        waitFor(() -> a.has("kicked:admin") && b.has("left:u1"));
        SignalServer.closeRoom("r4");
        waitFor(() -> b.has("error:10005"));
        assertTrue(SignalServer.roomUsers("r4").isEmpty());
    }

    @Test
    public void signallingOutageLongerThanOneRetryReconnects() throws Exception {
        Peer a = join("r6", "u1");
        Peer b = join("r6", "u2");
        a.publish();
        waitFor(() -> b.has("published:u1:AUDIO"));
        // Gives u1 a server-side track it never published, then cuts u1's signalling for 2500 ms.
        SignalServer.addStaleTrack("r6", "u1", "stale-track");
        SignalServer.outage("r6", "u1", 2500);
        // The engine must report RECONNECTING exactly once before RECONNECTED, u1 must stay in the
        // room, and b must never see u1 leave.
        waitFor(() -> a.has("state:RECONNECTED"));
        assertEquals(1, Collections.frequency(a.events, "state:RECONNECTING"));
        assertEquals(Arrays.asList("u1", "u2"), SignalServer.roomUsers("r6"));
        assertFalse(b.has("left:u1"));
        // 重连后只撤下本地没有发布的轨道，自己的音频轨道留着
        waitFor(() -> SignalServer.userTracks("r6", "u1").size() == 1);
        assertEquals(a.audio.getTrackId(), SignalServer.userTracks("r6", "u1").get(0).optString("trackid"));
    }

    @Test
    public void statisticsReachTheListener() {
        Peer a = join("r5", "u1");
        Peer b = join("r5", "u2");
        b.publish();
        waitFor(() -> a.has("subscribed:u2:AUDIO"));
        // Both sides must report statistics for b's track: a as receiver and b as publisher.
        waitFor(() -> a.report(b.audio.getTrackId()) != null && b.report(b.audio.getTrackId()) != null);
        QNStatisticsReport report = a.report(b.audio.getTrackId());
        assertEquals("u2", report.userId);
        assertEquals(QNTrackKind.AUDIO, report.trackKind);
        assertTrue(report.audioBitrate > 0);

        // 静音后过一个统计周期，发布端该轨道的码率为 0
        b.audio.setMuted(true);
        b.engine.muteTracks(Collections.singletonList(b.audio));
        waitFor(() -> a.has("muted:u2:true"));
        // Counts b's reports so far and waits for two more, so the last one comes after at least
        // one full reporting interval following the mute.
        int seen = b.reports.size();
        waitFor(() -> b.reports.size() >= seen + 2);
        assertEquals(0, b.reports.get(b.reports.size() - 1).audioBitrate);
    }

    private static String token(String room, String user) {
        // Expiry is the current epoch second plus 3600, so each token is valid for one hour from
        // when it is signed.
        return RoomTokens.sign("manxiang", room, user, System.currentTimeMillis() / 1000 + 3600, "user");
    }

    private Peer peer() {
        Peer peer = new Peer();
        peers.add(peer);
        return peer;
    }

    private Peer join(String room, String user) {
        Peer peer = peer();
        peer.engine.joinRoom(token(room, user));
        // Blocks until CONNECTED, so callers can treat the returned peer as already in the room.
        waitFor(() -> peer.has("state:CONNECTED"));
        return peer;
    }

    /**
     * The lists are CopyOnWriteArrayList so tests can iterate them while engine callbacks keep
     * adding to them.
     */
    static class Peer implements QNRTCEngineEventListener {
        final QNRTCEngine engine = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication());
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<QNTrackInfo> subscribed = new CopyOnWriteArrayList<>();
        final List<QNStatisticsReport> reports = new CopyOnWriteArrayList<>();
        /**
         * Set by publish; stays null for a peer that never publishes.
         */
        QNTrackInfo audio;

        Peer() {
            engine.setEventListener(this);
        }

        boolean has(String event) {
            return events.contains(event);
        }

        void publish() {
            // Creates a single master audio track and publishes it on its own.
            audio = engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO).setMaster(true).create();
            engine.publishTracks(Collections.singletonList(audio));
        }

        QNStatisticsReport report(String trackId) {
            // Returns the first report for the given track id, or null if none has arrived yet;
            // reports without a trackId are skipped.
            for (QNStatisticsReport report : reports) {
                if (report.trackId != null && report.trackId.equals(trackId)) {
                    return report;
                }
            }
            return null;
        }

        @Override
        public void onRoomStateChanged(QNRoomState state) {
            events.add("state:" + state);
        }

        @Override
        public void onRemoteUserJoined(String userId, String userData) {
            events.add("joined:" + userId);
        }

        @Override
        public void onRemoteUserLeft(String userId) {
            events.add("left:" + userId);
        }

        @Override
        public void onLocalPublished(List<QNTrackInfo> trackInfoList) {
            events.add("localPublished");
        }

        @Override
        public void onRemotePublished(String userId, List<QNTrackInfo> trackInfoList) {
            // Only the first track's kind is recorded, enough here because each peer publishes a
            // single audio track.
            events.add("published:" + userId + ":" + trackInfoList.get(0).getTrackKind());
        }

        @Override
        public void onRemoteUnpublished(String userId, List<QNTrackInfo> trackInfoList) {
            events.add("unpublished:" + userId);
        }

        @Override
        public void onRemoteUserMuted(String userId, List<QNTrackInfo> trackInfoList) {
            events.add("muted:" + userId + ":" + trackInfoList.get(0).isMuted());
        }

        @Override
        public void onSubscribed(String userId, List<QNTrackInfo> trackInfoList) {
            subscribed.addAll(trackInfoList);
            events.add("subscribed:" + userId + ":" + trackInfoList.get(0).getTrackKind());
        }

        @Override
        public void onKickedOut(String userId) {
            events.add("kicked:" + userId);
        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport report) {
            reports.add(report);
        }

        /**
         * Audio route changes and merge jobs are not recorded, since no test checks them.
         */
        @Override
        public void onAudioRouteChanged(QNAudioDevice device) {
        }

        @Override
        public void onCreateMergeJobSuccess(String mergeJobId) {
        }

        @Override
        public void onError(int errorCode, String description) {
            events.add("error:" + errorCode);
        }
    }
}
