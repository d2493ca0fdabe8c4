/*
 * Exercises the login and change-password screens through their widgets. Results are read from the
 * latest dialog, the next started activity, GlobalData and the "User" shared preferences. Static
 * helpers type into fields, read dialog text, fetch URLs and log in through the screen;
 * SettingsTest reuses login, started and http. Each test sets the server password it needs in
 * AppServer.USERS before use. Two of them put the usual value back at the end, because other tests
 * log in with it.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, the login screen's buttons, change password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    /** The text of the latest dialog (the screens show a TextView as its view). */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The method returns an empty string when no dialog exists, so the waitFor loops below
        // keep polling instead of throwing. The cast relies on the screens setting a TextView as
        // the dialog's view.
        return d == null ? "" : ((TextView) shadowOf(d).getView()).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String started(Activity a) {
        // This consumes the started intent, so each call sees the next start. It throws
        // NullPointerException if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Fetches url (a form POST when data is given), as the WebView would. */
    static String http(String url, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (data != null) {
            // Turning output on makes HttpURLConnection send a POST. The body is written as given,
            // so the caller must pass text that is already form-encoded.
            c.setDoOutput(true);
            c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Logs in through the login screen and returns it (finished, the next screen started). */
    static LoginActivity login(String name, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_user_name, name);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.btn_login).performClick();
        // The helper returns only once the screen is finishing, so a login that never succeeds
        // makes waitFor fail after its 15 second limit.
        TestSupport.waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void emptyFieldsWrongPasswordSuccessThenAutoLogin() {
        AppServer.USERS.get("zhubo01").password = "123456";
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = a.findViewById(R.id.btn_login);
        button.performClick();
        // The empty-field checks are asserted straight after the click with no waiting, so they
        // run without a server round trip.
        assertEquals("请输入账号", dialog());
        type(a, R.id.et_user_name, "zhubo01");
        button.performClick();
        assertEquals("请输入密码", dialog());
        type(a, R.id.et_password, "000000");
        button.performClick();
        // The wrong-password answer arrives later, so this polls until the dialog text matches.
        TestSupport.waitFor(() -> dialog().equals("账号或密码错误"));

        type(a, R.id.et_password, "123456");
        button.performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(a));
        assertEquals(AppServer.USERS.get("zhubo01").token, GlobalData.token);
        // Four values from the login are joined with | into one assertion: name zhubo01, password
        // 123456, monthincome 1 and fanxin_roomid 1001.
        assertEquals("zhubo01|123456|1|1001", GlobalData.user_name + "|" + GlobalData.user_password + "|"
                + GlobalData.monthincome + "|" + GlobalData.fanxin_roomid);
        assertTrue(GlobalData.home_msg.contains("小象主播"));

        // 第二次启动：保存的 isauto="1" 自动登录
        String token = GlobalData.token;
        // Nothing is typed on this screen. The token changing below shows that a second server
        // login took place from the saved preferences.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(again::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(again));
        assertNotEquals(token, GlobalData.token);

        // 其他菜单的用户进网页首页
        SharedPreferences.Editor editor = a.getSharedPreferences("User", 0).edit();
        // Overwriting the saved credentials in the same "User" preferences makes the next
        // automatic login use huizhang03, who lands on the main web view instead of HomeActivity.
        editor.putString("user_name", "huizhang03").putString("user_password", "888888").commit();
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(other::isFinishing);
        assertEquals(ActivityMainWebView.class.getName(), started(other));
    }

    @Test
    @Config(shadows = WebPagesTest.PostingWebView.class)
    public void loginScreenButtons() throws Exception {
        // The password holds &, + and %, characters that need escaping in a form body. The
        // register and huizhang pages must still pass it on intact.
        AppServer.USERS.get("zhubo01").password = "12&34+5%6";
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_user_name, "zhubo01");
        type(a, R.id.et_password, "12&34+5%6");

        a.findViewById(R.id.btn_register).performClick();
        // The register button's intent is built into a WebViewActivity by hand, because
        // Robolectric records started activities without launching them.
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        assertEquals(GlobalData.url_authenlication, WebViewActivity.webview_url);
        // The recorded URL and data are posted directly, as the WebView would post them, and the
        // reply must greet the user.
        assertTrue(http(WebViewActivity.webview_url, WebViewActivity.webview_data).contains("验证通过，小象主播"));

        a.findViewById(R.id.btn_huizhang).performClick();
        ActivityHuiZhangWebView h = Robolectric.buildActivity(ActivityHuiZhangWebView.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        WebPagesTest.PostingWebView web = Shadow.extract(h.findViewById(R.id.activity_main_webview));
        assertEquals(GlobalData.url_huizhang, web.postedUrl);
        assertTrue(http(web.postedUrl, web.postedData).contains("会长：小象主播"));

        a.findViewById(R.id.btn_xiugai_mima).performClick();
        assertEquals(UpdatePasswordActivity.class.getName(), started(a));
        // The password is reset to 123456 for the tests that log zhubo01 in with it.
        AppServer.USERS.get("zhubo01").password = "123456";
    }

    @Test
    public void updatePassword() {
        AppServer.USERS.get("zhubo02").password = "654321";
        UpdatePasswordActivity u = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        View button = u.findViewById(R.id.btn_update_password);
        // Every check up to the new-password mismatch fires at once on click, with no waiting.
        button.performClick();
        assertEquals("请输入账号", dialog());
        type(u, R.id.et_user_name, "zhubo02");
        button.performClick();
        assertEquals("请输入旧密码", dialog());
        type(u, R.id.et_password_old, "111111");
        type(u, R.id.et_password_new1, "abc123");
        type(u, R.id.et_password_new2, "abc124");
        button.performClick();
        assertEquals("您两次输入的新密码不一致", dialog());
        type(u, R.id.et_password_new2, "abc123");
        button.performClick();
        // The wrong old password fails only after the server answers.
        TestSupport.waitFor(() -> dialog().equals("密码修改失败"));

        type(u, R.id.et_password_old, "654321");
        button.performClick();
        TestSupport.waitFor(() -> dialog().equals("密码修改成功！"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler saves the new password and starts the login screen. Idling
        // runs that posted work before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc123", u.getSharedPreferences("User", 0).getString("user_password", ""));
        assertEquals(LoginActivity.class.getName(), started(u));

        // 新密码在服务器上可用：登录页（已填好保存的账号密码）登录成功
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No field is typed. The click uses what the screen filled in from preferences, the abc123
        // saved just above.
        a.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(a));
        // zhubo02's server password is restored so that reruns and other tests find 654321 again.
        AppServer.USERS.get("zhubo02").password = "654321";
    }
}
