// A plain stand-in for Baidu trace's UpdateFenceResponse (status 0, or 1 for a fence not kept).
package com.baidu.trace.api.fence;

public class UpdateFenceResponse {
    private final int status;
    private final long fenceId;

    public UpdateFenceResponse(int status, long fenceId) {
        this.status = status;
        this.fenceId = fenceId;
    }

    public int getStatus() {
        return status;
    }

    public long getFenceId() {
        return fenceId;
    }
}
