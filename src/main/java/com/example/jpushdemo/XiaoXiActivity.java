/*
 * Shows a paged list of messages from the server in a RecyclerView inside a pull-to-refresh
 * layout. onCreate builds the list and adapter, wires refresh and load-more, then starts an
 * automatic refresh. Each gesture runs getDCLList on a new thread with the GlobalData registerid
 * and token and ten items per page, then returns to the UI thread to replace or extend the
 * adapter. The fields page and total hold the last page loaded and the server's item count; page
 * sets the next page to ask for, and total decides when loading more stops.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ManXiangAppStore.R;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaoXiActivity extends Activity {
    RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter in initDate; later changes go through the adapter's add
     * and refresh.
     */
    private List<ItemBean_XiaoXi> list;
    private MyAdapter_XiaoXi myAdapter;
    /**
     * Last page loaded with success; it goes up only when a load-more returns a list and is reset
     * to 1 by a successful refresh.
     */
    private int page = 1;
    /**
     * Item count from the last parsed response, written on a worker thread and compared on the UI
     * thread with the adapter's count to end loading more.
     */
    private int total = 0;
    /**
     * These static URLs are built once, when the class loads, from the value GlobalData.url_mobile
     * has at that moment; later changes to it do not reach them.
     */
    public static String _base_url = GlobalData.url_mobile;
    public static String getDCLListManagerUrl = _base_url + "star/starmess";
    public static String markedViewManagerUrl = _base_url + "login/douyinVideoUrl";
    public static String changePushStateURL = _base_url + "star/updateStarMsg";
    public static String lookPushStateDetailURL = _base_url + "star/starMsgOpen";
    public static String delegateListWithIdUrl = _base_url + "main/delpush";
    public static String readedListUrl = _base_url + "main/readnews";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaoxi);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout_xiaoxi);
        initDate();
        setPullRefresher();
        // autoRefresh shows the header and fires onRefresh, which loads the first page.
        refreshLayout.autoRefresh();
    }

    private void initDate() {
        list = new ArrayList<ItemBean_XiaoXi>();
        myAdapter = new MyAdapter_XiaoXi(list);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_xiaoxi);
        //设置布局管理器
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        //设置适配器
        recyclerView.setAdapter(myAdapter);
        //自定义分割线
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Fixed to vertical, matching the LinearLayoutManager set above, so the vertical
            // branch decides the spacing.
            private int orientation = LinearLayoutManager.VERTICAL;
            // Gap in pixels added below an item.
            private int decoration = 30;

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                // end is the last adapter position; with 5 items, positions 0 to 3 get a 30 px
                // bottom offset and position 4 gets none.
                int end = state.getItemCount() - 1;
                int childLayoutPosition = parent.getChildLayoutPosition(view);
                Log.e("0000", "0000---->" + childLayoutPosition);
                Log.e("0000", "0000state.getItemCount()---->" + state.getItemCount());
                Log.e("0000", "0000getTargetScrollPosition---->" + state.getTargetScrollPosition());
                Log.e("0000", "0000state---->" + state.toString());
                // A view with no layout position, such as one being removed, keeps the offsets
                // super gave it.
                if (childLayoutPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // spacing after every item except the last one
                if (layoutManager instanceof LinearLayoutManager) {
                    if (orientation == LinearLayoutManager.VERTICAL) {
                        outRect.set(0, 0, 0, decoration);
                        if (childLayoutPosition == end) {
                            outRect.set(0, 0, 0, 0);
                        } else {
                            outRect.set(0, 0, 0, decoration);
                        }
                    } else {
                        if (childLayoutPosition == end) {
                            outRect.set(0, 0, 0, 0);
                        } else {
                            outRect.set(0, 0, decoration, 0);
                        }
                    }
                }
            }
        });
        // Intercept returns false, so touches go on to the items and to scrolling as usual.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

    }

    private void setPullRefresher() {
        // ClassicsFooter is the load-more indicator shown at the bottom of the list.
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                Log.d("tff", "onLoadMore 111 ----");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for page + 1, so after the first page it sends "2"; page itself
                        // changes only on the UI thread after a result, so a failed load retries
                        // the same page. This local list shadows the field and holds only the new
                        // items.
                        final List<ItemBean_XiaoXi> list = getDCLList(GlobalData.registerid, GlobalData.token, "2", "" + (page + 1), "10");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //下一页的数据，追加到adapter中
                                if (list != null) {
                                    page++;
                                    myAdapter.add(list);
                                }
                                //收起加载的动画，列表已有全部消息时不再加载
                                refreshlayout.finishLoadMore(100, list != null, myAdapter.getItemCount() >= total);//传入false表示刷新失败
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                Log.d("tff", "onRefresh 111 ----");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh always asks for page "1" with the same isread and page size as
                        // load-more.
                        final List<ItemBean_XiaoXi> list = getDCLList(GlobalData.registerid, GlobalData.token, "2", "1", "10");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //第一页的数据，填充到adapter中
                                if (list != null) {
                                    // Only a successful fetch resets page and replaces the items;
                                    // on failure the old items stay and the header still closes.
                                    page = 1;
                                    myAdapter.refresh(list);
                                }
                                //收起刷新的动画
                                refreshlayout.finishRefresh(1000);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Blocking form POST, called here only from the worker threads above. On HTTP 200 with
     * well-formed JSON it returns the page's items, possibly an empty list; any other status, or a
     * URL, protocol, I/O or JSON error, returns null, which callers treat as a failed load.
     */
    public List<ItemBean_XiaoXi> getDCLList(String registerid, String token, String isread, String page, String pagesize) {
        String resultString = "";
        String url = getDCLListManagerUrl;
        HttpURLConnection urlConnection = null;
        try {
            URL dataUrl = new URL(url);
            urlConnection = (HttpURLConnection) dataUrl.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");

            // All five values are joined unencoded; page and pagesize arrive as strings.
            String param = "registerid=" + registerid + "&token=" + token + "&isread=" + isread + "&page=" + page + "&pagesize=" + pagesize;

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", param.length() + "");
            urlConnection.setDoOutput(true);
            urlConnection.getOutputStream().write(param.getBytes());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    resultString += line + "\n";
                }
                reader.close();
                urlConnection.disconnect();
                JSONObject jsonObj = new JSONObject(resultString);
                Log.d("tff", "jsonObj == " + jsonObj.toString());

                // Each element of "data" needs "title" and "time"; a missing key throws
                // JSONException and the whole page yields null. Every item gets the launcher icon.
                JSONArray data = jsonObj.getJSONArray("data");
                List<ItemBean_XiaoXi> list = new ArrayList<ItemBean_XiaoXi>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    list.add(new ItemBean_XiaoXi(R.drawable.ic_launcher, item.getString("title"), item.getString("time")));
                }
                // total changes only after every item has parsed; a missing "total" also makes the
                // call return null.
                total = jsonObj.getInt("total");
                return list;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the disconnect already done on success.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
    }
}
