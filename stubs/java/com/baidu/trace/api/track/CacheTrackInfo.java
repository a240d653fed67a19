// A plain stand-in for Baidu trace's CacheTrackInfo: one entity's cached points (the client caches none, so none is made).
package com.baidu.trace.api.track;

public class CacheTrackInfo {
    private String entityName;
    private long startTime;
    private long endTime;
    private int total;

    public String getEntityName() {
        return entityName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getTotal() {
        return total;
    }
}
