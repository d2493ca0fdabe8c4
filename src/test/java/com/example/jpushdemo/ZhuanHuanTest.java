/*
 * Walks the video converter screen through its input checks, a failed parse, a successful parse,
 * two downloads and clearing. Parse needs share text that has other text around the link; a bare
 * link is refused at once, and a link the server does not know ends in a failure dialog. Download
 * shows the same refusal while nothing has been parsed. Storage permissions are granted up front,
 * downloads go through DownloadManager, and dialogText reads whatever the latest dialog shows.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import cn.jzvd.JZVideoPlayerStandard;
import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The short-video converter: share text parse, cover and player, download into DCIM/Camera, clear, error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ZhuanHuanTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or its view is not a TextView, so the
        // startsWith checks and waits never hit null.
        View view = dialog == null ? null : shadowOf(dialog).getView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void parseDownloadClear() throws Exception {
        // Granted before the activity is built, so the download into external storage is not
        // stopped by missing permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZhuanHuanActivity activity = Robolectric.buildActivity(ZhuanHuanActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.et_lianjie);
        JZVideoPlayerStandard player = activity.findViewById(R.id.videoplayer);
        View parse = activity.findViewById(R.id.button_jiexi);
        View download = activity.findViewById(R.id.button_xiazai);

        text.setText("https://v.douyin.com/abc123/");
        // A bare link is rejected synchronously: the prompt is already there right after the
        // click, with no wait.
        parse.performClick();
        assertTrue(dialogText().startsWith("请使用完整的"));

        text.setText("看看 https://v.douyin.com/nope00/ 复制此链接");
        parse.performClick();
        // With full share text but an unknown code, parsing completes asynchronously and ends in a
        // failure dialog.
        TestSupport.waitFor(() -> dialogText().startsWith("解析失败"));
        // Download after a failed parse gets the same prompt as the bare link.
        download.performClick();
        assertTrue(dialogText().startsWith("请使用完整的"));

        text.setText("在抖音，记录美好生活 https://v.douyin.com/abc123/ 复制此链接，打开抖音");
        parse.performClick();
        // A successful parse makes the player visible with a cover image set.
        TestSupport.waitFor(() -> player.getVisibility() == View.VISIBLE);
        assertNotNull(player.thumbImageView.getDrawable());
        download.performClick();
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        // Request 0 is this first download; it must point at the server's video for code abc123
        // and save into DCIM/Camera under a numbered manxiang_ name.
        assertEquals(AppServer.base + "videos/abc123.mp4", request.getUri().toString());
        assertTrue(request.getDestination().getPath().matches(".*/DCIM/Camera/manxiang_\\d+\\.mp4"));
        assertEquals(1, TestSupport.completeDownloads());
        assertEquals("下载完成，请到相册中查看！", dialogText());

        // 下载失败：关掉进度框并提示
        download.performClick();
        // The progress dialog is captured before the failure, so it can be checked afterwards as
        // dismissed.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Request 1 is marked failed and its completion is broadcast by hand for id 1 instead of
        // through completeDownloads; idling the main looper delivers that broadcast.
        shadowOf(manager.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals("下载失败，请重试！", dialogText());

        activity.findViewById(R.id.button_qingchu).performClick();
        // Clearing hides the player; the next download is refused, so the request count stays at
        // 2.
        assertEquals(View.INVISIBLE, player.getVisibility());
        download.performClick();
        assertTrue(dialogText().startsWith("请使用完整的"));
        assertEquals(2, manager.getRequestCount());
    }
}
