/*
 * Keeps a process-wide, in-memory log of room events as JSON objects, each stamped with its event
 * name and wall-clock time in milliseconds. Each report method first calls record, which appends a
 * fresh object to the list, then fills that same stored object with the report's fields.
 */
package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;
import org.webrtc.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the join, connect and auth reports of the room, in order.
 */
public class RoomStatistics {
    private static final String TAG = "RoomStatistics";
    /**
     * Created eagerly when the class loads; all callers share this one list through getInstance.
     */
    private static final RoomStatistics INSTANCE = new RoomStatistics();

    private final List<JSONObject> reports = new ArrayList<>();

    public static RoomStatistics getInstance() {
        return INSTANCE;
    }

    public void reportJoinRoom(String roomName) {
        // record has already added this object to the list, so the field put afterwards lands in
        // the stored report.
        JSONObject json = record("join_room");
        JsonUtils.put(json, "room_name", roomName);
    }

    public void reportConnectStart(String userId, String roomName, String appId) {
        JSONObject json = record("connect_start");
        JsonUtils.put(json, "user_id", userId);
        JsonUtils.put(json, "room_name", roomName);
        JsonUtils.put(json, "app_id", appId);
    }

    public void reportConnectResult(long executeTime, long connectTime, int code, String message, String roomName, String token) {
        JSONObject json = record("connect_result");
        JsonUtils.put(json, "execute_time", executeTime);
        JsonUtils.put(json, "connect_time", connectTime);
        JsonUtils.put(json, "code", code);
        JsonUtils.put(json, "message", message);
        JsonUtils.put(json, "room_name", roomName);
        JsonUtils.put(json, "token", token);
    }

    public void reportConnected(String traceId) {
        JSONObject json = record("connected");
        JsonUtils.put(json, "trace_id", traceId);
    }

    public void reportAuthResult(int code, String message, long authTime, String token) {
        JSONObject json = record("auth_result");
        JsonUtils.put(json, "code", code);
        JsonUtils.put(json, "message", message);
        JsonUtils.put(json, "auth_time", authTime);
        JsonUtils.put(json, "token", token);
    }

    /**
     * Synchronized so that appends from several threads keep the ArrayList consistent.
     */
    private synchronized JSONObject record(String event) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "event", event);
        JsonUtils.put(json, "time", System.currentTimeMillis());
        reports.add(json);
        // Only the event name is logged, not the report's fields such as the token.
        Logging.d(TAG, event);
        return json;
    }
}
