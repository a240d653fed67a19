// A plain stand-in for Baidu trace's CreateFenceRequest: a circular fence (kept as such by the client).
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

public class CreateFenceRequest {
    public final int tag;
    public final long serviceId;
    public final String fenceName;
    public final String monitoredPerson;
    public final LatLng center;
    /** metres */
    public final double radius;
    public final int denoise;
    public final CoordType coordType;

    protected CreateFenceRequest(int tag, long serviceId, String fenceName, String monitoredPerson,
                                 LatLng center, double radius, int denoise, CoordType coordType) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.fenceName = fenceName;
        this.monitoredPerson = monitoredPerson;
        this.center = center;
        this.radius = radius;
        this.denoise = denoise;
        this.coordType = coordType;
    }

    public static CreateFenceRequest buildLocalCircleRequest(int tag, long serviceId, String fenceName,
            String monitoredPerson, LatLng center, double radius, int denoise, CoordType coordType) {
        return new CreateFenceRequest(tag, serviceId, fenceName, monitoredPerson, center, radius, denoise, coordType);
    }
}
