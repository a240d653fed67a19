// A plain stand-in for Baidu trace's ProcessOption (track processing settings).
package com.baidu.trace.model;

public class ProcessOption {
    private boolean needDenoise;
    private int radiusThreshold;

    public void setNeedDenoise(boolean needDenoise) {
        this.needDenoise = needDenoise;
    }

    public void setRadiusThreshold(int radiusThreshold) {
        this.radiusThreshold = radiusThreshold;
    }
}
