/*
 * Checks the main web page screen for a logged-in huizhang03. The first test covers the URL it
 * loads, the "contact" JavaScript bridge, the audio button, how its WebViewClient takes over pay
 * and app links, pull-to-refresh, and the dialog shown once another login replaces the token. The
 * second test drives the QR scan button through the camera permission request and real
 * CaptureActivity instances. Those are fed PNG frames drawn by picture, and each activity result
 * is handed back to the main screen.
 */
package com.example.jpushdemo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ManXiangAppStore.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main web page, and QR scan from it. */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    @Test
    public void mainPageBridgeLinksAudioAndRefresh() throws Exception {
        // Logging in first fills GlobalData.registerid and GlobalData.token, which the expected
        // URL embeds.
        HomeTest.login("huizhang03", "888888");
        ActivityMainWebView main = Robolectric.buildActivity(ActivityMainWebView.class).setup().get();
        WebView view = main.findViewById(R.id.activity_main_webview);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();
        String url = GlobalData.url_appmain + "/registerid/" + GlobalData.registerid + "/token/" + GlobalData.token;
        assertEquals(url, web.getLastLoadedUrl());
        // Fetching the URL directly confirms that the server serves this user's page, showing the
        // user's nickname, for that token.
        assertTrue(WebPagesTest.fetch(url, null).contains(AppServer.USERS.get("huizhang03").nickname));
        // The page-start callback is run by hand here and again after the reload.
        client.onPageStarted(view, url, null);

        Object contact = web.getJavascriptInterface("contact");
        Method showMsg = contact.getClass().getMethod("showMsg", String.class);
        // The method is looked up on the bridge object's runtime class, and setAccessible lets
        // invoke run even when that class is not public.
        showMsg.setAccessible(true);
        showMsg.invoke(contact, "conversion");
        // Each assertion consumes its started intent, so the next one sees only the start that
        // follows.
        assertEquals(ActivityLianMai.class.getName(), HomeTest.started(main));
        showMsg.invoke(contact, "setting");
        assertEquals(SheZhiActivity.class.getName(), HomeTest.started(main));
        main.findViewById(R.id.button_audio).performClick();
        assertEquals(ActivityLianMai.class.getName(), HomeTest.started(main));

        String pay = "weixin://wap/pay?prepayid=huizhang03";
        // Returning true means the client handled the weixin URL itself, by starting an
        // ACTION_VIEW intent for it.
        assertTrue(client.shouldOverrideUrlLoading(view, pay));
        Intent payIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payIntent.getAction());
        assertEquals(pay, payIntent.getDataString());
        // An app URL is taken over too. The client reloads it itself with extra headers, Referer
        // among them.
        assertTrue(client.shouldOverrideUrlLoading(view, GlobalData.url_appincome));
        assertEquals(GlobalData.url_appincome, web.getLastLoadedUrl());
        assertTrue(web.getLastAdditionalHttpHeaders().containsKey("Referer"));

        View layout = main.findViewById(R.id.refreshLayout_webview);
        HomeTest.pull(layout);
        // One pull leads to exactly one reload.
        TestSupport.waitFor(() -> web.getReloadInvocations() == 1);
        client.onPageStarted(view, url, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String mine = GlobalData.token;
        // The second login issues a new server token. Putting the old token back leaves this
        // screen holding one the server no longer accepts.
        HomeTest.login("huizhang03", "888888");   // 另一台设备登录，本机的 token 失效
        GlobalData.token = mine;
        HomeTest.pull(layout);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("其他设备登录"));
        // The count is still 1, so with a stale token the pull shows the dialog and does not
        // reload.
        assertEquals(1, web.getReloadInvocations());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), HomeTest.started(main));
    }

    /**
     * NATIVE graphics mode gives setPixel and the PNG encoding real pixels for the QR decoder to
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanAsksForCameraThenOpensScannedLinkOrFails() throws Exception {
        HomeTest.login("huizhang03", "888888");
        ActivityMainWebView main = Robolectric.buildActivity(ActivityMainWebView.class).setup().get();
        View scan = main.findViewById(R.id.button_erweima);
        scan.performClick();
        // Without the camera permission, the click only requests it, and no scanner activity is
        // started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(HomeTest.started(main));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String link = GlobalData.url_appincome;
        scan(main, link);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        scan(main, null);
        // A blank white frame holds no code, so the screen toasts the decode failure.
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());

        // 扫到普通文字：没有应用能打开它，显示扫到的内容
        shadowOf(main.getApplication()).checkActivities(true);
        scan(main, "ID 1001");
        assertEquals("无法打开：ID 1001", ShadowToast.getTextOfLatestToast());
    }

    /** Presses the scan button and hands the main page the camera's result for a frame holding text. */
    private static void scan(ActivityMainWebView main, String text) throws Exception {
        main.findViewById(R.id.button_erweima).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The scan button's own intent is reused with image_path added, and the capture activity's
        // result code and intent are passed back through receiveResult.
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(capture).putExtra("image_path", picture(text))).setup().get();
        shadowOf(main).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** A camera frame: a QR code holding text, or a blank picture when text is null. */
    private static String picture(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The matrix is requested at 240x240, the bitmap's size, so its x and y index the
            // pixels directly and only dark modules are painted.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        File file = File.createTempFile("frame", ".png");
        // The file must stay on disk until the capture activity has read it, so it is deleted only
        // when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }
}
