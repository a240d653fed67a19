// A plain stand-in for Baidu trace's UpdateFenceRequest: new values for a kept circular fence.
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

public class UpdateFenceRequest extends CreateFenceRequest {
    public final long fenceId;

    private UpdateFenceRequest(long fenceId, String fenceName, LatLng center, double radius) {
        super(fenceName, center, radius);
        this.fenceId = fenceId;
    }

    public static UpdateFenceRequest buildLocalCircleRequest(int tag, long serviceId, long fenceId, String fenceName,
            String monitoredPerson, LatLng center, double radius, int denoise, CoordType coordType) {
        return new UpdateFenceRequest(fenceId, fenceName, center, radius);
    }

    /** The client keeps one set of fences, so this is the same as the local request. */
    public static UpdateFenceRequest buildServerCircleRequest(int tag, long serviceId, long fenceId, String fenceName,
            String monitoredPerson, LatLng center, double radius, int denoise, CoordType coordType) {
        return buildLocalCircleRequest(tag, serviceId, fenceId, fenceName, monitoredPerson, center, radius, denoise, coordType);
    }
}
