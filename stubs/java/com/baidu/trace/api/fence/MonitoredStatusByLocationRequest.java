// A plain stand-in for Baidu trace's MonitoredStatusByLocationRequest: a point against fences (null ids: every kept fence).
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

import java.util.List;

public class MonitoredStatusByLocationRequest {
    public final int tag;
    public final long serviceId;
    public final String monitoredPerson;
    public final List<Long> fenceIds;
    public final LatLng location;
    public final CoordType coordType;

    private MonitoredStatusByLocationRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds,
                                             LatLng location, CoordType coordType) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.monitoredPerson = monitoredPerson;
        this.fenceIds = fenceIds;
        this.location = location;
        this.coordType = coordType;
    }

    public static MonitoredStatusByLocationRequest buildServerRequest(int tag, long serviceId, String monitoredPerson,
            List<Long> fenceIds, LatLng location, CoordType coordType) {
        return new MonitoredStatusByLocationRequest(tag, serviceId, monitoredPerson, fenceIds, location, coordType);
    }
}
