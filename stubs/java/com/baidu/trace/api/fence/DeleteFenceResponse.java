// A plain stand-in for Baidu trace's DeleteFenceResponse: the ids deleted.
package com.baidu.trace.api.fence;

import java.util.List;

public class DeleteFenceResponse {
    private final int status;
    private final List<Long> fenceIds;

    public DeleteFenceResponse(int status, List<Long> fenceIds) {
        this.status = status;
        this.fenceIds = fenceIds;
    }

    public int getStatus() {
        return status;
    }

    public List<Long> getFenceIds() {
        return fenceIds;
    }
}
