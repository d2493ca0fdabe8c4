package com.qiniu.droid.rtc.remote;

import android.content.Context;
import android.util.Base64;

import com.qiniu.droid.rtc.error.RtcError;
import com.qiniu.droid.rtc.util.IdUtils;

import org.json.JSONObject;
import org.webrtc.Logging;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * What a room knows of its join: the app, room and user named by the room token
 * ({@code <appKey>:<signature>:<base64url of {"appId","roomName","userId","expireAt","permission"}>}),
 * the token itself and the trace id of this join.
 */
public class BaseRoom {
    private static final String TAG = "BaseRoom";

    protected final Context context;
    protected String userId;
    protected String currentRoomName;
    protected String appId;
    protected String token;
    protected String joinToken;
    protected String traceId;

    public BaseRoom(Context context) {
        this.context = context;
    }

    protected void resetState() {
        userId = null;
        currentRoomName = null;
        appId = null;
        token = null;
        joinToken = null;
        traceId = null;
    }

    /**
     * Reads the room token: code 0 when it names an app, a room and a user, which are then kept.
     */
    protected RtcError validateRoomToken(String roomToken) {
        // Null gives zero parts. Exactly three colon-separated parts are required, and
        // String.split drops trailing empty parts, so "a:b:" also fails.
        String[] parts = roomToken == null ? new String[0] : roomToken.split(":");
        if (parts.length != 3) {
            return new RtcError(10001, "invalid room token");
        }
        try {
            // Decoding uses the URL-safe alphabet with optional padding and no line breaks. A bad
            // character throws and is caught below as code 10001.
            byte[] payload = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // optString returns "" for a missing key, so a missing field and an empty one both
            // fail.
            if (json.optString("appId").isEmpty() || json.optString("roomName").isEmpty() || json.optString("userId").isEmpty()) {
                return new RtcError(10001, "room token lacks appId, roomName or userId");
            }
            // The fields are assigned only after all three checks pass, so a rejected token leaves
            // the earlier values.
            appId = json.optString("appId");
            currentRoomName = json.optString("roomName");
            userId = json.optString("userId");
        } catch (Exception e) {
            return new RtcError(10001, "invalid room token: " + e.getMessage());
        }
        token = roomToken;
        joinToken = roomToken;
        // Each successful validation makes a new trace id, "<appId>-<generated id>".
        traceId = appId + "-" + IdUtils.generateId();
        return new RtcError(0, "");
    }

    /**
     * Code 0 when the signalling server (setting qnrtc.signal, host:port) accepts a connection.
     */
    protected RtcError checkServerReachable(String roomToken) {
        // This uses the same setting and default as SignalClient. The host is everything before
        // the last colon.
        String address = System.getProperty("qnrtc.signal", "127.0.0.1:7400");
        int colon = address.lastIndexOf(':');
        // try-with-resources closes the socket at once, so this only tests that a connection is
        // accepted.
        try (Socket socket = new Socket()) {
            // The connect timeout is 3 s. With no colon, lastIndexOf gives -1, substring throws,
            // and the result is code 20110.
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 3000);
            return new RtcError(0, "");
        } catch (Exception e) {
            Logging.e(TAG, "signal server " + address + " unreachable: " + e);
            return new RtcError(20110, "signal server unreachable: " + e.getMessage());
        }
    }
}
