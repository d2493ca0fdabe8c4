// Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout (SmartRefreshLayout library, not served here):
// a vertical LinearLayout holding one content view. Pulling down while the content can't scroll up refreshes,
// pulling up at the end (where load more is enabled) loads more; a small header/footer text shows until
// finishRefresh/finishLoadMore. No animation: the content is not translated.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {

    private TextView mHeader;
    private TextView mFooter;
    private View mContent;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = false;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private boolean mNoMoreData = false;

    private OnRefreshListener mRefreshListener;
    private OnRefreshLoadMoreListener mLoadMoreListener;

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private float mDownY;
    private boolean mDragging;

    /**
     * This stub has only the inflation constructor; the library also has a Context-only
     * constructor for building the layout in code.
     */
    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 60 * context.getResources().getDisplayMetrics().density;

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, 20, 0, 20);
        mHeader.setText("正在刷新...");
        mHeader.setVisibility(GONE);
        mFooter = new ClassicsFooter(context);
        mFooter.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        mContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
    }

    @Override
    public void setEnableFooterTranslationContent(boolean enabled) {
        // 本替身不平移内容，无需处理
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    @Override
    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        mRefreshListener = listener;
        mLoadMoreListener = listener;
        mEnableLoadMore = true;
    }

    @Override
    public void setRefreshFooter(ClassicsFooter footer) {
        int index = indexOfChild(mFooter);
        if (index >= 0) {
            removeViewAt(index);
            addView(footer, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        footer.setVisibility(GONE);
        mFooter = footer;
    }

    @Override
    public void finishRefresh(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mHeader.setVisibility(GONE);
                mRefreshing = false;
            }
        }, delayed);
    }

    @Override
    public void finishLoadMore(int delayed, boolean success, final boolean noMoreData) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                mNoMoreData = noMoreData;
                if (noMoreData) {
                    mFooter.setText("没有更多数据了");
                } else {
                    mFooter.setVisibility(GONE);
                }
            }
        }, delayed);
    }

    @Override
    public void autoRefresh() {
        if (mEnableRefresh && !mRefreshing && !mLoading) {
            startRefresh();
        }
    }

    private boolean canPullDown() {
        return mEnableRefresh && mRefreshListener != null && !mRefreshing && !mLoading
                && !mContent.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return mEnableLoadMore && mLoadMoreListener != null && !mNoMoreData && !mRefreshing && !mLoading
                && !mContent.canScrollVertically(1);
    }

    private void startRefresh() {
        mRefreshing = true;
        mNoMoreData = false;
        mFooter.setVisibility(GONE);
        mHeader.setVisibility(VISIBLE);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        mLoading = true;
        mFooter.setText("正在加载...");
        mFooter.setVisibility(VISIBLE);
        mLoadMoreListener.onLoadMore(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                mDragging = (dy > mTouchSlop && canPullDown()) || (-dy > mTouchSlop && canPullUp());
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mDownY;
                if (dy >= mTriggerDistance && canPullDown()) {
                    startRefresh();
                } else if (-dy >= mTriggerDistance && canPullUp()) {
                    startLoadMore();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return true;
    }
}
