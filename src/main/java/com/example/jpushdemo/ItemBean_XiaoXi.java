/*
 * Holds the data for one message-list row: a drawable resource id, a title and a time string,
 * which MyAdapter_XiaoXi binds.
 */
package com.example.jpushdemo;

/**
 * 消息列表的一项：图标、标题、时间
 */
public class ItemBean_XiaoXi {
    public int imageRes;
    public String title;
    public String time;

    public ItemBean_XiaoXi(int imageRes, String title, String time) {
        this.imageRes = imageRes;
        this.title = title;
        this.time = time;
    }
}
