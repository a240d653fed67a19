// A plain stand-in for Baidu trace's MonitoredStatusByLocationResponse: one status per fence.
package com.baidu.trace.api.fence;

import java.util.List;

public class MonitoredStatusByLocationResponse {
    private final int status;
    private final List<MonitoredStatusInfo> monitoredStatusInfos;

    public MonitoredStatusByLocationResponse(int status, List<MonitoredStatusInfo> monitoredStatusInfos) {
        this.status = status;
        this.monitoredStatusInfos = monitoredStatusInfos;
    }

    public int getStatus() {
        return status;
    }

    public int getSize() {
        return monitoredStatusInfos.size();
    }

    public List<MonitoredStatusInfo> getMonitoredStatusInfos() {
        return monitoredStatusInfos;
    }
}
