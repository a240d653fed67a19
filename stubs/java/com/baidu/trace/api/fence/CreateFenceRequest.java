// A plain stand-in for Baidu trace's CreateFenceRequest: a circular fence (kept as such by the client).
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

public class CreateFenceRequest {
    public final String fenceName;
    public final LatLng center;
    /** metres */
    public final double radius;

    protected CreateFenceRequest(String fenceName, LatLng center, double radius) {
        this.fenceName = fenceName;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Only name, center and radius are kept here.
     */
    public static CreateFenceRequest buildLocalCircleRequest(int tag, long serviceId, String fenceName,
            String monitoredPerson, LatLng center, double radius, int denoise, CoordType coordType) {
        return new CreateFenceRequest(fenceName, center, radius);
    }
}
