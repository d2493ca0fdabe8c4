package com.qiniu.droid.rtc.remote;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.util.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;

/**
 * The remote user
 */
public class RemotePeer {
    private String userId;
    private String userData;
    private boolean closed;
    /**
     * Keyed by track id, so each track of this user has at most one consumer.
     */
    private Map<String, StatsListener> consumers = new HashMap<>();

    public RemotePeer() {
    }

    public RemotePeer(String userId, String userData) {
        this();
        this.userId = userId;
        this.userData = userData;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    /**
     * Returns a copy, so callers may change the list without touching the map.
     */
    public List<StatsListener> getTracks() {
        return new ArrayList<>(consumers.values());
    }

    public StatsListener getConsumer(String trackId) {
        return consumers.get(trackId);
    }

    /**
     * Consumers without a track id, kind or user id, or that belong to another user, are skipped.
     * A new track is added to both the map and consumerListAdded. For a known track, the new
     * consumer replaces the old one only when the stored version is non-empty and differs; the old
     * one then goes to consumerListReplaced. consumerListReplaced must not be null if that can
     * happen. In every accepted case the new consumer's mute flag is applied to the one kept.
     */
    public void addTracks(@NonNull List<StatsListener> source,
                             @NonNull List<StatsListener> consumerListAdded,
                             List<StatsListener> consumerListReplaced) {
        Logging.d("RemotePeer", "addConsumerList()");

        for (StatsListener newConsumer : source) {
            String trackId = newConsumer.getTrackId();
            if (TextUtils.isEmpty(trackId)) {
                Logging.w("RemotePeer", "skip, no track Id");
                continue;
            }

            if (newConsumer.getTrackKind() == null) {
                Logging.w("RemotePeer", "skip, no kind info");
                continue;
            }

            if (TextUtils.isEmpty(newConsumer.getUserId())) {
                Logging.w("RemotePeer", "skip, no user Id");
                continue;
            }

            if (!newConsumer.getUserId().equals(getUserId())) {
                continue;
            }

            StatsListener oldConsumer = consumers.get(trackId);
            StatsListener result;
            if (oldConsumer != null) {
                String oldVersion = oldConsumer.getVersion();
                // A consumer with a different version replaces the existing one
                if (!TextUtils.isEmpty(oldVersion) && !oldVersion.equals(newConsumer.getVersion())) {
                    result = newConsumer;
                    consumerListReplaced.add(oldConsumer);
                    Logging.d("RemotePeer", "replace old consumer " + oldConsumer.getTrackId() + ", version: " + oldVersion);
                    consumerListAdded.add(newConsumer);
                    consumers.put(trackId, result);
                } else {
                    result = oldConsumer;
                }
            } else {
                result = newConsumer;
                consumerListAdded.add(result);
                consumers.put(trackId, result);
            }

            if (newConsumer.isMuted()) {
                result.mute();
            } else {
                result.unmute();
            }
        }
    }

    /**
     * Only tracks already held take the new mute flag. The returned list holds the stored
     * consumers, not the passed ones.
     */
    public List<StatsListener> updateMuteState(@NonNull List<StatsListener> source) {
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener newConsumer : source) {
            if (TextUtils.isEmpty(newConsumer.getTrackId())) {
                Logging.w("RemotePeer", "skip, no track Id");
                continue;
            }

            StatsListener oldConsumer = consumers.get(newConsumer.getTrackId());
            if (oldConsumer != null) {
                if (newConsumer.isMuted()) {
                    oldConsumer.mute();
                } else {
                    oldConsumer.unmute();
                }
                result.add(oldConsumer);
            }
        }

        return result;
    }

    /**
     * A removed consumer gets remoteClose, not close, before it is returned; ids not held are
     * ignored.
     */
    public List<StatsListener> removeTracks(@NonNull List<StatsListener> source) {
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener newConsumer : source) {
            if (TextUtils.isEmpty(newConsumer.getTrackId())) {
                continue;
            }

            StatsListener oldConsumer = consumers.remove(newConsumer.getTrackId());
            if (oldConsumer != null) {
                oldConsumer.remoteClose();
                result.add(oldConsumer);
            }
        }

        return result;
    }

    public List<StatsListener> filterTracks(@NonNull List<StatsListener> source) {
        List<StatsListener> result = new ArrayList<>();
        for (StatsListener newConsumer : source) {
            if (TextUtils.isEmpty(newConsumer.getTrackId())) {
                continue;
            }

            StatsListener oldConsumer = consumers.get(newConsumer.getTrackId());
            if (oldConsumer != null) {
                result.add(oldConsumer);
            }
        }

        return result;
    }

    /**
     * Runs only once; after it, or after remoteClose, both close methods do nothing. Each
     * consumer gets close() and the map is emptied, while the id and user data stay as they are.
     */
    public void close() {
        Logging.d("RemotePeer", "close()");
        if (closed) {
            return;
        }

        closed = true;

        for (StatsListener consumer : consumers.values()) {
            consumer.close();
        }
        consumers.clear();
    }

    /**
     * Same once-only guard as close, which shares the closed flag, but each consumer gets
     * remoteClose() instead of close().
     */
    public void remoteClose() {
        Logging.d("RemotePeer", "remoteClose()");
        if (closed) {
            return;
        }

        closed = true;

        for (StatsListener consumer : consumers.values()) {
            consumer.remoteClose();
        }
        consumers.clear();

    }

    /**
     * Peers are equal by user id only; a peer with a null user id equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (userId == null) {
            return false;
        }
        if (o instanceof RemotePeer) {
            RemotePeer another = (RemotePeer) o;
            return userId.equals(another.userId);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(userData)) {
            return "[ userId : " + userId + ", userData: " + userData + "]";
        } else {
            return "[ userId : " + userId + "]";
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, userId);
    }

    QNRTCUser toQNRTCUser() {
        QNRTCUser user = new QNRTCUser();
        user.setUserId(userId);
        user.setUserData(userData);
        return user;
    }
}
