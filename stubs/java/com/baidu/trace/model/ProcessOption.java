// A plain stand-in for Baidu trace's ProcessOption (track processing settings; nothing processes tracks here).
package com.baidu.trace.model;

public class ProcessOption {
    public void setNeedDenoise(boolean needDenoise) {
    }

    public void setRadiusThreshold(int radiusThreshold) {
    }
}
