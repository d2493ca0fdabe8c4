package com.example.jpushdemo;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ManXiangAppStore.R;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J12: messages list, pull to refresh (server request, new items), load more. */
@RunWith(RobolectricTestRunner.class)
public class XiaoXiTest {

    @BeforeClass
    public static void hosts() {
        TestSupport.hosts();
    }

    private static String firstTitle(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.item_xiaoxi_title)).getText().toString();
    }

    @Test
    public void listRefreshLoadMore() {
        AppServer.User u = AppServer.USERS.get("zhubo02");
        u.token = "xiaoxi-token";
        u.registerid = GlobalData.registerid;
        GlobalData.token = u.token;
        XiaoXiActivity activity = Robolectric.buildActivity(XiaoXiActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_xiaoxi);
        View refresh = activity.findViewById(R.id.refreshLayout_xiaoxi);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("initTitle0", firstTitle(list));

        ((RefreshLayout) refresh).autoRefresh();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("newTitle0", firstTitle(list));
        // 服务器按该用户的 registerid/token 返回了他的消息
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("tff").stream()
                .anyMatch(l -> l.msg.startsWith("jsonObj == ") && l.msg.contains("大象主播 消息1")));

        list.scrollToPosition(19);
        shadowOf(activity.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(40, list.getAdapter().getItemCount());
    }
}
