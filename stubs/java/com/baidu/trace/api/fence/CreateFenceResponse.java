// A plain stand-in for Baidu trace's CreateFenceResponse: the id given to the new fence.
package com.baidu.trace.api.fence;

public class CreateFenceResponse {
    private final int status;
    private final long fenceId;
    private final String fenceName;

    public CreateFenceResponse(int status, long fenceId, String fenceName) {
        this.status = status;
        this.fenceId = fenceId;
        this.fenceName = fenceName;
    }

    public int getStatus() {
        return status;
    }

    public long getFenceId() {
        return fenceId;
    }

    public String getFenceName() {
        return fenceName;
    }
}
