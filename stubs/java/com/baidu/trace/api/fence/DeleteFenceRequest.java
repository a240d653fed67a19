// A plain stand-in for Baidu trace's DeleteFenceRequest: the fences to delete (null ids: every kept fence).
package com.baidu.trace.api.fence;

import java.util.List;

public class DeleteFenceRequest {
    public final List<Long> fenceIds;

    private DeleteFenceRequest(List<Long> fenceIds) {
        this.fenceIds = fenceIds;
    }

    public static DeleteFenceRequest buildLocalRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds) {
        return new DeleteFenceRequest(fenceIds);
    }
}
