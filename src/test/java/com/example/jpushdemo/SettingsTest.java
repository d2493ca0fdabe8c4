/*
 * Logs zhubo01 in, then turns off each of the six push switches on the settings screen. Each
 * change must reach both the server's push map and the "User" preferences. A second settings
 * screen must restore the stored states and send a switch turned back on. Logging out must clear
 * the saved password, set isauto and end the token on the server.
 */
package com.example.jpushdemo;

import android.content.SharedPreferences;
import android.widget.Switch;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: push switches kept and sent, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    @Test
    public void pushSwitchesKeptAndSentThenLogOut() throws Exception {
        AppServer.USERS.get("zhubo01").password = "123456";
        LoginTest.login("zhubo01", "123456");
        AppServer.User user = AppServer.USERS.get("zhubo01");
        // The push map is emptied so that each wait below passes only on a value this test sent.
        user.push.clear();
        int[] ids = {R.id.switch_shouru, R.id.switch_paihang, R.id.switch_duanshiping,
                R.id.switch_tuisong, R.id.switch_shijian, R.id.switch_tuhaotuisong};

        SheZhiActivity s = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
        SharedPreferences prefs = s.getSharedPreferences("User", 0);
        for (int i = 0; i < 6; i++) {
            Switch sw = s.findViewById(ids[i]);
            assertTrue(sw.isChecked());
            sw.performClick();
            // Switch i maps to server key msg(i+1); the fifth, switch_shijian, maps to msg5. The
            // preference key is the switch's resource entry name.
            String key = "msg" + (i + 1);
            TestSupport.waitFor(() -> "0".equals(user.push.get(key)));
            assertEquals("0", prefs.getString(s.getResources().getResourceEntryName(ids[i]), ""));
        }

        // 再次打开：开关状态保留；打开一个开关
        SheZhiActivity again = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
        for (int id : ids) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
        }
        again.findViewById(R.id.switch_shijian).performClick();
        // Turning switch_shijian back on must send "1" for msg5.
        TestSupport.waitFor(() -> "1".equals(user.push.get("msg5")));
        assertEquals("1", prefs.getString("switch_shijian", ""));

        // 退出登录
        String token = GlobalData.token;
        again.findViewById(R.id.button_zhezhi_tuichu).performClick();
        assertEquals(LoginActivity.class.getName(), LoginTest.started(again));
        // The saved password and isauto are checked together as "|2". The default "x" would show
        // up if the password key were missing instead of empty.
        assertEquals("|2", prefs.getString("user_password", "x") + "|" + prefs.getString("isauto", ""));
        TestSupport.waitFor(() -> user.token == null);
        // The old token is posted to checkRegisterid, and the reply must carry msg and no token.
        String check = LoginTest.http(GlobalData.url_checkRegisterid, "registerid=" + GlobalData.registerid + "&token=" + token);
        assertTrue(check, check.contains("msg") && !check.contains("token"));
    }
}
