// A plain stand-in for Baidu trace's LatestPointResponse: the last position.
package com.baidu.trace.api.track;

import com.baidu.trace.model.TraceLocation;

public class LatestPointResponse {
    private final int status;
    private final TraceLocation latestPoint;

    public LatestPointResponse(int status, TraceLocation latestPoint) {
        this.status = status;
        this.latestPoint = latestPoint;
    }

    public int getStatus() {
        return status;
    }

    public TraceLocation getLatestPoint() {
        return latestPoint;
    }
}
