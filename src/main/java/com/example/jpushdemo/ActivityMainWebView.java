/*
 * Hosts the app's main web page in a WebView and connects it to native features: QR scanning, a
 * voice-call screen, refresh-driven login checks and self-update. A pull-to-refresh, or a back
 * press through autoRefresh, posts the stored token and registerid on a background thread. A reply
 * with "token" reloads the page and starts the version check; any other parsed reply turns off
 * auto-login and offers the login screen. The version check downloads a text file through
 * DownloadManager, the broadcast receiver compares versions, and after the user confirms,
 * InstallUtils fetches an APK that is installed only if its package and signatures match this app.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.DatePicker;

import com.ManXiangAppStore.R;
import com.maning.updatelibrary.InstallUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//主页面 WebView 显示页面

public class ActivityMainWebView extends Activity {

    /**
     * Log tag shared by most log calls in this class; the date picker logs under its own literal
     * tag.
     */
    private String TAG = "tff";

    /**
     * Built once in initCallBack during onCreate and handed to every InstallUtils download started
     * from the update dialog, so all APK downloads report into the same dialog and flag.
     */
    private InstallUtils.DownloadCallBack downloadCallBack;
    /**
     * True from the download callback's onStart until onComplete or onFail, and forced back to
     * false in onStart and onRestart; CheckTokenAndRegisterid skips the version check while it is
     * true, so a running APK download is not followed by a second update prompt.
     */
    private boolean isdownloading = false;
    /**
     * Created only in the download callback's onStart; onLoading, onFail and the install callbacks
     * use it and so rely on onStart having run first.
     */
    private ProgressDialog progressDialog;
    private WebView mWebView;
    private RefreshLayout refreshLayout;
    /**
     * Static, so the refresh gate is shared by every instance of this activity; false means a
     * login check started less than about 3 s ago. The sleeping thread sets it back to true, and
     * so does any page that starts loading.
     */
    private static boolean isRefreshFinished = true;

    /**
     * Back and QR buttons swap visibility in onPageStarted; the audio button opens the voice-call
     * screen.
     */
    private Button button_back, button_erweima, button_audio;

    //中间变量
    public static String webview_data = "", webview_token = "", webview_registerid = "YOUR_REGISTRATION_ID"
            , webview_url = "", webview_home_button_click_name = "", webview_url_current = "", webview_date = "";
    /**
     * Holds the id returned by the latest DownloadManager.enqueue for the version file; the
     * receiver filters its query by this id, so only that download's row is examined.
     */
    private long mTaskId; //下载管理
    private View view_back;

    /**
     * Request code matched in onActivityResult to recognise the scanner's result.
     */
    private int REQUEST_CODE = 101;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera permission
     * answer.
     */
    private int REQUEST_CAMERA_CODE = 1001;

    /**
     * Wires the views, registers the JavaScript bridge and applies the WebView settings before the
     * first loadUrl, so the start page already has the bridge and JavaScript available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainwebview);

        mWebView = findViewById(R.id.activity_main_webview);

        button_back = findViewById(R.id.button_back);
        button_erweima = findViewById(R.id.button_erweima);
        button_audio = findViewById(R.id.button_audio);
        view_back = findViewById(R.id.view_back);

        //注册 js 调用的原生接口
        mWebView.addJavascriptInterface(new Contact(), "contact");

        //=========================================================================================== 扫码
        ZXingLibrary.initDisplayOpinion(this);


        //=========================================================================================== 刷新
        refreshLayout = findViewById(R.id.refreshLayout_webview);
        // Only pull-down refresh is used; pulling up to load more is disabled.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableFooterTranslationContent(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                // Drops the request while a previous check is still inside its 3 s window.
                if (!isRefreshFinished) return;

                isRefreshFinished = false;
                Log.d(TAG, "ActivityMainWebView setOnRefreshListener 111 ----");

                // Kept in the shared static field and logged; the refresh does not reload this URL
                // itself, and a reload happens only when the check succeeds.
                webview_url_current = mWebView.getUrl();

                Log.d(TAG, "ActivityMainWebView webview_url == " + webview_url);
                Log.d(TAG, "ActivityMainWebView webview_url_current == " + webview_url_current);

                // The header animation closes after 1 s whatever the check returns; the check
                // continues in the background.
                refreshlayout.finishRefresh(1000);
                // CheckTokenAndRegisterid does blocking HTTP and disk work, so it runs on its own
                // thread rather than the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The check is skipped when the recorded home-button name equals the
                        // registration-verification label.
                        if (!webview_home_button_click_name.equals("注册验证")) {
                            //登录验证
                            CheckTokenAndRegisterid(GlobalData.token, GlobalData.registerid);

                        }

                        // The gate reopens 3 s after the check returns. If the sleep is
                        // interrupted, the flag stays false until the next onPageStarted sets it
                        // back to true.
                        try {
                            Thread.sleep(3000);
                            isRefreshFinished = true;
                            //刷新完成
                            Log.d(TAG, "ActivityMainWebView setOnRefreshListener 33333 ----");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });


        //=========================================================================================== WebViewClient//返回新页面处理
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Any page start also ends a pending refresh window, so a reload triggered by the
                // check reopens the gate immediately.
                Log.d(TAG, "onPageStarted --- url == " + url);
                //刷新结束
                isRefreshFinished = true;

                // URLs containing "appmain" count as the home page: it shows the QR button and
                // hides back. For example, ".../appmain/registerid/x/token/y" shows the QR button,
                // while ".../apppay/..." shows back.
                if (url.contains("appmain")) {
                    button_back.setVisibility(View.INVISIBLE);
                    button_erweima.setVisibility(View.VISIBLE);

                } else {
                    button_back.setVisibility(View.VISIBLE);
                    button_erweima.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished --- url == " + url);
                super.onPageFinished(view, url);
            }

            // Always returns true: payment-scheme links go to another app, and every other URL is
            // loaded here by hand so the extra header can be attached.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //return true: 不使用系统默认浏览器，由我们自己处理这个url
                Log.d(TAG, "shouldOverrideUrlLoading --- url == " + url);

                //微信支付链接交给外部应用处理
                if (url.startsWith("weixin://wap/pay?")) {
                    // Links with this payment scheme cannot be shown in the WebView, so they are
                    // handed to whichever app handles them through ACTION_VIEW.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ActivityMainWebView.this.startActivity(intent);

                    return true;
                }

                // Every in-page navigation is reloaded with a fixed Referer header so the server
                // sees the app's own host as the referring page.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", "http://app-host.example");

                view.loadUrl(url, extraHeaders);
                return true;

            }
        });


        //=========================================================================================== 下载
        initCallBack();


        // Set before the first loadUrl below, so the start page already runs with JavaScript, the
        // app cache and DOM storage.
        WebSettings settings = mWebView.getSettings();
        //启用js
        settings.setJavaScriptEnabled(true);
        //启用缓存
        settings.setAppCacheEnabled(true);
        //启用 DOM 存储
        settings.setDomStorageEnabled(true);

        //允许访问一个文件URL 执行本地文件访问
        settings.setAllowFileAccessFromFileURLs(true);

        //设置title
        TextView title_webview = findViewById(R.id.title_webview);
        // The title is fixed; page titles are not shown.
        title_webview.setText("漫 象 数 据");


        //=========================================================================================== 加载网页
        String url = GlobalData.url_appmain + "/registerid/" + GlobalData.registerid + "/token/" + GlobalData.token;
        // The registerid and token travel as path segments, e.g. url_appmain +
        // "/registerid/r1/token/t1" for registerid r1 and token t1.
        mWebView.loadUrl(url);


        //=========================================================================================== 返回
        view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed so the button follows the same history and
                // payment-page rules as the hardware back key.
                Log.d(TAG, "button_back----");

                //返回上一个页面
                onBackPressed();
            }
        });

        //=========================================================================================== 扫描二维码
        button_erweima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission it only requests it and returns; the scanner is then
                // opened from onRequestPermissionsResult once the user grants it.
                Log.d(TAG, "  button_erweima----");

                //打开二维码扫描界面
                if (ActivityCompat.checkSelfPermission(ActivityMainWebView.this
                        , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 申请相机权限
                    ActivityCompat.requestPermissions(ActivityMainWebView.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);
                    return;
                }

                // REQUEST_CODE lets onActivityResult pick out the scan result.
                Intent intent = new Intent(ActivityMainWebView.this, CaptureActivity.class);
                ActivityMainWebView.this.startActivityForResult(intent, REQUEST_CODE);

            }
        });

        //=========================================================================================== 跳转到连麦界面
        button_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "  button_audio onClick ----");

                // Same screen the page opens through the bridge message "conversion".
                Intent intent1 = new Intent(ActivityMainWebView.this, ActivityLianMai.class);
                ActivityMainWebView.this.startActivity(intent1);
            }
        });
    }

    /**
     * Only the first grant entry is checked, because the camera is the only permission requested
     * under REQUEST_CAMERA_CODE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予
                Intent intent = new Intent(ActivityMainWebView.this, CaptureActivity.class);
                ActivityMainWebView.this.startActivityForResult(intent, REQUEST_CODE);


            } else {
                // 权限被拒绝
                Toast.makeText(ActivityMainWebView.this, "请打开摄像机权限", Toast.LENGTH_SHORT).show();
            }
        }
        // Called for every request code, after any scanner launch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    //点击扫描二维码跳转返回 activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /**
         * 处理二维码扫描结果
         */
        if (requestCode == REQUEST_CODE && data != null) {
            // The scan result arrives as extras; with none it returns early.
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            // Type 1 carries the decoded text and type 2 a decode failure; any other value is
            // ignored.
            if (bundle.getInt("result_type") == 1) {
                //打开扫描到的链接
                String s = bundle.getString("result_string");
                try {
                    // The scanned text is tried as a URI for any app that can view it; if no app
                    // matches, or the text is null, the catch shows the raw text in a toast.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData((Uri.parse(s)));
                    ActivityMainWebView.this.startActivity(intent1);
                } catch (ActivityNotFoundException | NullPointerException e) {
                    //不是能打开的链接：显示扫描到的内容
                    Toast.makeText(this, "无法打开：" + s, Toast.LENGTH_LONG).show();
                }

            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }

        // Forwarded for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //选择时间
    public void onYearMonthPicker() {

        // Builds and shows a year-month picker preset to the current month; the chosen month is
        // written to GlobalData.date.
        Calendar ca = Calendar.getInstance();
        //获取年
        int year = ca.get(Calendar.YEAR);
        //获取月份，0表示1月份
        int mMonth = ca.get(Calendar.MONTH);
        // Calendar months start at 0, so index 2 becomes month 3, which is the numbering the
        // picker expects.
        int month = mMonth + 1;

        Log.d("tff ", "onYearMonthPicker year = " + year);
        Log.d("tff ", "onYearMonthPicker month = " + month);

        //1: 年月模式
        DatePicker picker = new DatePicker(this, 1);
        picker.setGravity(Gravity.CENTER);
        // 60% of the screen width; on a 1080 px wide screen the picker is 648 px wide.
        picker.setWidth((int) (0.6 * picker.getScreenWidthPixels()));

        // Start of the range is fixed; the end moves with the current year.
        picker.setRangeStart(2017, 1, 14);
        //结束于今年年底
        picker.setRangeEnd(year, 12, 11);

        // Preselects the current year and month computed above.
        picker.setSelectedItem(year, month);

        picker.setOnDatePickListener(new DatePicker.OnYearMonthPickListener() {
            @Override
            public void onDatePicked(String year, String month) {
                // The day is always "01", so the stored value is year-month-01; the month keeps
                // whatever digits the picker passes in.
                GlobalData.date = year + "-" + month + "-" + "01";
                Log.d("tff ", "onYearMonthPicker  GlobalData.date = " + GlobalData.date);
            }
        });
        // Shown without waiting; the result arrives only through the listener.
        picker.show();

    }


    //---------------------------------------------------------------------------------------- 向服务器发送 token / registerid 验证，检查
    private void CheckTokenAndRegisterid(final String _token, final String _registerid) {

        // Blocking: it opens an HTTP connection and may write preferences, so callers must run it
        // off the UI thread. Its outcome is either a page reload plus version check, or auto-login
        // cancelled plus a dialog.
        Log.d(TAG, "getHomeMessage token == " + _token + " / registerid == " + _registerid);

        //app用户token / registerid检查
        String url = GlobalData.url_checkRegisterid;

        // Declared before the try so the finally block can disconnect on every path.
        URL path = null;
        HttpURLConnection conn = null;
        try {
            path = new URL(url);
            conn = (HttpURLConnection) path.openConnection();
            // Only the connect phase is limited to 5 s.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");

            //参数对
            String param = "token=" + _token + "&registerid=" + _registerid;

            // 发送请求
            // 设置请求体的类型是文本类型 设置请求体的长度
            // 获得输出流，向服务器写入数据
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Declared length is the character count of the form string, e.g. token "t1" and
            // registerid "r1" give "token=t1&registerid=r1", 22 characters.
            conn.setRequestProperty("Content-Length", param.length() + "");
            // 允许向服务器写入请求体
            conn.setDoOutput(true);
            //发送请求
            OutputStream os = conn.getOutputStream();

            // Encoded with the platform default charset.
            os.write(param.getBytes());

            // 获得响应状态
            int status = conn.getResponseCode();
            Log.d(TAG, "responseCode == " + status);
            String json = "";

            // Only HTTP 200 is read; any other status leaves the page and preferences untouched.
            if (status == HttpURLConnection.HTTP_OK) {
                String line;
                // The body is read line by line, with each line followed by "\n".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    json += line + "\n";
                }

                br.close();
                // Disconnected here once the body is read and again in finally, which covers every
                // other path.
                conn.disconnect();

                //首页
                GlobalData.home_msg = json;

                // The raw body is stored in GlobalData.home_msg before parsing, so even a reply
                // that is not JSON is kept; such a reply throws JSONException and skips the rest.
                JSONObject jsonObj = new JSONObject(json);
                Log.d(TAG, "CheckTokenAndRegisterid jsonObj == " + jsonObj.toString());

                // Only the presence of a "token" key is tested, and its value is not read. A valid
                // session reloads the page on the UI thread and then starts the version check
                // unless an APK download is running.
                if (jsonObj.has("token")) {

                    //刷新
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //更新网页显示
                            mWebView.reload();
                        }
                    });

                    //正在下载
                    if (isdownloading) return;

                    //检查版本 升级
                    getVersionJsonFile(GlobalData.url_version_update + GlobalData.version + "/manxiang.txt");

                    // Returning here keeps a valid session away from the logout path below.
                    return;

                } else {
                    // getString throws when the reply has no "msg" key; the catch below then skips
                    // the auto-login reset and the dialog.
                    String str_msg = jsonObj.getString("msg");
                    Log.d(TAG, "CheckTokenAndRegisterid _msg == " + str_msg);
                }


                //取消自动登录
                SharedPreferences sp = getSharedPreferences("User", MODE_PRIVATE);
                // Writes "2" under "isauto" in the "User" preferences; commit is synchronous,
                // which is acceptable here because this runs on the background thread.
                SharedPreferences.Editor editor = sp.edit();

                editor.putString("isauto", "2");
                editor.commit();


                // The dialog must be built on the UI thread, so it is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TextView msgText = new TextView(ActivityMainWebView.this);
                        msgText.setText("您已在其他设备登录，如非本人操作，请及时更改密码");
                        msgText.setPadding(10, 40, 10, 30);
                        msgText.setGravity(Gravity.CENTER);
                        msgText.setTextSize(14f);

                        // Only a positive button is added, so the confirming button is the one
                        // that leads to the login screen.
                        DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //跳转 登录页面
                                        Log.d(TAG, "CheckTokenAndRegisterid which == DialogInterface.BUTTON_POSITIVE ");
                                        // Starts the login screen on top; this activity is not
                                        // finished.
                                        Intent intent = new Intent(ActivityMainWebView.this, LoginActivity.class);
                                        ActivityMainWebView.this.startActivity(intent);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainWebView.this);
                        builder.setTitle("温馨提示").setView(msgText).setPositiveButton("确定", dialogOnclicListener);
                        builder.create().show();

                    }
                });

            }


        } catch (MalformedURLException e) {
            // Each failure is only logged; nothing is shown to the user, and the refresh gate
            // reopens through the caller's sleep.
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after every outcome, including the return on success.
            if (conn != null) conn.disconnect();
        }


    }

    /**
     * Posts to the UI thread, clears any old copy of the version file and downloads a fresh one.
     * The URL is rebuilt from GlobalData the same way the caller builds path_json, so path_json is
     * used only for logging.
     */
    private void getVersionJsonFile(final String path_json) {
        Log.d(TAG, "getVersionFile path_json == " + path_json);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //先删除原有的json文件 防止读取到旧数据
                try {
                    // The receiver reads this fixed path, so removing the old copy first keeps a
                    // previous version file from being read as the new one.
                    String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "manxiang.txt";

                    File file = new File(downloadPath);
                    if (file.exists()) {
                        file.delete();
                        Log.d(TAG, " 找到文件所在的路径并删除该文件 ffff ");
                    } else Log.d(TAG, "manxiang.txt 文件不存在 ");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String json_url = GlobalData.url_version_update + GlobalData.version + "/manxiang.txt";
                Log.d(TAG, " getVersionJsonFile Uri.parse(json_url) == " + Uri.parse(json_url));


                // The version file URL depends on the installed version, GlobalData.version.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(json_url));
                long currentTime = System.currentTimeMillis();
                // Saved under a fixed name in the public Downloads directory, the path that the
                // receiver reads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "manxiang.txt");  //保存到公共下载目录

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Overwrites any earlier id, so only the newest request is followed.
                mTaskId = manager.enqueue(request);

                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; catching it makes unregister-then-register work whether or not a
                // receiver is active.
                try {
                    unregisterReceiver(receiver_main_webview); //先注销，避免重复注册
                } catch (RuntimeException e) {

                }

                //注册广播接收者，监听下载状态
                registerReceiver(receiver_main_webview,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            }
        });
    }

    /**
     * Receives download-complete broadcasts, but queries only mTaskId, so other downloads are
     * ignored unless their id matches. On success it parses the version file and, if a newer
     * version is listed, opens the update dialog.
     */
    private BroadcastReceiver receiver_main_webview = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, ">>>   onReceive  ------------------------");
            DownloadManager.Query query = new DownloadManager.Query();
            // Ties the query to the version-file download enqueued last.
            query.setFilterById(mTaskId);

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(query);

            // No row means the download is gone; the cursor is still closed below.
            if (cursor.moveToFirst()) {
                //下载状态
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Paused and pending fall through into the running case, so all three only log.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.d(TAG, ">>>下载暂停");
                    case DownloadManager.STATUS_PENDING:
                        Log.d(TAG, ">>>下载延迟");
                    case DownloadManager.STATUS_RUNNING:
                        Log.d(TAG, ">>>正在下载");
                        break;
                    // Only a successful download leads to reading and comparing versions.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(TAG, ">>>下载完成");
                        //读取下载目录中的json文件
                        final String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "manxiang.txt";
                        Log.d(TAG, "  downloadPath == " + downloadPath);

                        // File existence is checked again because the file could have been removed
                        // after the download finished.
                        if (new File(downloadPath).exists()) {
                            final String json = loadFromSDFile(downloadPath);
                            Log.d(TAG, "  json ---- == " + json);

                            // loadFromSDFile returns null on a read error; null or empty text
                            // skips the version check.
                            if (json != null && json.length() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // This break leaves the switch, and no update check happens
                                    // when the file lacks "version_newest".
                                    if (!jsonObject.has("version_newest")) break;

                                    //最新版本
                                    GlobalData.version_newest = jsonObject.getString("version_newest");

                                    // A negative result is treated as the installed version being
                                    // older than the listed one; an equal or newer installed
                                    // version shows no dialog.
                                    if (GlobalData.compareVersion(GlobalData.version, GlobalData.version_newest) < 0) {

                                        // The thread only calls getNewApkFileDownloadUrl, which
                                        // posts its dialog back to the UI thread anyway.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The APK path is fixed under "lastest/" and does
                                                // not include version_newest.
                                                String apk_download_url = GlobalData.url_version_update + "lastest/" + "manxiangshuju.apk";
                                                getNewApkFileDownloadUrl(apk_download_url);

                                            }
                                        }).start();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.d(TAG, ">>>下载失败");
                        break;
                }
            }
            // Closed on every path, including the early breaks above.
            cursor.close();

        }
    };

    //读取本地内存  manxiang.txt 中的json
    private String loadFromSDFile(String downloadPath) {
        // Stays null when reading fails, which is what the receiver tests.
        String result = null;
        try {
            File file = new File(downloadPath);
            //读取的内容
            byte[] readBytes = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                // A single read call is used to fill the buffer.
                fis.read(readBytes);
            }
            // Decoded as UTF-8, independent of the platform charset.
            result = new String(readBytes, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            // This runs on the receiver's main thread, so showing a toast here is allowed.
            Toast.makeText(ActivityMainWebView.this, "没有找到指定文件", Toast.LENGTH_SHORT).show();
        }

        // Returns the file text, or null after any exception.
        return result;

    }

    //---------------------------------------------------------------------------------------- 网络请求,初始化回调
    private void initCallBack() {
        // Builds the callback that drives the progress dialog and the isdownloading flag, and
        // installs the downloaded APK only after the package check.
        downloadCallBack = new InstallUtils.DownloadCallBack() {

            @Override
            public void onStart() {
                Log.i(TAG, "InstallUtils---onStart");
                // Set before the dialog appears so a refresh that happens during the download
                // skips the version check.
                isdownloading = true;

                //loading...
                progressDialog = new ProgressDialog(ActivityMainWebView.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The user can dismiss the dialog; the callbacks still call setProgress and
                // dismiss on the same instance.
                progressDialog.setCancelable(true);
                progressDialog.show();

            }

            @Override
            public void onComplete(String path) {
                Log.i(TAG, "InstallUtils---onComplete:" + path);

                // Cleared before verification, so a rejected APK also allows a later update check.
                isdownloading = false;

                //安装包须与当前应用包名及签名一致
                if (!isSignedLikeThisApp(path)) {
                    // A package or signature mismatch ends the flow here, with no install and the
                    // dialog closed.
                    Log.i(TAG, "InstallUtils---onComplete: package or signature mismatch");
                    if (progressDialog != null) progressDialog.dismiss();
                    return;
                }

                // Both install outcomes close the dialog; only a failure shows a toast.
                InstallUtils.installAPK(ActivityMainWebView.this, path, new InstallUtils.InstallCallBack() {
                    @Override
                    public void onSuccess() {
                        //关闭
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onFail(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(ActivityMainWebView.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoading(long total, long current) {
                Log.i(TAG, "InstallUtils----onLoading:-----total:" + total + ",current:" + current);

                // The multiplication is done in long before the cast, so large sizes do not
                // overflow int; a total of 2,000,000 and a current of 500,000 give 25. The
                // division requires total to be non-zero.
                final int value = (int) ((current * 100) / total);
                progressDialog.setProgress(value);

            }

            @Override

            public void onFail(Exception e) {
                // A download failure clears the flag, closes the dialog and shows a toast.
                Log.i(TAG, "InstallUtils---onFail:" + e.getMessage());
                isdownloading = false;
                progressDialog.dismiss();
                Toast.makeText(ActivityMainWebView.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cancle() {
                // Cancelling only logs; isdownloading is not reset here.
                Log.i(TAG, "InstallUtils---cancle");

            }
        };
    }

    /**
     * Returns true only when the APK at apkPath declares this app's package name and its signature
     * array equals the installed app's array element by element in the same order. A missing
     * archive, missing signatures or an unknown package gives false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // An empty signature array on the archive is rejected even if the installed array is
            // also empty.
            return installed.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's package should always be found; any lookup failure counts as a
            // mismatch.
            return false;
        }
    }

    /**
     * Shows a confirmation dialog naming GlobalData.version_newest; confirming starts an
     * InstallUtils download of apk_download_url into a file named "update", reported through the
     * shared downloadCallBack.
     */
    private void getNewApkFileDownloadUrl(final String apk_download_url) {
        Log.d(TAG, "getNewApkFileDownloadUrl apk_download_url == " + apk_download_url);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because callers run on a worker thread.
                TextView msgText= new TextView(ActivityMainWebView.this);
                msgText.setText("新版本" + GlobalData.version_newest + "，请确定下载安装！" );
                msgText.setPadding(10, 40, 10, 30);
                msgText.setGravity(Gravity.CENTER);
                msgText.setTextSize(14f);

                DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Confirming starts the download; the callback's onStart then opens
                            // the progress dialog.
                            case DialogInterface.BUTTON_POSITIVE:
                                Log.d(TAG, " 跳转链接    到浏览器 ----------------------------- ");
                                Log.d(TAG, " 跳转链接    path_new_apk = " + apk_download_url);

                                //下载并安装新版本
                                InstallUtils.with(ActivityMainWebView.this)
                                        .setApkUrl(apk_download_url)
                                        .setApkName("update")
                                        .setCallBack(downloadCallBack)
                                        //开始下载
                                        .startDownload();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                // Only a confirm button is added; the update can be skipped only by dismissing the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainWebView.this);
                builder.setTitle("温馨提示").setView(msgText).setPositiveButton("确定", dialogOnclicListener);
                builder.create().show();

            }
        });

    }

    //返回上一个页面
    @Override
    public void onBackPressed() {
        // Acts only when the WebView has history; otherwise the press is consumed and the activity
        // stays open, because super is never called.
        if (mWebView.canGoBack()) {
            //返回首页
            mWebView.goBack();

            //支付完成返回首页
            if (mWebView.getUrl().contains("apppay")) {
                // Leaving a payment page steps back up to three more entries, each guarded by
                // canGoBack, so the walk stops at the start of the history.
                Log.d(TAG, "onBackPressed  mWebView.getUrl() == " + mWebView.getUrl());
                if (mWebView.canGoBack()) mWebView.goBack();
                if (mWebView.canGoBack()) mWebView.goBack();
                if (mWebView.canGoBack()) mWebView.goBack();

            }

            //进行刷新检查
            refreshLayout.autoRefresh();
            // The autoRefresh call above fires the refresh listener, so going back also rechecks
            // the login, subject to the 3 s gate.
            return;
        }
    }

    @Override
    protected void onStart() {
        // Clears a download flag left over from before the activity was stopped.
        isdownloading = false;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Same reset when the activity comes back from stopped.
        isdownloading = false;
        super.onRestart();
    }

    @Override
    protected void onPause() {

        try {
            // While paused the receiver is unregistered, so a version file that completes in the
            // background is not processed; the catch covers the case where it was never
            // registered.
            unregisterReceiver(receiver_main_webview); //注销下载状态广播
        } catch (RuntimeException e) {

        }
        Log.d(TAG, "ActivityMainWebView  onPause ---- ");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "ActivityMainWebView  onResume ---- ");


        //从支付页面返回时刷新
        if (mWebView.getUrl().contains("apppay")) {
            // Returning to the activity while a payment page is shown reloads that page.
            Log.d(TAG, "onBackPressed  mWebView.getUrl() == " + mWebView.getUrl());
            mWebView.reload();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // Same guarded unregister as onPause, for when onDestroy runs without a registered
            // receiver.
            unregisterReceiver(receiver_main_webview); //注销下载状态广播
        } catch (RuntimeException e) {

        }
        Log.d(TAG, "ActivityMainWebView  onDestroy ---- ");
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------- 内部类
    /**
     * js 调用原生 的消息方法
     */
    private final class Contact {
        /**
         * Called from page JavaScript on a WebView background thread, not the UI thread.
         * "selectbegin", "selectend" and any unknown message do nothing.
         */
        @JavascriptInterface
        public void showMsg(final String msg) {
            Log.d(TAG, "Contact showMsg msg == " + msg);
            //1.选择起始/结束：不处理
            if (msg.equals("selectbegin") || msg.equals("selectend")) {

            }
            //2.连麦
            else if (msg.equals("conversion")) {
                //跳转到连麦页面
                Intent intent1 = new Intent(ActivityMainWebView.this, ActivityLianMai.class);
                // Same screen the audio button opens.
                ActivityMainWebView.this.startActivity(intent1);

            }
            //3.设置
            else if (msg.equals("setting")) {
                //跳转到设置页面
                Intent intent1 = new Intent(ActivityMainWebView.this, SheZhiActivity.class);
                // Opens the settings screen; this activity stays underneath.
                ActivityMainWebView.this.startActivity(intent1);

            }
        }
    }

}
