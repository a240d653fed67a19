// A plain stand-in for Baidu trace's AlarmPoint: when the crossing fix was taken.
package com.baidu.trace.api.fence;

public class AlarmPoint {
    private final long locTime;

    /** locTime: seconds since the epoch */
    public AlarmPoint(long locTime) {
        this.locTime = locTime;
    }

    public long getLocTime() {
        return locTime;
    }
}
