/*
 * Adapts a list of ItemBean_XiaoXi for a RecyclerView, inflating item_xiaoxi for each row and
 * filling its image, title and time. add appends a page and refresh replaces the contents. Both
 * change the stored list in place and then redraw every row.
 */
package com.example.jpushdemo;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ManXiangAppStore.R;

import java.util.List;

/**
 * 消息列表适配器：add 追加，refresh 替换
 */
public class MyAdapter_XiaoXi extends RecyclerView.Adapter<MyAdapter_XiaoXi.ViewHolder> {
    /**
     * Holds the caller's list itself, not a copy, so add and refresh also change the caller's
     * list, which must support addAll and clear.
     */
    private List<ItemBean_XiaoXi> list;

    public MyAdapter_XiaoXi(List<ItemBean_XiaoXi> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xiaoxi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemBean_XiaoXi item = list.get(position);
        holder.image.setImageResource(item.imageRes);
        holder.title.setText(item.title);
        holder.time.setText(item.time);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    //加载更多：追加到列表后面
    public void add(List<ItemBean_XiaoXi> addList) {
        list.addAll(addList);
        // Redraws every row rather than only the appended range.
        notifyDataSetChanged();
    }

    //下拉刷新：替换整个列表
    public void refresh(List<ItemBean_XiaoXi> newList) {
        // If newList is this same list object, clear empties it first and addAll then adds
        // nothing, leaving the list empty.
        list.clear();
        list.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Looks up the three child views once per inflated row, so rebinding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, time;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_xiaoxi_image);
            title = (TextView) itemView.findViewById(R.id.item_xiaoxi_title);
            time = (TextView) itemView.findViewById(R.id.item_xiaoxi_time);
        }
    }
}
