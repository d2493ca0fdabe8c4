/*
 * Robolectric tests of HomeActivity against the AppServer's user data. Each test first logs in
 * over HTTP with login, which fills GlobalData the way the screen expects. It then builds the
 * activity, drives it through clicks, pulls or dialogs, and compares what the screen shows with
 * the user's day records. pull, drag and started are shared helpers that HuiZhangTest also calls,
 * so changing them affects both suites.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    /** Logs in at the app server as LoginActivity does and keeps what it keeps. */
    static void login(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalData.url_login).openConnection();
        c.setDoOutput(true);
        // The form body is not URL-encoded, so the names and passwords used here must not contain
        // characters such as & or =.
        c.getOutputStream().write(("username=" + name + "&password=" + password + "&registerid=" + GlobalData.registerid).getBytes());
        String text = new String(c.getInputStream().readAllBytes(), "UTF-8");
        JSONObject json = new JSONObject(text);
        // getString throws if the reply lacks token or monthincome, and that fails the calling
        // test at login.
        GlobalData.token = json.getString("token");
        GlobalData.home_msg = text;
        GlobalData.monthincome = json.getString("monthincome");
        GlobalData.user_name = name;
        GlobalData.user_password = password;
        // Today's date in yyyy-MM-dd form; tests use it to pick the user's day and, through its
        // first seven characters, the month.
        GlobalData.date = LocalDate.now().toString();
    }

    /** A finger pulling the view down by 400 px. */
    static void pull(View v) {
        drag(v, 20, 420);
    }

    static void drag(View v, float fromY, float toY) {
        // Sends a down, one move halfway, then an up, 50 ms apart at a fixed x of 100; pull goes
        // from 20 to 220 to 420.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The class of the next screen the activity started (permission requests skipped). */
    static String started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void showsFiguresImagesAndOpensEachGridPageForBothMenus() throws Exception {
        // Each row holds the account, its password and the grid's web page names in order.
        String[][] menus = {
                {"zhubo01", "123456", "我的消息,我的访客,我的时长,我的收益,我的土豪,真唱数据,我的进度"},
                {"zhubo02", "654321", "我的消息,我的访客,我的时长,我的收益,我的土豪,真唱数据"}};
        for (String[] menu : menus) {
            login(menu[0], menu[1]);
            AppServer.User user = AppServer.USERS.get(menu[0]);
            AppServer.Day today = user.day(GlobalData.date);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ImageView logo = home.findViewById(R.id.image_user_icon), badge = home.findViewById(R.id.imageView_dengji);
            // Both images load asynchronously, so the figures are checked only after both
            // drawables appear.
            TestSupport.waitFor(() -> logo.getDrawable() != null && badge.getDrawable() != null);
            assertEquals(user.nickname, text(home, R.id.user_name));
            // Income is shown divided by 10000 as a float; for example, 25000 gives "2.5".
            assertEquals(String.valueOf(today.income / 10000f), text(home, R.id.textView_shouyi));
            assertEquals(String.valueOf(today.liveminute), text(home, R.id.textView_shichang));
            assertEquals(String.valueOf(monthDays(user, GlobalData.date).size()), text(home, R.id.textView_tianshu));

            GridView grid = home.findViewById(R.id.gridview);
            String[] pages = menu[2].split(",");
            // The grid holds the pages plus two fixed items: zhubo01 has 7 pages, so it has 9
            // entries.
            assertEquals(pages.length + 2, grid.getAdapter().getCount());
            for (int i = 0; i < pages.length + 2; i++) {
                grid.performItemClick(null, i, i);
                // started consumes the intents up to the next screen, so each click's screen is
                // read from the queue in order.
                String started = started(home);
                if (i < pages.length) {
                    assertEquals(WebViewActivity.class.getName(), started);
                    assertEquals(pages[i], WebViewActivity.webview_home_button_click_name);
                } else {
                    // The item right after the pages opens ZhuanHuanActivity, and the last item
                    // opens SheZhiActivity.
                    assertEquals((i == pages.length ? ZhuanHuanActivity.class : SheZhiActivity.class).getName(), started);
                }
            }
        }
    }

    @Test
    public void otherMonthRechecksTokenAndShowsItsFigures() throws Exception {
        login("zhubo01", "123456");
        AppServer.User user = AppServer.USERS.get("zhubo01");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocalDate last = LocalDate.now().minusMonths(1);

        home.findViewById(R.id.imageView_month).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        // Relies on collect finding the year wheel before the month wheel.
        wheels.get(0).setValue(last.getYear());
        wheels.get(1).setValue(last.getMonthValue());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted to the main thread before GlobalData is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing a month sets the date to that month's first day, in yyyy-MM-dd form.
        String date = last.withDayOfMonth(1).toString();
        assertEquals(date, GlobalData.date);
        int minutes = 0;
        for (AppServer.Day d : monthDays(user, date)) minutes += d.liveminute;
        // For example, 135 minutes give "2小时15分".
        String liveTime = minutes / 60 + "小时" + minutes % 60 + "分";
        GridView grid = home.findViewById(R.id.gridview);
        // Grid item 2 carries the month's live time; the wait covers the asynchronous update.
        TestSupport.waitFor(() -> liveTime.equals(((Map<?, ?>) grid.getAdapter().getItem(2)).get("itemMsg")));
        assertEquals(String.valueOf(monthDays(user, date).size()), text(home, R.id.textView_tianshu));
        AppServer.Day first = user.day(date);
        // The time figure shows only the month's first day, or 0 when the user has no record for
        // that day.
        assertEquals(first == null ? "0" : String.valueOf(first.liveminute), text(home, R.id.textView_shichang));
    }

    @Test
    public void pullWithStaleTokenShowsLoggedInElsewhereAndGoesToLogin() throws Exception {
        login("zhubo01", "123456");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Kept so that it can be put back after the second login below.
        String mine = GlobalData.token;
        login("zhubo01", "123456");   // 另一台设备登录，本机的 token 失效
        GlobalData.token = mine;
        pull(home.findViewById(R.id.refreshLayout_home));
        // The pull's request finishes asynchronously, so the test waits for the dialog to appear.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("其他设备登录"));
        // isauto is already "2" before the dialog is confirmed.
        assertEquals("2", home.getSharedPreferences("User", Context.MODE_PRIVATE).getString("isauto", ""));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog opens the login screen.
        assertEquals(LoginActivity.class.getName(), started(home));
    }

    private static List<AppServer.Day> monthDays(AppServer.User user, String date) {
        List<AppServer.Day> days = new ArrayList<>();
        for (AppServer.Day d : user.days) {
            // Matches on the yyyy-MM prefix, so every day of the date's month is counted.
            if (d.date.startsWith(date.substring(0, 7))) days.add(d);
        }
        return days;
    }

    private static void collect(View v, List<NumberPicker> out) {
        // Walks the tree depth-first, so pickers come out in view-tree order.
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
