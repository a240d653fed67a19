// A plain stand-in for Baidu trace's MonitoredStatusByLocationRequest: a point against fences (null ids: every kept fence).
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

import java.util.List;

public class MonitoredStatusByLocationRequest {
    public final List<Long> fenceIds;
    public final LatLng location;

    private MonitoredStatusByLocationRequest(List<Long> fenceIds, LatLng location) {
        this.fenceIds = fenceIds;
        this.location = location;
    }

    public static MonitoredStatusByLocationRequest buildServerRequest(int tag, long serviceId, String monitoredPerson,
            List<Long> fenceIds, LatLng location, CoordType coordType) {
        return new MonitoredStatusByLocationRequest(fenceIds, location);
    }
}
