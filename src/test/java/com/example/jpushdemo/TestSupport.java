package com.example.jpushdemo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Hosts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in hosts, waiting on the main looper, and the download system's part. */
public class TestSupport {

    public static void hosts() {
        Hosts.startAll();
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds (background threads post
     * their results to it; the engine's transports post delayed work).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Fails the test after 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The looper clock advances 20 ms for each real 20 ms slept, so delayed work runs
            // about when it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so results just posted by background threads are already seen.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Does what Robolectric's DownloadManager leaves out: fetches each pending request's URI into its destination
     * (external storage is case-insensitive on a device: "/download/" is the public Download folder), marks it
     * successful and sends ACTION_DOWNLOAD_COMPLETE. Returns how many it completed.
     */
    public static int completeDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        int done = 0;
        // Takes request ids to run from 0 to count - 1.
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            // Requests already done are skipped, so calling this again fetches only new ones.
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File target = new File(request.getDestination().getPath());
            // Matched without case, so a destination folder such as "download" still maps to the
            // public Download folder.
            if (target.getParentFile().getName().equalsIgnoreCase(Environment.DIRECTORY_DOWNLOADS)) {
                target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), target.getName());
            }
            target.getParentFile().mkdirs();
            HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            long size = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream. size counts every byte written.
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            }
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The download id goes along so receivers can tell which request finished.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        // Runs the receivers of the broadcasts sent above before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }
}
