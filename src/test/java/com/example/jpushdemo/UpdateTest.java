/*
 * Drives the app's update check from the settings screen, the home screen and two web-view screens
 * under Robolectric, against AppServer. Each check is expected to enqueue one DownloadManager
 * request for the version data, and TestSupport.completeDownloads finishes it. The app then shows
 * either a plain dialog or a newer-version dialog; that dialog's positive button starts the APK
 * download, shown in a ProgressDialog. A finished, accepted APK must lead to an ACTION_VIEW intent
 * with the package-archive MIME type. login seeds the shared static GlobalData and AppServer user
 * state before each test, and restore puts both version fields back afterwards.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ManXiangAppStore.R;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Update check: version file, newer-version dialog, APK download with progress and install, "already newest". */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @BeforeClass
    public static void hosts() {
        // Runs once for the class, before any test; every test class here calls the same
        // TestSupport.hosts.
        TestSupport.hosts();
    }

    @Before
    public void login() throws Exception {
        // Reuses the existing zhubo01 account and gives it a known token and the app's registerid,
        // so the token the app sends from GlobalData matches this server-side user.
        AppServer.User u = AppServer.USERS.get("zhubo01");
        u.token = "update-token";
        u.registerid = GlobalData.registerid;
        GlobalData.token = u.token;
        GlobalData.version = "1.0.0";
        // home_msg is built from the server's home message for this user and today's date, so
        // screens that read it see data consistent with the logged-in user.
        GlobalData.home_msg = AppServer.homeMessage(u, LocalDate.now().toString()).toString();
    }

    @After
    public void restore() {
        // Both fields are static and survive between tests, so any test that changes them would
        // otherwise leak into the next one; equal values of 1.0.0 mean no update is offered.
        AppServer.newestVersion = "1.0.0";
        GlobalData.version = "1.0.0";
    }

    private static String text(AlertDialog dialog) {
        // Assumes the dialog's shadowed view is a TextView; a dialog with another kind of view
        // makes this cast throw ClassCastException.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    private static int requests() {
        Application app = RuntimeEnvironment.getApplication();
        // Counts every DownloadManager request enqueued so far in this test's application; tests
        // wait on this count to know that a version check has actually started.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** Clicks the newer-version dialog's button and waits until the APK is downloaded (progress 100). */
    private static void acceptNewVersion(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before clicking, so a wrong version text fails here rather than
        // as a timeout in the wait below.
        assertEquals(message, text(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only once the latest dialog is a ProgressDialog that has reached 100, so a
        // ProgressDialog stuck below 100 keeps this waiting.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress() == 100);
    }

    private static void assertInstallStarted(Activity activity) {
        // Peeks first so that waiting does not consume the intent, then takes it with
        // getNextStartedActivity to check its action and type.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void settingsCheckUpdate() throws Exception {
        SheZhiActivity activity = Robolectric.buildActivity(SheZhiActivity.class).setup().get();
        // 版本号按数字逐段比较：1.0.10 比 1.0.9 新
        GlobalData.version = "1.0.10";
        AppServer.newestVersion = "1.0.9";
        // First round: local 1.0.10 against server 1.0.9, so the check must end in the no-update
        // dialog and not offer a download.
        activity.findViewById(R.id.view_check_update).performClick();
        // Exactly one request is completed, and no newer-version dialog appears before the plain
        // message.
        assertEquals(1, TestSupport.completeDownloads());
        assertEquals("已经是最新版本了", text(ShadowAlertDialog.getLatestAlertDialog()));

        // Second round swaps the two versions, so the server's 1.0.10 is now the newer one.
        GlobalData.version = "1.0.9";
        AppServer.newestVersion = "1.0.10";
        activity.findViewById(R.id.view_check_update).performClick();
        assertEquals(1, TestSupport.completeDownloads());
        // The settings prompt's wording differs slightly from the message used by the refresh
        // screens, so each screen's exact text is asserted.
        acceptNewVersion("新版本1.0.10，请点击确定下载安装！");
        assertInstallStarted(activity);
    }

    @Test
    public void homeRefresh() throws Exception {
        AppServer.newestVersion = "1.0.0";
        // The controller is kept so the activity can be destroyed at the end and the receiver
        // cleanup can then be checked.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Opening HomeActivity starts a version check by itself; with equal versions, completing
        // it must show no dialog at all.
        TestSupport.waitFor(() -> requests() == 1);
        TestSupport.completeDownloads();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer server version; the refresh below runs the second check against it.
        AppServer.newestVersion = "1.0.1";
        ((RefreshLayout) activity.findViewById(R.id.refreshLayout_home)).autoRefresh();
        TestSupport.waitFor(() -> requests() == 2);
        // 每次检查只留一个下载完成的接收者
        assertEquals(1, downloadReceivers());
        TestSupport.completeDownloads();
        // The newer-version dialog appears asynchronously, only after the version download has
        // completed.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        acceptNewVersion("新版本1.0.1，请确定下载安装！");
        assertInstallStarted(activity);

        // 安装包下载失败：关掉进度框并提示
        byte[] apk = AppServer.apkBytes;
        // With apkBytes null the APK download is expected to fail; the original bytes are restored
        // in finally so later tests still get a working APK.
        AppServer.apkBytes = null;
        try {
            // Advances the main looper's clock by two seconds before refreshing again, as
            // guildBackendRefresh also does between its refreshes.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ((RefreshLayout) activity.findViewById(R.id.refreshLayout_home)).autoRefresh();
            TestSupport.waitFor(() -> requests() == 3);
            TestSupport.completeDownloads();
            // The latest dialog is still the earlier ProgressDialog until this third check shows
            // its newer-version prompt, which is then accepted.
            TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure the latest dialog, the progress dialog opened by that click, must
            // already be dismissed.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            AppServer.apkBytes = apk;
        }
        // Destroying the activity must unregister every download-complete receiver it registered.
        controller.destroy();
        assertEquals(0, downloadReceivers());
    }

    private static long downloadReceivers() {
        // Counts application-level receivers whose filter includes ACTION_DOWNLOAD_COMPLETE;
        // homeRefresh expects 1 during a check and 0 after destroy.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    @Test
    public void guildBackendRefresh() throws Exception {
        ActivityHuiZhangWebView activity = Robolectric.buildActivity(ActivityHuiZhangWebView.class).setup().get();
        RefreshLayout refresh = activity.findViewById(R.id.refreshLayout_webview);
        // 0.9.9 is older than the local 1.0.0, so this first refresh must end with no dialog
        // shown.
        AppServer.newestVersion = "0.9.9";
        refresh.autoRefresh();
        TestSupport.waitFor(() -> requests() == 1);
        TestSupport.completeDownloads();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppServer.newestVersion = "1.0.1";
        // Moves the main looper's clock two seconds on before the second refresh, the same step
        // homeRefresh takes.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refresh.autoRefresh();
        TestSupport.waitFor(() -> requests() == 2);
        TestSupport.completeDownloads();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        acceptNewVersion("新版本1.0.1，请确定下载安装！");
        assertInstallStarted(activity);
    }

    @Test
    public void mainPageRefreshRefusesForeignApk() throws Exception {
        GlobalData.version = "1.0.9";
        AppServer.newestVersion = "1.0.10";
        ActivityMainWebView activity = Robolectric.buildActivity(ActivityMainWebView.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        // Calls the client's onPageStarted directly with url_appmain, so the activity sees the
        // main page as its current page before the refresh runs.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, GlobalData.url_appmain, null);
        ((RefreshLayout) activity.findViewById(R.id.refreshLayout_webview)).autoRefresh();
        TestSupport.waitFor(() -> requests() == 1);
        TestSupport.completeDownloads();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        acceptNewVersion("新版本1.0.10，请确定下载安装！");
        // The downloaded APK is rejected: the app logs a signature mismatch under the tag tff
        // instead of installing it.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("tff").stream().anyMatch(l -> l.msg.contains("signature mismatch")));
        // No install intent may have been started after the rejection.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
