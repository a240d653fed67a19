package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

/**
 * A local debug log line kept through LitePal.
 */
public class NativeLog extends DataSupport {
    /**
     * This class is write-only, with setters and no getters.
     */
    private String log;
    private String time;

    public void setLog(String log) {
        this.log = log;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
