/*
 * Drives the mic-link entry screen against the servers that TestSupport.hosts starts. It seeds
 * zhubo01's token on both the server and GlobalData, grants the audio permissions, and then
 * presses join three times on one activity. The wrong password must bring back a toast. The right
 * one must start the room screen with its extras. With the password box unchecked, the screen must
 * hide the field and still join another room. Each step relies on the state the step before it
 * left.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mic-link room entry: room id/password, permissions, room check, room token, open the room. */
@RunWith(RobolectricTestRunner.class)
public class LianMaiTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    @Test
    public void joinRoom() {
        // The server-side token and registerid are set, and GlobalData.token is made to match, so
        // the screen's requests count as this user without a pass through the login screen.
        AppServer.User u = AppServer.USERS.get("zhubo01");
        u.token = "lianmai-token";
        u.registerid = GlobalData.registerid;
        GlobalData.token = u.token;
        // The permissions are granted before setup, so the activity starts with audio and network
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        ActivityLianMai activity = Robolectric.buildActivity(ActivityLianMai.class).setup().get();
        EditText room = activity.findViewById(R.id.editText_room_id);
        EditText password = activity.findViewById(R.id.editText_room_password);
        View join = activity.findViewById(R.id.button_join_room);

        room.setText("8001");
        password.setText("0000");
        join.performClick();
        // The button coming back to enabled is the sign that the failed request has returned, so
        // the toast is read only after that.
        TestSupport.waitFor(() -> join.isEnabled());
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast());

        password.setText("1234");
        join.performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRoom.class.getName(), intent.getComponent().getClassName());
        assertEquals("8001", intent.getStringExtra("ROOM_ID"));
        // USER_ID carries the room id, 8001, not the login name.
        assertEquals("8001", intent.getStringExtra("USER_ID"));
        // Only the length is checked, at least 150 characters, because the exact token text is not
        // fixed by this test.
        assertTrue(intent.getStringExtra("ROOM_TOKEN").length() >= 150);

        // 不勾选密码：密码框隐藏，不再发送密码
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(false);
        assertEquals(View.INVISIBLE, password.getVisibility());
        room.setText("8002");
        join.performClick();
        // getNextStartedActivity above has already consumed the first start, so the peek can only
        // see the start for room 8002.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("8002", shadowOf(activity).getNextStartedActivity().getStringExtra("ROOM_ID"));
    }
}
