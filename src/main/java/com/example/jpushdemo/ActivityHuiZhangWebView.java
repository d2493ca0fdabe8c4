/*
 * Loads a web page into a WebView by posting the stored user name and password to
 * GlobalData.url_huizhang, and on each pull-to-refresh reloads that page and checks for an app
 * update. The check downloads manxiang.txt into the public Downloads folder through
 * DownloadManager. The broadcast receiver reads its version_newest field and, when
 * GlobalData.compareVersion reports the installed version below it, offers an APK download through
 * InstallUtils, whose callbacks drive a progress dialog and the install. isdownloading is shared
 * by the refresh thread, the InstallUtils callbacks and the lifecycle methods, and no new check
 * starts while it is true. Loading the logout path clears the saved password and opens
 * LoginActivity.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ManXiangAppStore.R;
import com.maning.updatelibrary.InstallUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHuiZhangWebView extends Activity {

    private WebView mWebView;

    private String TAG = "tff";
    private InstallUtils.DownloadCallBack downloadCallBack;
    private android.app.ProgressDialog progressDialog;
    /**
     * Set true when an APK download starts and false when it completes or fails, and again in
     * onCreate, onStart and onRestart; while it is true a refresh skips the version check.
     */
    private boolean isdownloading = false;
    /**
     * Id of the latest manxiang.txt download; the receiver queries only this id, whichever
     * download fired the broadcast.
     */
    private long mTaskId;

    public static String webview_home_button_click_name = "";
    public static String webview_url = "";
    public static String webview_registerid = "YOUR_JPUSH_REGISTRATION_ID";
    public static String webview_token = "";
    public static String webview_date = "";
    public static String webview_data = "";
    /**
     * Written by onPageStarted and onRefresh and read by onBackPressed to decide whether the page
     * history may be stepped back.
     */
    public static String webview_url_current = "";
    private RefreshLayout refreshLayout;

    private Button button_back, button_erweima;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huizhangwebview);

        mWebView = findViewById(R.id.activity_main_webview);

        button_back = findViewById(R.id.button_back);
        button_erweima = findViewById(R.id.button_erweima);

        isdownloading = false;

        // Initialises the ZXing library's display settings with this activity as context.
        ZXingLibrary.initDisplayOpinion(this);

        refreshLayout = findViewById(R.id.refreshLayout_webview);
        // Only pull-down refresh is used; load-more at the bottom is turned off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableFooterTranslationContent(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                mWebView.reload();
                Log.d("tff", "ActivityHuiZhangWebView setOnRefreshListener 111 ----");
                // reload() returns before the page loads again, so this reads the URL that is
                // being reloaded.
                webview_url_current = mWebView.getUrl();
                Log.d("tff", "ActivityHuiZhangWebView webview_url == " + webview_url);
                Log.d("tff", "ActivityHuiZhangWebView webview_url_current == " + webview_url_current);
                // Ends the refresh spinner after 1000 ms, whether or not the page has finished
                // loading.
                refreshlayout.finishRefresh(1000);

                // Runs off the UI thread, though getVersionJsonFile posts its work back to the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isdownloading) {
                            // getVersionJsonFile logs this path but builds the same URL again for
                            // the actual request.
                            String path_json = GlobalData.url_version_update + GlobalData.version + "/" + "manxiang.txt";
                            getVersionJsonFile(path_json);
                        }
                    }
                }).start();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("tff", "onPageStarted --- url == " + url);
                webview_url_current = url;
                // Any page load whose URL contains the logout path sets isauto to "2" and clears
                // the password, in memory and in the "User" preferences. commit() writes them
                // synchronously before LoginActivity is started.
                if(url.contains("kugou/public/index.php/clanapp/login/loginout")){
                    GlobalData.isauto = "2";
                    GlobalData.user_password = "";
                    SharedPreferences preferences = getSharedPreferences("User", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("user_password", GlobalData.user_password);
                    editor.putString("isauto", GlobalData.isauto);
                    editor.commit();
                    Intent intent = new Intent(ActivityHuiZhangWebView.this, LoginActivity.class);
                    ActivityHuiZhangWebView.this.startActivity(intent);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("tff", "onPageFinished --- url == " + url);
                super.onPageFinished(view, url);
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);    //是否使用缓存
        webSettings.setDomStorageEnabled(true);   //是否使用缓存DOM 缓存的

        webSettings.setAllowFileAccessFromFileURLs(true);

        // Form-encoded POST body; Uri.encode escapes reserved characters, so a name "a b&c" is
        // sent as "a%20b%26c" and cannot break the key=value pairs.
        String huizhang_data = "username=" + Uri.encode(GlobalData.user_name) + "&password=" + Uri.encode(GlobalData.user_password);

        mWebView.postUrl(GlobalData.url_huizhang, huizhang_data.getBytes());
        // Must run before any update dialog can appear, since the dialog's positive button passes
        // downloadCallBack to InstallUtils.
        initCallBack();

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tff", "button_back----");
                // Goes through the overridden onBackPressed, which only steps back in page history
                // and never closes the activity.
                onBackPressed();
            }
        });

    }


    /**
     * Deletes any old copy, enqueues the new download and registers the completion receiver, all
     * on the UI thread.
     */
    private void getVersionJsonFile(String path_json) {
        Log.d("tff", "getVersionFile path_json == " + path_json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    String downloadPath = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath()
                            + File.separator + "manxiang.txt";
                    File file = new File(downloadPath);
                    if (file.exists()) {
                        // Removes the earlier copy so the fixed path the receiver reads does not
                        // still hold an old file.
                        file.delete();
                        Log.d("tff", " 找到文件所在的路径并删除该文件 ffff ");
                    } else {
                        Log.d("tff", "manxiang.txt 文件不存在 ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String json_url = GlobalData.url_version_update + GlobalData.version + "/" + "manxiang.txt";

                Log.d("tff", " getVersionJsonFile Uri.parse(json_url) == " + Uri.parse(json_url));

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(json_url));
                System.currentTimeMillis();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "manxiang.txt");
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                mTaskId = downloadManager.enqueue(request);

                // Unregistering a receiver that is not registered throws, so the exception is
                // swallowed. This keeps a single registration across repeated refreshes.
                try {
                    unregisterReceiver(receiver_huizhang_webview);
                } catch (RuntimeException e) {
                }
                registerReceiver(receiver_huizhang_webview, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }

    /**
     * Handles DownloadManager completion broadcasts. Only the successful state leads to further
     * work; paused, pending, running and failed states are just logged.
     */
    private BroadcastReceiver receiver_huizhang_webview = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("tff", ">>>   onReceive  ------------------------");

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mTaskId);
            Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
            // An id with no row in the download table yields an empty cursor, and nothing is done.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED://下载暂停
                        Log.d("tff", ">>>下载暂停");
                    case DownloadManager.STATUS_PENDING://下载延迟
                        Log.d("tff", ">>>下载延迟");
                    case DownloadManager.STATUS_RUNNING://正在下载
                        Log.d("tff", ">>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL://下载完成
                        Log.d("tff", ">>>下载完成");
                        String downloadPath = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath()
                                + File.separator + "manxiang.txt";

                        Log.d("tff", "  downloadPath == " + downloadPath);
                        File file = new File(downloadPath);
                        if (file.exists()) {
                            // Returns null if the file cannot be read, and the check below then
                            // skips the JSON step.
                            String loadJson = loadFromSDFile(downloadPath);
                            Log.d("tff", "  json ---- == " + loadJson);
                            if (loadJson != null && loadJson.length() > 0) {
                                try {
                                    JSONObject jb_json = new JSONObject(loadJson);
                                    // A file without version_newest, or with malformed JSON,
                                    // leaves GlobalData.version_newest unchanged and offers no
                                    // update.
                                    if (jb_json.has("version_newest")) {
                                        GlobalData.version_newest = jb_json.getString("version_newest");
                                        if (GlobalData.compareVersion(GlobalData.version, GlobalData.version_newest) < 0) {
                                            // The dialog is built on the UI thread by
                                            // getNewApkFileDownloadUrl; this thread only hands off
                                            // to it.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The APK path is fixed under "lastest/" and does
                                                    // not include version_newest.
                                                    String path_new_apk = GlobalData.url_version_update + "lastest/manxiangshuju.apk";
                                                    getNewApkFileDownloadUrl(path_new_apk);
                                                }
                                            }).start();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case DownloadManager.STATUS_FAILED://下载失败
                        Log.d("tff", ">>>下载失败");
                        break;
                }
            }
            // Closed on every path, including the empty-cursor case.
            c.close();
        }
    };


    // 打开路径的文件
    private String loadFromSDFile(String fname) {
        // Reads the whole file into one buffer sized to its length and decodes it as UTF-8. On any
        // exception it shows a toast and returns null.
        String result = null;

        try {
            File file = new File(fname);
            // The length is cast to int, so the buffer size assumes a file under 2 GB.
            byte[] buf = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(buf);
            }
            result = new String((buf), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "没有找到指定文件", Toast.LENGTH_SHORT).show();
        }
        return result;
    }


    /**
     * Builds the listener passed to InstallUtils. onStart creates progressDialog, which onLoading,
     * onComplete and onFail then use.
     */
    private void initCallBack() {
        downloadCallBack = new InstallUtils.DownloadCallBack() {
            @Override
            public void onStart() {
                Log.i(TAG, "InstallUtils---onStart");
                // Setting this first blocks refreshes from starting another version check while
                // the APK downloads.
                isdownloading = true;
                // 开始下载
                progressDialog = new android.app.ProgressDialog(ActivityHuiZhangWebView.this);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);//设置水平进度条
                // The back key may dismiss the dialog.
                progressDialog.setCancelable(true);//设置进度条是否可以按退回键取消
                progressDialog.show();
            }

            @Override
            public void onComplete(String path) {
                Log.i(TAG, "InstallUtils---onComplete:" + path);
                // Cleared before installing, so a refresh during the install step may check for
                // updates again.
                isdownloading = false;
                // 下载完成后安装
                InstallUtils.installAPK(ActivityHuiZhangWebView.this, path, new InstallUtils.InstallCallBack() {
                    @Override
                    public void onSuccess() {
                        // 安装成功回调
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFail(Exception e) {
                        // 安装失败回调
                        progressDialog.dismiss();
                        Toast.makeText(ActivityHuiZhangWebView.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoading(long total, long current) {
                Log.i(TAG, "InstallUtils----onLoading:-----total:" + total + ",current:" + current);
                // Multiplies before dividing so integer division keeps precision: total 2,000,000
                // and current 500,000 give 50,000,000 / 2,000,000 = 25.
                int percent = (int) (current * 100 / total);
                progressDialog.setProgress(percent);
            }

            @Override
            public void onFail(Exception e) {
                Log.i(TAG, "InstallUtils---onFail:" + e.getMessage());
                // 下载失败
                isdownloading = false;
                progressDialog.dismiss();
                Toast.makeText(ActivityHuiZhangWebView.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cancle() {
                Log.i(TAG, "InstallUtils---cancle");
                // 下载取消
            }
        };
    }

    /**
     * Shows a confirmation dialog on the UI thread, and a positive click starts the APK download
     * through InstallUtils.
     */
    private void getNewApkFileDownloadUrl(final String path_new_apk) {
        Log.d("tff", "getNewApkFileDownloadUrl apk_download_url == " + path_new_apk);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = new TextView(ActivityHuiZhangWebView.this);
                textView.setText("新版本" + GlobalData.version_newest + "，请确定下载安装！");
                textView.setPadding(10, 40, 10, 30);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(14);
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the positive button is attached, so only BUTTON_POSITIVE is
                        // handled; closing the dialog any other way starts nothing.
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Log.d("tff", " 跳转链接    到浏览器 ----------------------------- ");
                                Log.d("tff", " 跳转链接    path_new_apk = " + path_new_apk);
                                // Downloads the APK under the name "update" and reports through
                                // downloadCallBack, which shows progress and then calls
                                // installAPK.
                                InstallUtils
                                        .with(ActivityHuiZhangWebView.this)
                                        //必须-下载地址
                                        .setApkUrl(path_new_apk)
                                        .setApkName("update")
                                        //非必须-下载回调
                                        .setCallBack(downloadCallBack)//设置下载监听
                                        .startDownload();
                                break;
                        }
                    }
                };

                // 构造器AlertDialog.Builder
                AlertDialog.Builder mDialog = new AlertDialog.Builder(ActivityHuiZhangWebView.this);
                // 设置内容
                mDialog.setTitle("温馨提示");
                // A custom TextView replaces setMessage so padding, centring and text size can be
                // set.
                mDialog.setView(textView);
                // 积极的确定按钮 ，记得给按钮绑定事件
                mDialog.setPositiveButton("确定", ocl);
                AlertDialog dialog = mDialog.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Steps back in page history unless the current URL is the index page. When there is no
        // history, or on the index page, the press does nothing, so this activity is never closed
        // by back.
        if (mWebView.canGoBack()) {//判断webView是否可以返回
            if (webview_url_current.contains("kugou/public/index.php/clanapp/index/index.html")) {
                // 已在首页，不再返回
            } else {
                mWebView.goBack();//返回上一层
            }
        }
    }

    @Override
    protected void onStart() {
        // Cleared on every start so that a flag left set by an earlier download does not block
        // refresh checks.
        isdownloading = false;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Same reset as onStart, done when the activity returns from the stopped state.
        isdownloading = false;
        super.onRestart();
    }


    @Override
    protected void onPause() {
        try {
            // A download that completes while the activity is paused is not handled; the next
            // refresh registers the receiver again.
            unregisterReceiver(receiver_huizhang_webview);
        } catch (RuntimeException e) {
        }
        Log.d("tff", "ActivityHuiZhangWebView  onPause ---- ");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Repeated here because onPause may already have unregistered; the swallowed exception
            // covers that case.
            unregisterReceiver(receiver_huizhang_webview);
        } catch (RuntimeException e) {
        }
        Log.d("tff", "ActivityHuiZhangWebView  onDestroy ---- ");
        super.onDestroy();
    }
}
