// A plain stand-in for Baidu trace's FenceListResponse: the kept fences, by id.
package com.baidu.trace.api.fence;

import java.util.Map;

/**
 * This stub exposes its fences only through toString, whereas the public class has getters for its
 * status and fence list.
 */
public class FenceListResponse {
    private final int status;
    private final Map<Long, CreateFenceRequest> fences;

    public FenceListResponse(int status, Map<Long, CreateFenceRequest> fences) {
        this.status = status;
        this.fences = fences;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FenceListResponse[status=" + status + ", size=" + fences.size());
        for (Map.Entry<Long, CreateFenceRequest> e : fences.entrySet()) {
            CreateFenceRequest f = e.getValue();
            sb.append("; ").append(e.getKey()).append(' ').append(f.fenceName)
                    .append(" center=").append(f.center).append(" radius=").append(f.radius);
        }
        return sb.append(']').toString();
    }
}
