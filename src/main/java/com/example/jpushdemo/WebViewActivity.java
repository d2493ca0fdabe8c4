/*
 * Shows a server page in a WebView, picked by the static webview_home_button_click_name, which
 * onCreate reads and so must be set before the activity starts. onCreate maps that label to a
 * GlobalData URL and a title, builds form data from GlobalData values, and loads the page by POST.
 * The WebViewClient keeps webview_url_current in step with each finished page. Both back buttons
 * go through onBackPressed, which walks the WebView history but reposts the start page instead of
 * going back onto it. CheckTokenAndRegisterid asks the server whether the stored token still
 * holds, then either refreshes the page or offers a way back to LoginActivity.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    private WebView mWebView;
    /**
     * These fields are static, so their values outlive the activity and every instance shares
     * them; webview_url keeps its last value when the click name matches no branch in onCreate.
     */
    public static String webview_url = "";
    public static String webview_token = "";
    public static String webview_date = "";
    public static String webview_registerid = "YOUR_REGISTRATION_ID";
    public static String webview_data = "";
    /**
     * Set after each finished load and after each back step; isFirstPage and the page-finished
     * check compare it with webview_url by suffix.
     */
    public static String webview_url_current = "";
    public static String webview_home_button_click_name = "";

    private Button button_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mWebView = (WebView) findViewById(R.id.activity_main_webview);
        button_back = (Button) findViewById(R.id.button_back);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("tff", "mWebView.onPageFinished  ");
                webview_url_current = mWebView.getUrl();
                // back on the start page: drop the history so back leaves the activity
                if (webview_url_current.endsWith(webview_url)) {
                    mWebView.clearHistory();
                }
            }
        });

        WebSettings webSettiongs = mWebView.getSettings();
        // JavaScript and DOM storage are switched on so the loaded pages' scripts and web storage
        // work; file URLs may also read other file URLs.
        webSettiongs.setJavaScriptEnabled(true);//开启JS支持
        webSettiongs.setDomStorageEnabled(true);//开启Dom存储
        webSettiongs.setAllowFileAccessFromFileURLs(true);

        // Default title for a click name that matches no branch below; webview_url then keeps its
        // previous value, which starts out empty.
        String title = "漫 象 数 据";

        // Each branch pairs one label with a GlobalData URL and a spaced-out title; equals is
        // called on the static field, so that field must not be null.
        if (webview_home_button_click_name.equals("我的访客")) {
            webview_url = GlobalData.url_appvisitor;
            title = "我 的 访 客";
        } else if (webview_home_button_click_name.equals("我的时长")) {
            webview_url = GlobalData.url_appshowtime;
            title = "我 的 时 长";
        } else if (webview_home_button_click_name.equals("我的收益")) {
            webview_url = GlobalData.url_appincome;
            title = "我 的 收 益";
        } else if (webview_home_button_click_name.equals("我的土豪")) {
            webview_url = GlobalData.url_senderlist;
            title = "我 的 土 豪";
        } else if (webview_home_button_click_name.equals("真唱数据")) {
            webview_url = GlobalData.url_apprealsong;
            title = "真 唱 数 据";
        } else if (webview_home_button_click_name.equals("我的进度")) {
            webview_url = GlobalData.url_appprogress;
            title = "我 的 进 度";
        } else if (webview_home_button_click_name.equals("我的消息")) {
            webview_url = GlobalData.url_appmeslist;
            title = "我 的 消 息";
        } else if (webview_home_button_click_name.equals("注册验证")) {
            webview_url = GlobalData.url_authenlication;
            title = "注 册 验 证";

            // Both login-type pages set isauto to "2" in memory and in the private "User"
            // preferences; commit writes it synchronously before the page loads.
            GlobalData.isauto = "2";
            SharedPreferences.Editor editor = getSharedPreferences("User", MODE_PRIVATE).edit();
            editor.putString("isauto", "2");
            editor.commit();
        } else if (webview_home_button_click_name.equals("会长后台")) {
            webview_url = GlobalData.url_huizhang;
            title = "会 长 后 台";

            GlobalData.isauto = "2";
            SharedPreferences.Editor editor = getSharedPreferences("User", MODE_PRIVATE).edit();
            editor.putString("isauto", "2");
            editor.commit();
        }
        TextView titleTextview = (TextView) findViewById(R.id.title_webview);
        titleTextview.setText(title);

        webview_date = GlobalData.date;
        // The chain below decides the body: the message page sends the device id instead of the
        // date, the two login pages send username and password through Uri.encode, and every other
        // label sends registerid, token and date as they are.
        webview_data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token + "&date=" + webview_date;
        if (webview_home_button_click_name.equals("我的消息")) {
            webview_data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token + "&id=" + GlobalData.deviceid;
        } else if (webview_home_button_click_name.equals("注册验证")) {
            webview_data = "username=" + Uri.encode(GlobalData.register_username) + "&password=" + Uri.encode(GlobalData.register_password);
        } else if (webview_home_button_click_name.equals("会长后台")) {
            webview_data = "username=" + Uri.encode(GlobalData.user_name) + "&password=" + Uri.encode(GlobalData.user_password);
        } else {
            webview_data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token + "&date=" + webview_date;
        }
        // postUrl loads the page with a POST whose body is these bytes; webview_data stays in a
        // static so the back logic and the token check can repost the same body.
        mWebView.postUrl(webview_url, webview_data.getBytes());


        // The on-screen back button reuses the system back logic.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tff", "button_back----");
                onBackPressed();
            }
        });
    }

    /**
     * Counts as the start page when webview_url ends with the current URL, or when nothing lies
     * behind the current entry: canGoBackOrForward(0) is true once a page is loaded, and (-1) is
     * false with no earlier entry. With a single entry the second test gives true && !false, which
     * is true.
     */
    private boolean isFirstPage() {
        boolean b_begin = false;
        if (webview_url.endsWith(webview_url_current)) {
            b_begin = true;
            return b_begin;
        }
        b_begin = mWebView.canGoBackOrForward(0) && !mWebView.canGoBackOrForward(-1);

        return b_begin;
    }

    /**
     * Blocking POST of token and registerid to url_checkRegisterid, so it has to be called off the
     * main thread; all UI work goes back through runOnUiThread. A non-200 status or any caught
     * exception only prints a stack trace and leaves the page as it is.
     */
    private void CheckTokenAndRegisterid(String token, String registerid) {
        Log.d("tff", "getHomeMessage token == " + token + " / registerid == " + registerid);

        String url = GlobalData.url_checkRegisterid;
        HttpURLConnection urlConnection = null;
        try {
            URL dataUrl = new URL(url);
            urlConnection = (HttpURLConnection) dataUrl.openConnection();
            // Only a 5 s connect timeout is set; reading the response waits on the default read
            // timeout.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");

            String param = "token=" + token + "&registerid=" + registerid;
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", param.length() + "");
            // setDoOutput has to come before getOutputStream so the connection sends a request
            // body.
            urlConnection.setDoOutput(true);
            urlConnection.getOutputStream().write(param.getBytes());

            String resultString = "";
            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = urlConnection.getResponseCode();
            Log.d("tff", "responseCode == " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    resultString += line + "\n";
                }
                reader.close();
                urlConnection.disconnect();
                // The raw body is stored in GlobalData.home_msg before parsing, so it is kept even
                // when the JSON parse below fails.
                GlobalData.home_msg = resultString;
                JSONObject jsonObj = new JSONObject(resultString);
                Log.d("tff", "CheckTokenAndRegisterid jsonObj == " + jsonObj.toString());
                // A "token" key means the session holds: the start page is reposted with its form
                // data, and any other page is just reloaded.
                if (jsonObj.has("token")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFirstPage()) {
                                mWebView.postUrl(webview_url, webview_data.getBytes());
                                Log.d("tff", "WebViewActivity mWebView.clearHistory 111 ----");
                            } else {
                                mWebView.reload();
                                Log.d("tff", "WebViewActivity mWebView.reload ---- webview_url_current == " + webview_url_current);
                            }
                        }
                    });
                } else {
                    // Without "token", "msg" is read only for the log; if it is missing, getString
                    // throws JSONException, which is caught below, and the dialog is not shown.
                    // Here isauto "2" goes to the preferences only, and GlobalData.isauto stays as
                    // it is.
                    String _msg = jsonObj.getString("msg");
                    Log.d("tff", "CheckTokenAndRegisterid _msg == " + _msg);
                    SharedPreferences.Editor editor = getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor.putString("isauto", "2");
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView view = new TextView(WebViewActivity.this);

                            view.setText("您已在其他设备登录，如非本人操作，请及时更改密码");
                            view.setPadding(10, 40, 10, 30);
                            view.setGravity(Gravity.CENTER);
                            view.setTextSize(14);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog has only a positive button; it starts
                                    // LoginActivity on top of this screen without finishing this
                                    // one.
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        Log.d("tff", "CheckTokenAndRegisterid which == DialogInterface.BUTTON_POSITIVE ");
                                        Intent startIntent = new Intent(WebViewActivity.this, LoginActivity.class);
                                        startActivity(startIntent);
                                    }
                                }
                            };
                            AlertDialog dialog = new AlertDialog.Builder(WebViewActivity.this)
                                    .setTitle("温馨提示")
                                    .setView(view)
                                    .setPositiveButton("确定", listener)
                                    .create();
                            dialog.show();
                        }
                    });
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the disconnect already done on success.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            // one step from the start page: reload it with the post data instead of going back
            if (mWebView.canGoBackOrForward(-1) && !mWebView.canGoBackOrForward(-2)) {
                Log.d("tff", "mWebView.postUrl ------------------------ ");
                mWebView.postUrl(webview_url, webview_data.getBytes());
            } else {
                // Example: with history A, B, C and C showing, two steps back exist, so goBack
                // moves to B; on B only A lies behind, so A is reposted with webview_data rather
                // than popped from the history.
                mWebView.goBack();
                Log.d("tff", "mWebView.goBack ------------------------" + "mWebView.getUrl() == " + mWebView.getUrl());
            }
            webview_url_current = mWebView.getUrl();
            Log.d("tff", "mWebView  webview_url_current == " + webview_url_current);
        } else {
            // No history is left, so the default behaviour finishes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
