/*
 * Turns a shared video link typed by the user into a playable, downloadable video. The parse
 * button sends the link's second space-separated token to a server on a background thread. From
 * the JSON reply, the video address and cover image go into static fields, and the player is shown
 * on the UI thread. The download button is enabled by a successful parse (is_can_download). It
 * queues the current video address with the system DownloadManager, and a broadcast receiver
 * reports the queued task's final status through dialogs.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.ManXiangAppStore.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for parsing, previewing and saving a video; state flows from the parse thread to the
 * download button through the static URL fields and the is_can_download flag.
 */
public class ZhuanHuanActivity extends Activity {
    private EditText et_lianjie;
    private Button btn_jiexi;
    private Button btn_xiazai;
    private Button btn_qingchu;
    private JZVideoPlayerStandard jzVideoPlayerStandard;
    /**
     * Dialog shown while the link is being parsed; it is dismissed on the UI thread once the
     * server reply is handled.
     */
    private ProgressDialog jiexiDialog; // 加载进度框
    private Button button_back;

    /**
     * Set to true only after a parse has shown the video, and set back to false by the clear
     * button; the download button refuses to queue anything while it is false.
     */
    private boolean is_can_download = false;//是否可下载

    private String video_path="";

    /**
     * Static, so the value survives across instances of this activity; a successful parse
     * overwrites it, and the player and the download request both read whatever it holds at that
     * moment.
     */
    private static String url_douying = "https://aweme.snssdk.com/aweme/v1/play/?video_id=v0200fcc0000bdlp32m4tqbpm7gsbi50";

    /**
     * Cover image address, overwritten together with url_douying from the same JSON reply.
     */
    private static String url_img = "https://p3.pstatp.com/large/a332000d14321f89baa3.jpg";

    /**
     * Dialog shown while a download runs; each download click replaces it, and checkDownloadStatus
     * dismisses it on success or failure.
     */
    private  ProgressDialog progressDialog; // 加载进度框

    /**
     * Id returned by the most recent enqueue; each new download overwrites it, so the receiver
     * only ever checks the latest task.
     */
    private long mTaskId;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuanhuan);

        et_lianjie = (EditText) findViewById(R.id.et_lianjie);
        btn_xiazai = (Button) findViewById(R.id.button_xiazai);
        btn_jiexi = (Button) findViewById(R.id.button_jiexi);
        btn_qingchu = (Button) findViewById(R.id.button_qingchu);
        jzVideoPlayerStandard = (JZVideoPlayerStandard) findViewById(R.id.videoplayer);
        jzVideoPlayerStandard.setVisibility(View.INVISIBLE);
        // The player is prepared with the current address but kept invisible, so nothing is shown
        // until a parse succeeds.
        jzVideoPlayerStandard.setUp(url_douying, 0, "");

        btn_jiexi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // 存储权限请求
                RxPermissionsTool.with(ZhuanHuanActivity.this)
                        .addPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .initPermission();

                String douyin_lianjie = et_lianjie.getText().toString();
                Log.d("tff", "ZhuanHuanActivity btn_jiexi url == " + douyin_lianjie);

                String[] splits = douyin_lianjie.split(" ");
                for (int i = 0; i < splits.length; i++) {
                    Log.d("tff", " splits[ " + i + " ] == " + splits[i]);
                }

                if(splits.length > 1){
                    String local_url_douying = splits[1];

                    jiexiDialog = ProgressDialog.show(ZhuanHuanActivity.this, "", "视频解析中，请稍后......");
                    // Cancelable so the user can close it by hand; douyinVideoUrl only dismisses
                    // it on the HTTP-OK and non-OK paths it handles, not when an exception is
                    // caught.
                    jiexiDialog.setCancelable(true);
                    // The network request runs off the main thread; everything it changes in the
                    // UI goes through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            douyinVideoUrl(local_url_douying);
                        }
                    }).start();
                }else{
                    TextView textView = new TextView(ZhuanHuanActivity.this);
                    textView.setText("请使用完整的带文字的抖音视频链接并解析！");
                    textView.setPadding(10, 60, 10, 50);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(18.0f);
                    new AlertDialog.Builder(ZhuanHuanActivity.this).setView(textView).create().show();
                }
            }
        });

        btn_qingchu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tff", "ZhuanHuanActivity btn_qingchu ------ ");
                et_lianjie.setText("");

                // A fresh ARGB_8888 bitmap starts fully transparent, so this blanks the cover
                // shown in the player.
                Bitmap bitmap = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
                jzVideoPlayerStandard.thumbImageView.setImageBitmap(bitmap);
                jzVideoPlayerStandard.setVisibility(View.INVISIBLE);

                // Forces a new parse before the next download; url_douying itself keeps its last
                // value.
                is_can_download = false;
            }
        });

        btn_xiazai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tff", "ZhuanHuanActivity btn_xiazai ------ ");
                // Without write permission nothing is queued; the user has to press download again
                // after granting it.
                if(ActivityCompat.checkSelfPermission(ZhuanHuanActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    //没有写文件的权限。去申请写的权限，会弹出对话框
                    RxPermissionsTool.with(ZhuanHuanActivity.this)
                            .addPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .initPermission();
                }else {
                    if (is_can_download) {
                        progressDialog = ProgressDialog.show(ZhuanHuanActivity.this, "", "视频下载中，请稍后......");

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url_douying));
                        long timeStamp = System.currentTimeMillis();
                        Log.d("tff ", " timeStamp-------- == " + timeStamp);
                        // The millisecond timestamp makes each file name distinct, e.g. timeStamp
                        // 123 saves to DCIM/Camera/manxiang_123.mp4, so repeated downloads do not
                        // collide.
                        request.setDestinationInExternalPublicDir("DCIM", "Camera/manxiang_" + timeStamp + ".mp4");
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // 加入下载队列，返回的下载ID用于之后查询下载状态
                        mTaskId = downloadManager.enqueue(request);
                        //register receiver
                        try {
                            // unregisterReceiver throws IllegalArgumentException, a
                            // RuntimeException, when the receiver is not registered, as on the
                            // first download, so the exception is swallowed here.
                            unregisterReceiver(receiver); //先注销，避免重复注册
                        } catch (RuntimeException e) {
                        }
                        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    } else {
                        TextView textView = new TextView(ZhuanHuanActivity.this);
                        textView.setText("请使用完整的带文字的抖音视频链接并解析！");
                        textView.setPadding(10, 60, 10, 50);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(18.0f);
                        new AlertDialog.Builder(ZhuanHuanActivity.this).setView(textView).create().show();
                    }
                }
            }
        });

        button_back = (Button) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tff", "button_back----" );
                onBackPressed();
            }
        });

    }


    /**
     * The completion broadcast fires for any finished download; checkDownloadStatus filters by
     * mTaskId, so only the latest queued task is examined.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check status of the download
            checkDownloadStatus();
            Log.d("tff", ">>>   onReceive  ------------------------");
        }
    };


    /**
     * 检查下载状态
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(mTaskId);
        // The cursor has a row only if the system still knows the task id; when it has none, no
        // dialog is touched and the cursor is simply closed.
        Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // Paused, pending and running states only log, leaving the progress dialog open
                // until a later broadcast reports success or failure.
                case DownloadManager.STATUS_PAUSED:
                    Log.d("tff", ">>>下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.d("tff", ">>>下载延迟");
                case DownloadManager.STATUS_RUNNING:
                    Log.d("tff", ">>>正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d("tff", ">>>下载完成");
                    //关闭加载进度条
                    progressDialog.dismiss();
                    TextView textView = new TextView(ZhuanHuanActivity.this);
                    textView.setText("下载完成，请到相册中查看！");
                    textView.setPadding(10, 60, 10, 50);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(18.0f);
                    new AlertDialog.Builder(ZhuanHuanActivity.this).setView(textView).create().show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.d("tff", ">>>下载失败");
                    //关闭加载进度条
                    progressDialog.dismiss();
                    TextView failView = new TextView(ZhuanHuanActivity.this);
                    failView.setText("下载失败，请重试！");
                    failView.setPadding(10, 60, 10, 50);
                    failView.setGravity(Gravity.CENTER);
                    failView.setTextSize(18.0f);
                    new AlertDialog.Builder(ZhuanHuanActivity.this).setView(failView).create().show();
                    break;
            }
        }
        c.close();
    }

    /**
     * 解析链接
     *
     * @param douying_lianjie 抖音链接
     */
    private void douyinVideoUrl(String douying_lianjie) {
        Log.d("tff", "douyinVideoUrl url == " + douying_lianjie);
        // Endpoint address held in GlobalData; the link itself travels in the POST body.
        String urlpath = GlobalData.url_douyinVideoUrl;

        HttpURLConnection connection = null;
        try {
            // 1. 新建连接
            URL url = new URL(urlpath);
            connection = (HttpURLConnection) url.openConnection();

            // 2. 设置参数
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");

            // 设置Post参数
            String paramConvert = "url=" + Uri.encode(douying_lianjie);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The encoded parameter is plain ASCII, so its character count is the byte count written below.
            connection.setRequestProperty("Content-Length", paramConvert.length() + "");
            connection.setDoOutput(true);
            // Writing the body opens the connection; getResponseCode below then sends the request
            // and waits for the status line.
            connection.getOutputStream().write(paramConvert.getBytes());

            // 3. 请求
            String content = "";
            int responseCode = connection.getResponseCode();
            Log.d("tff", "responseCode == " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                //获取服务器响应返回的输入流
                //服务器返回给客户端的数据存放在HttpURLConnection对象中，可以通过getInputStream()方法获得服务器返回的输入流，
                //然后就可以知道服务器端返回的数据了
                InputStream inputStream = connection.getInputStream();
                //字节流转换成字符流。服务器传来的数据为字节流，客户端需要将其转换为字符流。为此需要使用InputStreamReader进行转换
                //BufferedReader的功能主要是加入了缓冲功能
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String szline = "";
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line gets a trailing newline back, so the JSON text is rebuilt with
                    // line breaks, which JSONObject accepts as whitespace.
                    szline += line + "\n";
                }

                bufferedReader.close();
                connection.disconnect();

                content = szline;

                // The raw reply is stored before parsing, so GlobalData.home_msg is set even when
                // the text turns out not to be valid JSON.
                GlobalData.home_msg = content;
                JSONObject jsonObj = new JSONObject(content);

                Log.d("tff", "douyinVideoUrl jsonObj == " + jsonObj.toString());

                // Both keys are required; a reply with only one of them is treated like a failed
                // parse and shows the error dialog.
                if(jsonObj.has("url") && jsonObj.has("img")){
                    url_douying = jsonObj.getString("url");
                    url_img = jsonObj.getString("img");

                    Log.d("tff", "douyinVideoUrl url_douying == " + url_douying);
                    Log.d("tff", "douyinVideoUrl url_img == " + url_img);

                    try {
                        //得到封面图
                        HttpURLConnection conn = (HttpURLConnection) new URL(url_img).openConnection();

                        conn.setConnectTimeout(6000);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        InputStream in = conn.getInputStream();
                        //bitmap是封面图片
                        final Bitmap finalBitmap = BitmapFactory.decodeStream(in);
                        in.close();

                        // The view changes, the flag flip and the dismissal happen together on the
                        // UI thread, so the download button only sees is_can_download true once
                        // the player is set up.
                        runOnUiThread(new Runnable() {
                            public void run(){
                                jzVideoPlayerStandard.setVisibility(View.VISIBLE);
                                jzVideoPlayerStandard.thumbImageView.setImageBitmap(finalBitmap);
                                jzVideoPlayerStandard.setUp(url_douying, 0, "");

                                is_can_download = true;

                                //关闭加载进度条
                                jiexiDialog.dismiss();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    runOnUiThread(new Runnable() {
                        public void run(){
                            //关闭加载进度条
                            jiexiDialog.dismiss();
                            TextView textView = new TextView(ZhuanHuanActivity.this);
                            textView.setText("解析失败！请检查视频链接是否正确。");
                            textView.setPadding(10, 60, 10, 50);
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextSize(18.0f);
                            new AlertDialog.Builder(ZhuanHuanActivity.this).setView(textView).create().show();
                        }
                    });
                }
            } else {
                // Any status other than 200 gets the same error dialog as a reply without url and
                // img.
                runOnUiThread(new Runnable() {
                    public void run(){
                        //关闭加载进度条
                        jiexiDialog.dismiss();
                        TextView textView = new TextView(ZhuanHuanActivity.this);
                        textView.setText("解析失败！请检查视频链接是否正确。");
                        textView.setPadding(10, 60, 10, 50);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextSize(18.0f);
                        new AlertDialog.Builder(ZhuanHuanActivity.this).setView(textView).create().show();
                    }
                });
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
            // Runs on every path, including those where the reply was never read.
            if (connection != null) connection.disconnect();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver is only registered after a download is queued, so this may throw if
            // none was; the exception is swallowed.
            unregisterReceiver(receiver); //注销下载状态广播
        } catch (RuntimeException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the video player consumes the back press, the method returns early and the activity
        // stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback whenever the activity leaves the foreground, so a video does not keep
        // playing in the background.
        JZVideoPlayer.releaseAllVideos();
    }
}
