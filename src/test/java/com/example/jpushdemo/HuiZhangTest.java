/*
 * Drives ActivityHuiZhangWebView under a WebView shadow that records the posted URL and form.
 * After checking the login post, the test replays that post over HTTP to find the backend's start
 * page. It then feeds page starts to the activity's WebViewClient and checks back navigation,
 * pull-to-refresh and logout.
 */
package com.example.jpushdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guild backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPagesTest.PostingWebView.class)
public class HuiZhangTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    @Test
    public void guildPageRefreshBackAndLogout() throws Exception {
        // Set before setup, because creating the activity already posts these credentials.
        GlobalData.user_name = "huizhang03";
        GlobalData.user_password = "888888";
        ActivityHuiZhangWebView activity = Robolectric.buildActivity(ActivityHuiZhangWebView.class).setup().get();
        SharedPreferences sp = activity.getSharedPreferences("User", Context.MODE_PRIVATE);
        // Written so that the logout step below has stored credentials to clear.
        sp.edit().putString("user_name", "huizhang03").putString("user_password", "888888").putString("isauto", "1").commit();
        WebView view = activity.findViewById(R.id.activity_main_webview);
        WebPagesTest.PostingWebView web = Shadow.extract(view);
        WebViewClient client = web.getWebViewClient();
        // 账号密码在表单里提交，不在网址里
        assertEquals(GlobalData.url_huizhang, web.postedUrl);
        assertEquals("username=huizhang03&password=888888", web.postedData);

        // 服务器登录后转到后台首页；首页上返回不离开
        HttpURLConnection c = (HttpURLConnection) new URL(web.postedUrl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(web.postedData.getBytes());
        assertEquals(200, c.getResponseCode());
        // HttpURLConnection follows the redirect, so getURL now gives the page the login lands on.
        String index = c.getURL().toString();
        assertTrue(index.contains("clanapp/index/index.html"));
        // Pushing the history entry and calling onPageStarted tells the activity which page is
        // current.
        web.pushEntryToHistory(index);
        client.onPageStarted(view, index, null);
        activity.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // 点进下一页后，返回按钮回到上一页
        String member = GlobalData.server + "kugou/public/index.php/clanapp/member/index.html";
        web.pushEntryToHistory(member);
        client.onPageStarted(view, member, null);
        activity.findViewById(R.id.button_back).performClick();
        // One goBack is made, and the shadow's history returns to the start page.
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(index, view.getUrl());

        // Pulling the refresh layout reloads the current page once.
        HomeTest.pull(activity.findViewById(R.id.refreshLayout_webview));
        assertEquals(1, web.getReloadInvocations());

        // Starting the logout URL clears the stored password, sets isauto to "2", clears
        // GlobalData's password and opens the login screen.
        client.onPageStarted(view, GlobalData.server + "kugou/public/index.php/clanapp/login/loginout", null);
        assertEquals("", sp.getString("user_password", null));
        assertEquals("2", sp.getString("isauto", null));
        assertEquals("", GlobalData.user_password);
        assertEquals(LoginActivity.class.getName(), HomeTest.started(activity));
    }
}
