// A plain stand-in for Baidu trace's FenceListRequest: the fences to list (null ids: every kept fence).
package com.baidu.trace.api.fence;

import java.util.List;

public class FenceListRequest {
    public final List<Long> fenceIds;

    private FenceListRequest(List<Long> fenceIds) {
        this.fenceIds = fenceIds;
    }

    public static FenceListRequest buildLocalRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds) {
        return new FenceListRequest(fenceIds);
    }
}
