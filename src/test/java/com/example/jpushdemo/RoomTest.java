/*
 * Drives the room screen against the binding, signalling and app servers that TestSupport.hosts
 * starts. token prepares zhubo01 and GlobalData and asks QNAppServer for a token for room 8001.
 * intent wraps that token, and open grants the audio permissions and sets the activity up. The
 * first test follows the user grid and fans list as extra sockets bind and close, then the
 * published audio track, the timer, the mute buttons, a remote engine joining and leaving, and
 * cleanup on disconnect. The second test covers a missing microphone permission, a failed publish
 * and a kick.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ManXiangAppStore.R;
import com.qiniu.droid.rtc.QNRTCEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;
import java.util.Map;

import standin.AppServer;
import standin.BindServer;
import standin.RoomTokens;
import standin.SignalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.example.jpushdemo.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The room screen (binding socket, user grid, fans ranking, engine, timer, buttons, remote users, errors). */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    @Test
    public void roomScreen() throws Exception {
        ActivityController<ActivityRoom> controller = open();
        ActivityRoom activity = controller.get();
        // 绑定后 broadroom 只列出已绑定的 1001；粉丝榜来自 8001
        waitFor(() -> names(activity).equals("小象主播,无,无")
                && "1,234,567 星币".equals(item(activity, R.id.list_view_fans, 0).get("textview_money")));
        Map<String, Object> fan = item(activity, R.id.list_view_fans, 0);
        assertEquals("土豪甲", fan.get("textview_name"));
        // Rich level 12 must map to the drawable of the same number.
        assertEquals(R.drawable.room_richlevel_12, fan.get("image_richlevel"));
        assertTrue(fan.get("image_icon") instanceof Bitmap && item(activity, R.id.gridview_user, 0).get("image_icon") instanceof Bitmap);
        // The fourth fans entry carries the same placeholder name that the grid uses for an empty
        // seat.
        assertEquals("无", item(activity, R.id.list_view_fans, 3).get("textview_name"));

        // 另外两个客户端同时绑定 1002、1003，断开后列表随之更新
        try (Socket b = bind("1002"); Socket c = bind("1003")) {
            // Try-with-resources closes both sockets when the block ends, and the wait afterwards
            // shows that the grid also reacts to those disconnects.
            waitFor(() -> names(activity).equals("小象主播,大象主播,象群会长"));
        }
        waitFor(() -> names(activity).equals("小象主播,无,无"));

        // 引擎加入房间并发布音频，计时开始
        waitFor(() -> SignalServer.userTracks("8001", "1001").size() == 1);
        TextView timer = activity.findViewById(R.id.timer);
        timer.dispatchWindowVisibilityChanged(android.view.View.VISIBLE);  // Robolectric's window reports GONE
        // Idling 65 seconds of looper time pushes the timer past one minute, so its text should
        // read like 01:05. The assertion message is the timer text itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("01:0"));

        ImageButton mic = activity.findViewById(R.id.microphone_button);
        mic.performClick();
        // Each mic click flips both the icon and the server-side muted flag of the only track.
        assertEquals(R.mipmap.microphone_disable, shadowOf(mic.getDrawable()).getCreatedFromResId());
        waitFor(() -> SignalServer.userTracks("8001", "1001").get(0).optBoolean("muted"));
        mic.performClick();
        assertEquals(R.mipmap.microphone, shadowOf(mic.getDrawable()).getCreatedFromResId());
        waitFor(() -> !SignalServer.userTracks("8001", "1001").get(0).optBoolean("muted"));
        ImageButton speaker = activity.findViewById(R.id.speaker_button);
        speaker.performClick();
        // Only the icon is checked for the speaker button.
        assertEquals(R.mipmap.loudspeaker_disable, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // 远端用户加入、离开：按 getRoomListUser 刷新
        QNRTCEngine remote = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication());
        // The token is signed for user 1003 in room 8001, with an expiry one hour after now in
        // Unix seconds.
        remote.joinRoom(RoomTokens.sign("manxiang", "8001", "1003", System.currentTimeMillis() / 1000 + 3600, "user"));
        // The first seat's name changes when the remote user joins, so the grid is rebuilt from
        // the server's list rather than appended to.
        waitFor(() -> names(activity).equals("连麦一号厅,小象主播,象群会长"));
        remote.leaveRoom();
        waitFor(() -> names(activity).equals("连麦一号厅,小象主播,无"));
        remote.destroy();

        activity.findViewById(R.id.disconnect_button).performClick();
        // Finishing is checked at once after the click, while leaving the signalling room is
        // waited on.
        assertTrue(activity.isFinishing());
        waitFor(() -> !SignalServer.roomUsers("8001").contains("1001"));
        controller.pause().stop().destroy();
        // The binding for 1001 is checked after the controller has taken the activity through
        // destroy.
        waitFor(() -> !BindServer.boundRooms().contains("1001"));
    }

    @Test
    public void closesWhenKickedOutOrWithoutMicrophone() throws Exception {
        // RECORD_AUDIO is not granted this time, and create alone brings the screen to finishing
        // with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET);
        ActivityRoom denied = Robolectric.buildActivity(ActivityRoom.class, intent(token())).create().get();
        assertTrue(denied.isFinishing());
        assertEquals("Permission android.permission.RECORD_AUDIO is not granted", ShadowToast.getTextOfLatestToast());

        // 服务端拒绝创建发布连接：引擎报 20500，弹出对话框
        SignalServer.failNext("pub-pc", 10053);
        ActivityController<ActivityRoom> controller = open();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发布失败，请重新加入房间发布", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitFor(() -> SignalServer.roomUsers("8001").contains("1001"));
        SignalServer.kickPlayer("8001", "1001", "admin");
        waitFor(() -> controller.get().isFinishing());
        // Walking the controller to destroy ends the activity before the next test runs.
        controller.pause().stop().destroy();
    }

    private static Socket bind(String roomid) throws Exception {
        // Host and port come from the system properties. Integer.getInteger returns null when the
        // port property is unset, and unboxing that null throws.
        Socket socket = new Socket(System.getProperty("manxiang.socket.ip"), Integer.getInteger("manxiang.socket.port"));
        // One newline-terminated JSON bind message is sent and the socket is left open, so the
        // caller's close decides when that room leaves the list.
        socket.getOutputStream().write(("{\"opt\":\"bind\",\"roomid\":\"" + roomid + "\"}\n").getBytes("utf-8"));
        return socket;
    }

    /** zhubo01 (room 1001) logged in, joining mic-link room 8001 with the app server's room token. */
    private static String token() {
        AppServer.User u = AppServer.USERS.get("zhubo01");
        u.token = "room-token";
        u.registerid = GlobalData.registerid;
        GlobalData.token = u.token;
        GlobalData.fanxin_roomid = "1001";
        GlobalData.qiniu_roomname = "8001";
        // The request passes the registerid and token set above, so the app server answers for
        // zhubo01.
        return QNAppServer.getInstance().requestRoomToken(GlobalData.registerid, GlobalData.token, "8001");
    }

    private static Intent intent(String token) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityRoom.class)
                .putExtra("ROOM_ID", "8001").putExtra("ROOM_TOKEN", token).putExtra("USER_ID", "8001");
    }

    private static ActivityController<ActivityRoom> open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        return Robolectric.buildActivity(ActivityRoom.class, intent(token())).setup();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(ActivityRoom activity, int id, int position) {
        // The adapters hold Map items, keyed by the view names that the tests read.
        return (Map<String, Object>) ((AdapterView<?>) activity.findViewById(id)).getAdapter().getItem(position);
    }

    private static String names(ActivityRoom activity) {
        // Reads text_name from the first three grid items and joins them with commas, giving for
        // example 小象主播,无,无.
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = (String) item(activity, R.id.gridview_user, i).get("text_name");
        }
        return String.join(",", names);
    }

}
