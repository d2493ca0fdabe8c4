// Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout (SmartRefreshLayout library, not served here):
// only the members the screens call.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public interface RefreshLayout {

    /**
     * These methods return void here, while the library's return the RefreshLayout for chaining.
     */
    void setEnableRefresh(boolean enabled);

    void setEnableLoadMore(boolean enabled);

    void setEnableFooterTranslationContent(boolean enabled);

    void setOnRefreshListener(OnRefreshListener listener);

    void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener);

    void setRefreshFooter(ClassicsFooter footer);

    void finishRefresh(int delayed);

    void finishLoadMore(int delayed, boolean success, boolean noMoreData);

    void autoRefresh();
}
