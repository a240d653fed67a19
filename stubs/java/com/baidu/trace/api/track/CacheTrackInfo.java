// A plain stand-in for Baidu trace's CacheTrackInfo: one entity's cached points.
package com.baidu.trace.api.track;

public class CacheTrackInfo {
    private final String entityName;
    private final long startTime;
    private final long endTime;
    private final int total;

    public CacheTrackInfo(String entityName, long startTime, long endTime, int total) {
        this.entityName = entityName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.total = total;
    }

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
