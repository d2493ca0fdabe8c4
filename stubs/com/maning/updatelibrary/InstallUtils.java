// Stand-in for com.maning.updatelibrary.InstallUtils (updatelibrary, not served here): downloads an APK over
// HTTP on a background thread into the app's files (<files>/<apkName>.apk), reporting start, progress,
// completion and failure on the main thread; installAPK hands the file to the system installer.
package com.maning.updatelibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InstallUtils {

    public interface DownloadCallBack {
        void onStart();

        void onComplete(String path);

        void onLoading(long total, long current);

        void onFail(Exception e);

        /**
         * cancle is never called here, since a download cannot be cancelled; the library calls it
         * when a running download is cancelled.
         */
        void cancle();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String apkUrl;
    private String apkName = "update";
    private DownloadCallBack callBack;

    private InstallUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstallUtils with(Context context) {
        return new InstallUtils(context);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public InstallUtils setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    //非必须：不设置回调时只下载
    public InstallUtils setCallBack(DownloadCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public void startDownload() {
        final File file = new File(context.getFilesDir(), apkName + ".apk");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    final long total = conn.getContentLength();
                    long current = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        final long loaded = current;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callBack != null) callBack.onLoading(total, loaded);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) callBack.onComplete(file.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    Log.d("tff", "InstallUtils download failed: " + e);
                    file.delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) callBack.onFail(e);
                        }
                    });
                }
            }
        }).start();
    }

    public static void installAPK(Context context, String path, InstallCallBack callBack) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            if (callBack != null) callBack.onSuccess();
        } catch (Exception e) {
            if (callBack != null) callBack.onFail(e);
        }
    }
}
