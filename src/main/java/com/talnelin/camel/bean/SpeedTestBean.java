package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

/**
 * A speed sample kept through LitePal; time is epoch milliseconds.
 */
public class SpeedTestBean extends DataSupport {
    /**
     * speed is text, kept in whatever format the caller wrote it.
     */
    private String speed;
    private long time;

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
