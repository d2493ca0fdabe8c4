/*
 * Builds a settings screen whose six push-category switches are mirrored into the "User"
 * preferences file and, on every toggle, posted to the server from a background thread. Tapping
 * the update row starts a DownloadManager download of a version manifest; receiver_shezhi reads
 * that file when the download completes, compares version_newest with GlobalData.version, and
 * either reports the app is current or offers the new APK, which InstallUtils downloads and
 * installs through downloadCallBack. The shared progressDialog field is created by the update
 * click and dismissed or replaced by the receiver and callbacks. Logging out posts to the server
 * in the background while local auto-login data is cleared.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ManXiangAppStore.R;
import com.maning.updatelibrary.InstallUtils;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCheckedChangeListener itself so all six switches share one onCheckedChanged
 * handler, which tells them apart by view id.
 */
public class SheZhiActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    /**
     * Log tag used by many of the log calls here; several calls pass the same literal directly
     * instead.
     */
    private String TAG = "tff";
    private Button button_back;
    private Button button_zhezhi_tuichu;
    private RelativeLayout view_fankui;
    private RelativeLayout view_check_update;
    private RelativeLayout view_douyin;
    private Switch switch_shouru;
    private Switch switch_paihang;
    private Switch switch_duanshiping;
    private Switch switch_tuisong;
    private Switch switch_shijian;
    private Switch switch_tuhaotuisong;
    /**
     * Shared across the update flow: shown as a spinner by the update click, kept up while the
     * manifest downloads and while the prompt shows, then replaced by a horizontal bar in
     * downloadCallBack.onStart; the receiver's result branches and most download callbacks dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * DownloadManager id of the latest manifest download, set by getVersionJsonFile and used by
     * the receiver to query only that download's row.
     */
    private long mTaskId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shezhi);
        // initUI needs the layout set first, since it looks up every view by id.
        initUI();
    }

    /**
     * Binds views, restores switch states from preferences, then attaches listeners; it ends by
     * building downloadCallBack so the callback exists before any update prompt can pass it on.
     */
    private void initUI() {

        switch_shouru = findViewById(R.id.switch_shouru);
        switch_paihang =  findViewById(R.id.switch_paihang);
        switch_duanshiping =  findViewById(R.id.switch_duanshiping);
        switch_tuisong =  findViewById(R.id.switch_tuisong);
        switch_shijian =  findViewById(R.id.switch_shijian);
        switch_tuhaotuisong =  findViewById(R.id.switch_tuhaotuisong);

        button_back = (Button) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "button_back----");
                // The back button behaves like the system back key and closes this screen.
                onBackPressed();
            }
        });

        view_fankui = (RelativeLayout) findViewById(R.id.view_fankui);
        view_fankui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback row only logs; it opens nothing.
                Log.d(TAG, "view_fankui----");
            }
        });

        view_check_update = (RelativeLayout) findViewById(R.id.view_check_update);
        view_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "view_check_update----");

                // The spinner stays up until the receiver or a download callback dismisses it; it
                // is cancelable so the user can close it if no result arrives.
                SheZhiActivity.this.progressDialog = ProgressDialog.show(SheZhiActivity.this, "","版本检测中，请稍后......");
                progressDialog.setCancelable(true);

                // The manifest URL is the update base, then the current version, then
                // /manxiang.txt; for example base B and version 1.2 give B + "1.2/manxiang.txt".
                String filename = GlobalData.url_version_update + GlobalData.version + "/manxiang.txt";
                // This only enqueues the download; the result is handled later in receiver_shezhi.
                getVersionJsonFile(filename);
            }
        });

        view_douyin = (RelativeLayout) findViewById(R.id.view_douyin);
        view_douyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "view_douyin----");
                // Opens ZhuanHuanActivity on top of this screen without finishing it.
                Intent intent = new Intent(SheZhiActivity.this, ZhuanHuanActivity.class);
                SheZhiActivity.this.startActivity(intent);
            }
        });

        // Each flag is the string "1" or "0" written by onCheckedChanged; a missing key reads as
        // the empty default.
        String switch_shouru2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_shouru", "");
        String switch_paihang2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_paihang", "");
        String switch_duanshiping2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_duanshiping", "");
        String switch_tuisong2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_tuisong", "");
        String switch_shijian2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_shijian", "");
        String switch_tuhaotuisong2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).getString("switch_tuhaotuisong", "");

        // Only the exact string "0" turns a switch off; "1", the empty default or any other value
        // turns it on, so with no saved flags all six switches show as on.
        if(switch_shouru2.equals("0")){
            switch_shouru.setChecked(false);
        } else {
            switch_shouru.setChecked(true);
        }

        if(switch_paihang2.equals("0")){
            switch_paihang.setChecked(false);
        } else {
            switch_paihang.setChecked(true);
        }

        if(switch_duanshiping2.equals("0")){
            switch_duanshiping.setChecked(false);
        } else {
            switch_duanshiping.setChecked(true);
        }

        if(switch_tuisong2.equals("0")){
            switch_tuisong.setChecked(false);
        } else {
            switch_tuisong.setChecked(true);
        }

        if(switch_shijian2.equals("0")){
            switch_shijian.setChecked(false);
        } else {
            switch_shijian.setChecked(true);
        }

        if(switch_tuhaotuisong2.equals("0")){
            switch_tuhaotuisong.setChecked(false);
        } else {
            switch_tuhaotuisong.setChecked(true);
        }

        // Listeners are attached only after the restored states are set, so restoring does not
        // fire onCheckedChanged, rewrite preferences or post to the server.
        switch_shouru.setOnCheckedChangeListener(this);
        switch_paihang.setOnCheckedChangeListener(this);
        switch_duanshiping.setOnCheckedChangeListener(this);
        switch_tuisong.setOnCheckedChangeListener(this);
        switch_shijian.setOnCheckedChangeListener(this);
        switch_tuhaotuisong.setOnCheckedChangeListener(this);

        button_zhezhi_tuichu = (Button) findViewById(R.id.button_zhezhi_tuichu);
        button_zhezhi_tuichu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Network I/O may not run on the Android main thread, so the server logout runs on
                // its own thread while the local clean-up below proceeds at once without waiting
                // for it.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        SheZhiActivity.this.login_out();
                    }

                }).start();


                // The same values go to GlobalData and to preferences below, so the in-memory copy
                // and the stored copy agree.
                GlobalData.isauto = "2";
                GlobalData.user_password = "";

                // 清空保存的密码并关闭自动登录
                SharedPreferences.Editor editor = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                editor.putString("user_password", GlobalData.user_password);
                editor.putString("isauto", "2");
                // commit writes synchronously, so the cleared values are stored before the next
                // screen starts.
                editor.commit();

                // 跳转到登录页面
                Intent intent = new Intent(SheZhiActivity.this, LoginActivity.class);
                // This screen is not finished, so it stays on the back stack beneath the login
                // screen.
                SheZhiActivity.this.startActivity(intent);

            }
        });

        // Must run before the user can reach the update prompt's positive button, which hands
        // downloadCallBack to InstallUtils.
        initCallBack();

    }

    /**
     * Handles download-complete broadcasts by querying DownloadManager for the mTaskId row; the
     * broadcast's own extras are not read.
     */
    private BroadcastReceiver receiver_shezhi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("tff", ">>>   onReceive  ------------------------");

            DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // Filtering by mTaskId limits the cursor to the manifest download; if that row no
            // longer exists moveToFirst is false and only the cursor close runs.
            query.setFilterById(mTaskId);
            Cursor cursor = dManager.query(query);
            //移动到第一位
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Paused, pending and running fall through to the single break and only log,
                // leaving the spinner up; only the successful and failed statuses end the check.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.d("tff", ">>>下载暂停");
                    case DownloadManager.STATUS_PENDING:
                        Log.d("tff", ">>>下载延迟");
                    case DownloadManager.STATUS_RUNNING:
                        Log.d("tff", ">>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d("tff", ">>>下载完成");

                        // This is the same fixed path getVersionJsonFile downloads to: the public
                        // Downloads directory plus manxiang.txt.
                        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "manxiang.txt";

                        Log.d("tff", "  downloadPath == " + downloadPath);

                        File file = new File(downloadPath);

                        // A missing file, an empty file and a manifest without version_newest all
                        // end the same way: spinner dismissed and the already-latest dialog shown.
                        if (file.exists()) {
                            String jsonString = loadFromSDFile(downloadPath);

                            Log.d(TAG, "  json 111 ---- == " + jsonString);

                            // loadFromSDFile returns null after a read error, so that case also
                            // takes the already-latest branch below.
                            if (jsonString != null && jsonString.length() > 0) {
                                //解析成json对象。
                                JSONObject jsonObj = null;
                                try {
                                    jsonObj = new JSONObject(jsonString);

                                    if (jsonObj.has("version_newest")) {
                                        GlobalData.version_newest = jsonObj.getString("version_newest");

                                        // A negative compareVersion result means the installed
                                        // version is older than version_newest; zero or positive
                                        // takes the already-latest branch.
                                        if (GlobalData.compareVersion(GlobalData.version, GlobalData.version_newest) < 0) {
                                            // The spinner is not dismissed on this branch; it
                                            // stays behind the prompt until
                                            // downloadCallBack.onStart dismisses and replaces it.
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    TextView tv = new TextView(SheZhiActivity.this);
                                                    tv.setText("新版本" + GlobalData.version_newest + "，请点击确定下载安装！");
                                                    tv.setPadding(10, 40, 10, 30);
                                                    tv.setGravity(Gravity.CENTER);
                                                    tv.setTextSize(14.0f);

                                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Only the positive button starts the download; the
                                                            // dialog sets no other buttons.
                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                Log.d(TAG, " 跳转链接    到浏览器 ----------------------------- ");
                                                                // The APK comes from a fixed "lastest" path under
                                                                // the update base, not from the versioned folder the
                                                                // manifest was read from.
                                                                String path_new_apk = GlobalData.url_version_update + "lastest/manxiangshuju.apk";
                                                                Log.d(TAG, " 跳转链接    path_new_apk = " + path_new_apk);

                                                                // InstallUtils downloads the APK under the name
                                                                // "update" and reports progress, completion and
                                                                // failure through downloadCallBack from
                                                                // initCallBack.
                                                                InstallUtils.with(SheZhiActivity.this)
                                                                        //必须-下载地址
                                                                        .setApkUrl(path_new_apk)
                                                                        //非必须-在Url为下载地址的时候，自己命名
                                                                        .setApkName("update")
                                                                        //非必须-下载回调
                                                                        .setCallBack(downloadCallBack)
                                                                        //开始下载
                                                                        .startDownload();

                                                            }
                                                        }
                                                    };

                                                    new AlertDialog.Builder(SheZhiActivity.this).setTitle("温馨提示").setView(tv).setPositiveButton("确定", listener).create().show();
                                                }
                                            });
                                        }else{
                                            // The spinner is dismissed first so it does not sit
                                            // over the result dialog.
                                            SheZhiActivity.this.progressDialog.dismiss();
                                            TextView tv = new TextView(SheZhiActivity.this);
                                            tv.setText("已经是最新版本了");
                                            tv.setPadding(10, 60, 10, 50);
                                            tv.setGravity(Gravity.CENTER);
                                            tv.setTextSize(18.0f);
                                            new AlertDialog.Builder(SheZhiActivity.this).setView(tv).create().show();
                                        }
                                    } else {
                                        SheZhiActivity.this.progressDialog.dismiss();
                                        TextView tv = new TextView(SheZhiActivity.this);
                                        tv.setText("已经是最新版本了");
                                        tv.setPadding(10, 60, 10, 50);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setTextSize(18.0f);
                                        new AlertDialog.Builder(SheZhiActivity.this).setView(tv).create().show();
                                    }
                                } catch (JSONException e) {
                                    // Manifest text that is not valid JSON ends the check with a
                                    // short failure toast instead of a dialog.
                                    e.printStackTrace();
                                    SheZhiActivity.this.progressDialog.dismiss();
                                    Toast.makeText(SheZhiActivity.this, "版本检测失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                SheZhiActivity.this.progressDialog.dismiss();
                                TextView tv = new TextView(SheZhiActivity.this);
                                tv.setText("已经是最新版本了");
                                tv.setPadding(10, 60, 10, 50);
                                tv.setGravity(Gravity.CENTER);
                                tv.setTextSize(18.0f);
                                new AlertDialog.Builder(SheZhiActivity.this).setView(tv).create().show();
                            }

                        } else {
                            SheZhiActivity.this.progressDialog.dismiss();
                            TextView tv = new TextView(SheZhiActivity.this);
                            tv.setText("已经是最新版本了");
                            tv.setPadding(10, 60, 10, 50);
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextSize(18.0f);
                            new AlertDialog.Builder(SheZhiActivity.this).setView(tv).create().show();
                        }

                        break;
                    // A failed manifest download ends the check the same way as a JSON error.
                    case DownloadManager.STATUS_FAILED:
                        Log.d("tff", ">>>下载失败");
                        SheZhiActivity.this.progressDialog.dismiss();
                        Toast.makeText(SheZhiActivity.this, "版本检测失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // The cursor is closed on every path, including when no row matched.
            cursor.close();
        }
    };



    // 下载版本更新说明文件到本地
    private void getVersionJsonFile(String filename) {
        // Enqueues the manifest download and registers receiver_shezhi; the call returns at once
        // and the outcome arrives in the receiver.
        Log.d("tff", "getVersionFile filename == " + filename);

        // 删除已存在的该文件
        try{
            // The old copy is deleted first so the receiver, which reads this fixed path, cannot
            // parse a file left from an earlier check; if no file exists, delete returns false
            // without throwing.
            String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "manxiang.txt";

            File file = new File(downloadPath );
            file.delete();
            Log.d("tff", " 找到文件所在的路径并删除该文件 ffff ");
        } catch(Exception e){
            e.printStackTrace();
        }

        DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri url = Uri.parse(filename);
        DownloadManager.Request request = new DownloadManager.Request(url);
        long currentTimeMillis = System.currentTimeMillis();
        // The destination matches the path the receiver reads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "manxiang.txt");
        // enqueue returns the id the receiver filters on; a new check overwrites the previous id.
        mTaskId = dManager.enqueue(request);
        //注册广播接收者，监听下载状态
        try{
            // Unregistering first keeps a single registration across repeated checks;
            // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
            // receiver is not registered, and that is swallowed.
            unregisterReceiver(receiver_shezhi);
        } catch(RuntimeException e){}
        registerReceiver(receiver_shezhi, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //读取Sdcard中文件
    private String loadFromSDFile(String filepath) {
        // Returns the whole file decoded as UTF-8, or null after any exception, in which case a
        // toast is shown.
        String result = null;

        try{

            File file = new File(filepath);

            // The buffer is sized from the file length, so a 120-byte manifest gets a 120-byte
            // array.
            byte[] buffer = new byte[(int) file.length()];

            // try-with-resources closes the stream even if read throws.
            try (FileInputStream fin = new FileInputStream(file)) {
                fin.read(buffer);
            }

            result = new String(buffer, "UTF-8");

        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this, "没有找到指定文件", Toast.LENGTH_SHORT).show();
        }

        return result;
    }





    /**
     * Stays null until initCallBack runs at the end of initUI.
     */
    private InstallUtils.DownloadCallBack downloadCallBack = null;

    private void initCallBack(){

        // These methods act on progressDialog, which still holds the version-check spinner until
        // onStart replaces it.
        downloadCallBack = new InstallUtils.DownloadCallBack() {

            @Override
            public void onStart() {
                Log.i(TAG, "InstallUtils---onStart");
                // Dismisses the version-check spinner that stayed up behind the prompt, before a
                // new horizontal dialog takes its place.
                SheZhiActivity.this.progressDialog.dismiss();

                // 显示进度框，准备下载
                SheZhiActivity.this.progressDialog = new ProgressDialog(SheZhiActivity.this);
                // 水平进度条样式
                SheZhiActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                progressDialog.setCancelable(true);

                progressDialog.show();
            }

            @Override
            public void onComplete(String path) {
                Log.i(TAG, "InstallUtils---onComplete:" + path);
                // installAPK receives the saved APK path; the bar is dismissed on success, and on
                // failure a toast is shown as well.
                InstallUtils.installAPK(SheZhiActivity.this, path, new InstallUtils.InstallCallBack() {
                    @Override
                    public void onSuccess() {
                        SheZhiActivity.this.progressDialog.dismiss();
                    }

                    @Override
                    public void onFail(Exception e) {
                        SheZhiActivity.this.progressDialog.dismiss();
                        Toast.makeText(SheZhiActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoading(long total, long current) {
                Log.i(TAG, "InstallUtils----onLoading:-----total:" + total + ",current:" + current);

                // Converts bytes to a percent for the horizontal bar; total 2000 and current 500
                // give 500 * 100 / 2000 = 25. Multiplying before dividing keeps the result from
                // truncating to zero in integer arithmetic.
                int progress = (int) (current * 100 / total);
                SheZhiActivity.this.progressDialog.setProgress(progress);
            }

            @Override
            public void onFail(Exception e) {
                Log.i(TAG, "InstallUtils---onFail:" + e.getMessage());
                // A failed download ends the flow: the bar is dismissed and a toast shown.
                SheZhiActivity.this.progressDialog.dismiss();
                Toast.makeText(SheZhiActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cancle() {
                // A cancelled download only logs and leaves the progress dialog as it is.
                Log.i(TAG, "InstallUtils---cancle");
            }
        };
    }


    /**
     * Handles all six switches: each case writes its "1" or "0" flag synchronously, then the
     * matching msg field is posted to the server on a background thread.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        final String msg_name;
        // The default "1" survives only in the default case; every switch case overwrites it.
        String msg_state = "1";

        switch (buttonView.getId()) {

            case R.id.switch_shouru:

                Log.d("tff", "R.id.switch_shouru isChecked == " + isChecked);
                // For example, turning this switch off stores switch_shouru = "0" and then posts
                // msg1=0.
                msg_name = "msg1";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_shouru", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_shouru", "0");
                    editor2.commit();
                }
                break;

            case R.id.switch_paihang:

                Log.d("tff", "R.id.switch_paihang isChecked == " + isChecked);
                msg_name = "msg2";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_paihang", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_paihang", "0");
                    editor2.commit();
                }
                break;

            case R.id.switch_duanshiping:

                Log.d("tff", "R.id.switch_duanshiping isChecked == " + isChecked);
                msg_name = "msg3";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_duanshiping", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_duanshiping", "0");
                    editor2.commit();
                }
                break;

            case R.id.switch_tuisong:

                Log.d("tff", "R.id.switch_tuisong isChecked == " + isChecked);
                msg_name = "msg4";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_tuisong", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_tuisong", "0");
                    editor2.commit();
                }
                break;

            case R.id.switch_shijian:

                Log.d("tff", "R.id.switch_shijian isChecked == " + isChecked);
                msg_name = "msg5";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_shijian", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_shijian", "0");
                    editor2.commit();
                }
                break;

            case R.id.switch_tuhaotuisong:

                Log.d("tff", "R.id.switch_tuhaotuisong isChecked == " + isChecked);
                msg_name = "msg6";
                if(isChecked){
                    msg_state = "1";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_tuhaotuisong", "1");
                    editor2.commit();
                } else {
                    msg_state = "0";
                    SharedPreferences.Editor editor2 = SheZhiActivity.this.getSharedPreferences("User", MODE_PRIVATE).edit();
                    editor2.putString("switch_tuhaotuisong", "0");
                    editor2.commit();
                }
                break;

            // An unknown id leaves msg_name empty and msg_state "1", and these are still passed to
            // changePushState.
            default:
                msg_name = "";
                break;
        }

        // 更新用户推送消息开关到服务器
        final String finalmsg_name = msg_name;
        // Anonymous classes can capture only effectively final locals; msg_state is reassigned
        // above, so both values are copied into finals first.
        final String finalState = msg_state;
        // changePushState does blocking network I/O, so it runs off the main thread and its result
        // is not awaited.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SheZhiActivity.this.changePushState(finalmsg_name, finalState);
            }

        }).start();




    }


    /**
     * Posts one push-category flag as a form body together with registerid and token; the reply is
     * parsed only for logging, and the method always returns null.
     */
    public String changePushState(String push_type, String push_state) {

        String path = GlobalData.url_changePushState;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            // Only connecting is bounded at 5000 ms; no read timeout is set, so a slow reply holds
            // the background thread until it arrives.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");

            // For push_type "msg2" and push_state "0" the body reads
            // registerid=<id>&token=<token>&msg2=0.
            String data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token + "&" + push_type + "=" + push_state;

            // The logged copy of the body leaves out the token.
            Log.d("tff", "changePushState data == registerid=" + GlobalData.registerid + "&" + push_type + "=" + push_state);

            // 如果通过post提交数据，必须设置允许对外输出数据
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", data.length() + "");
            conn.setDoOutput(true);

            OutputStream os = null;
            os = conn.getOutputStream();
            os.write(data.getBytes());

            // Only a 200 reply is read; any other status skips parsing and goes straight to the
            // finally block.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                conn.disconnect();


                String jsonString = sb.toString();
                //解析成json对象。
                JSONObject jsonObj = new JSONObject(jsonString);
                // Parsing here only checks and logs the reply; a body that is not a JSON object
                // throws JSONException, which is caught below.
                Log.d("tff", "changePushState jsonObj == " + jsonObj.toString());


            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block disconnects on every path, including after an exception.
            if (conn != null) conn.disconnect();
        }

        return null;
    }


    /**
     * Uses the same request pattern as changePushState but without a type field; the logout click
     * starts it on a background thread and ignores its null result.
     */
    public String login_out() {

        String path = GlobalData.url_loginout;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");

            String data = "registerid=" + GlobalData.registerid + "&token=" + GlobalData.token;

            Log.d("tff", "changePushState data == registerid=" + GlobalData.registerid);

            // 如果通过post提交数据，必须设置允许对外输出数据
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", data.length() + "");
            conn.setDoOutput(true);

            OutputStream os = null;
            os = conn.getOutputStream();
            os.write(data.getBytes());

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                conn.disconnect();


                String jsonString = sb.toString();
                //解析成json对象。
                JSONObject jsonObj = new JSONObject(jsonString);
                Log.d("tff", "login_out jsonObj == " + jsonObj.toString());


            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return null;
    }





    @Override
    protected void onDestroy() {
        // onPause may already have unregistered the receiver, so the exception from a second
        // unregister is caught here.
        try{
            unregisterReceiver(receiver_shezhi);
        } catch(RuntimeException e){}
        super.onDestroy();
    }

    /**
     * Only calls super; the receiver is not registered again here, only by getVersionJsonFile.
     */
    protected void onResume() {
        super.onResume();
    }

    //Activity窗口不可见
    protected void onPause() {
        // The receiver is dropped whenever the screen is paused, so it is registered only from a
        // version check until the next pause.
        try {
            //关闭广播消息通知
            unregisterReceiver(receiver_shezhi);
        } catch (RuntimeException e) {
        }
        super.onPause();
    }
}
