/*
 * Checks the messages screen against a user added to AppServer with 12 messages. The steps cover
 * the first page on open, a pull-to-refresh that picks up a newly added message, a refresh with a
 * stale token that leaves the list as it was, and a load-more drag that appends the rest. The
 * refresh layout's first child serves as the header, and each step waits for it to be gone before
 * asserting. Pages hold 10 items, so 13 messages arrive as 10 and then 3.
 */
package com.example.jpushdemo;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Messages list, pull to refresh (server request, new items), load more. */
@RunWith(RobolectricTestRunner.class)
public class XiaoXiTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    private static String text(RecyclerView list, int position, int id) {
        // Scrolls and idles the main looper first so the row is laid out; without that,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static AppServer.Message message(int i) {
        // Message i gets the id xiaoxi-i and the date 2026-12-(10+i); for example, i=12 gives
        // 2026-12-22, the date asserted for the first row.
        return new AppServer.Message("xiaoxi-" + i, "测试消息" + i, "2026-12-" + (10 + i) + " 12:00:00", "0");
    }

    @Test
    public void serverMessagesOnOpenRefreshAndLoadMore() {
        AppServer.User u = new AppServer.User();
        u.account = "xiaoxi01";
        u.nickname = "消息测试";
        u.token = "xiaoxi-token";
        u.registerid = GlobalData.registerid;
        // Added from 12 down to 1, so the highest-numbered message comes first in the server's
        // list and on screen.
        for (int i = 12; i >= 1; i--) {
            u.messages.add(message(i));
        }
        // Registering the user under its account makes it known to AppServer, and GlobalData.token
        // matches its token so the app's requests are accepted.
        AppServer.USERS.put(u.account, u);
        GlobalData.token = u.token;

        // 打开即请求第一页
        XiaoXiActivity activity = Robolectric.buildActivity(XiaoXiActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_xiaoxi);
        ViewGroup refresh = activity.findViewById(R.id.refreshLayout_xiaoxi);
        View header = refresh.getChildAt(0);
        TestSupport.waitFor(() -> header.getVisibility() == View.GONE);
        // Only 10 of the 12 messages come back on open.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("测试消息12", text(list, 0, R.id.item_xiaoxi_title));
        assertEquals("2026-12-22 12:00:00", text(list, 0, R.id.item_xiaoxi_time));

        // 服务器上来了新消息：下拉刷新后在最前面
        u.messages.add(0, message(13));
        HomeTest.pull(refresh);
        TestSupport.waitFor(() -> header.getVisibility() == View.GONE);
        // The refresh still shows one page of 10, now headed by message 13.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("测试消息13", text(list, 0, R.id.item_xiaoxi_title));

        // token 失效：读不到回复，列表保持原样
        GlobalData.token = "stale";
        HomeTest.pull(refresh);
        TestSupport.waitFor(() -> header.getVisibility() == View.GONE);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("测试消息13", text(list, 0, R.id.item_xiaoxi_title));

        // 上拉加载下一页，追加到后面，已有全部消息
        GlobalData.token = u.token;
        // Scrolling to row 9 first puts the list at its end, so the upward drag on the refresh
        // layout triggers loading more.
        text(list, 9, R.id.item_xiaoxi_title);
        HomeTest.drag(refresh, 400, 100);
        // 13 = the 10 already shown plus the 3 that remain, so positions 10 and 12 hold messages 3
        // and 1.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("测试消息3", text(list, 10, R.id.item_xiaoxi_title));
        assertEquals("测试消息1", text(list, 12, R.id.item_xiaoxi_title));
    }
}
