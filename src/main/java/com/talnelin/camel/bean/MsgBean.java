package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

/**
 * A message kept through LitePal; time is in seconds, isRead is "0" (unread) or "1". No field has
 * an initial value, so updateAll writes only what was set.
 */
public class MsgBean extends DataSupport {
    /**
     * There is no setter because LitePal fills id when a row is saved or read.
     */
    private int id;
    private String title;
    private String waybillNo;
    private String content;
    /**
     * This is in seconds, not milliseconds: PushReceiver stores currentTimeMillis() / 1000, so
     * multiply by 1000 before building a Date.
     */
    private long time;
    private String isRead;
    private String type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWaybillNo() {
        return waybillNo;
    }

    public void setWaybillNo(String waybillNo) {
        this.waybillNo = waybillNo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
