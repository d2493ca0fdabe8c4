/*
 * Checks that each home-grid web page is opened by POSTing form data to its own URL, that the
 * server answers that post with the page rather than a login-expired page, and how the back button
 * walks history. PostingWebView replaces Robolectric's WebView shadow for this whole class through
 * @Config; it records each postUrl call and keeps history entries in step so the activity's back
 * handling can be observed. Tests choose the page through the static
 * WebViewActivity.webview_home_button_click_name before building the activity, and log in through
 * HomeTest.login first so GlobalData.token is set.
 */
package com.example.jpushdemo;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The web pages of the home grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPagesTest.PostingWebView.class)
public class WebPagesTest {

    /** Robolectric's WebView plus what it leaves out: posting a page, canGoBackOrForward, keeping the shown page on clearHistory. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last URL and body passed to postUrl; the body is decoded with the platform default
         * charset.
         */
        String postedUrl, postedData;
        /**
         * Number of postUrl calls on this WebView since its shadow was created;
         * backGoesBackThenRepostsStartPageThenLeaves expects 2 after the start page is reposted.
         */
        int posts;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data);
            posts++;
            // Besides loading the URL, the post is recorded as a history entry, so back navigation
            // can later reach or leave the posted page.
            loadUrl(url);
            pushEntryToHistory(url);
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList list = copyBackForwardList();
            // Target index is the current index moved by steps, and it must fall inside the list;
            // for example, current 2 of 3 entries with steps -2 gives 0 and is allowed, while -3
            // gives -1 and is refused.
            int i = list.getCurrentIndex() + steps;
            return i >= 0 && i < list.getSize();
        }

        @Implementation
        protected void clearHistory() {
            // The shown URL is saved before clearing and pushed back afterwards, so history is
            // left with one entry for the current page.
            String url = getUrl();
            super.clearHistory();
            pushEntryToHistory(url);
        }
    }

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    /** The page the app server sends for a GET (data null) or a form POST. */
    static String fetch(String url, String data) throws Exception {
        // A plain connection stays a GET; writing a body turns it into a POST. A response status
        // of 400 or above makes getInputStream throw IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (data != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(data.getBytes());
        }
        // The whole body is read and decoded as UTF-8.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    @Test
    public void eachPageIsPostedToItsUrlWithItsDataAndTitle() throws Exception {
        HomeTest.login("zhubo01", "123456");
        GlobalData.deviceid = "dev-1";
        // The common form body every page receives; each row below appends its own extra field.
        String data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token;
        // Each row holds the grid button name, the expected URL, the expected title text and the
        // expected post body; only the messages page adds the device id, and the rest add
        // GlobalData.date.
        String[][] pages = {
                {"我的消息", GlobalData.url_appmeslist, "我 的 消 息", data + "&id=dev-1"},
                {"我的访客", GlobalData.url_appvisitor, "我 的 访 客", data + "&date=" + GlobalData.date},
                {"我的时长", GlobalData.url_appshowtime, "我 的 时 长", data + "&date=" + GlobalData.date},
                {"我的收益", GlobalData.url_appincome, "我 的 收 益", data + "&date=" + GlobalData.date},
                {"我的土豪", GlobalData.url_senderlist, "我 的 土 豪", data + "&date=" + GlobalData.date},
                {"真唱数据", GlobalData.url_apprealsong, "真 唱 数 据", data + "&date=" + GlobalData.date},
                {"我的进度", GlobalData.url_appprogress, "我 的 进 度", data + "&date=" + GlobalData.date}};
        for (String[] page : pages) {
            // The static name has to be set before the activity is built, because the activity
            // picks its page from it.
            WebViewActivity.webview_home_button_click_name = page[0];
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            PostingWebView web = Shadow.extract(webView(activity));
            assertEquals(page[1], web.postedUrl);
            assertEquals(page[3], web.postedData);
            String html = fetch(web.postedUrl, web.postedData);
            // The server must return a page headed by the button name and must not return its
            // login-expired text.
            assertTrue(html.contains("<h3>" + page[0]) && !html.contains("登录已失效"));
            assertEquals(page[2], ((TextView) activity.findViewById(R.id.title_webview)).getText().toString());
        }
    }

    @Test
    public void backGoesBackThenRepostsStartPageThenLeaves() throws Exception {
        HomeTest.login("zhubo01", "123456");
        WebViewActivity.webview_home_button_click_name = "我的收益";
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity activity = controller.get();
        WebView view = webView(activity);
        PostingWebView web = Shadow.extract(view);
        String start = GlobalData.url_appincome;
        // Reports the start page as finished, then adds two in-page links, leaving history as
        // start, page=2 and page=3 with page=3 current.
        web.getWebViewClient().onPageFinished(view, start);
        web.pushEntryToHistory(start + "?page=2");   // 页面内点击链接
        web.pushEntryToHistory(start + "?page=3");

        // First back: the view can go back, so goBack is called once and the view now shows
        // page=2.
        activity.findViewById(R.id.button_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(start + "?page=2", view.getUrl());

        // Second back does not go back to start but posts the start page again, which brings posts
        // to 2.
        activity.findViewById(R.id.button_back).performClick();
        assertEquals(2, web.posts);
        assertEquals(start, web.postedUrl);
        web.getWebViewClient().onPageFinished(view, start);
        assertFalse(activity.isFinishing());

        // Third back, once the reposted start page has finished, must finish the activity.
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
