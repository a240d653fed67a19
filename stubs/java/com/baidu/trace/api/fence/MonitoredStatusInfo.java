// A plain stand-in for Baidu trace's MonitoredStatusInfo: one fence's status.
package com.baidu.trace.api.fence;

public class MonitoredStatusInfo {
    private final MonitoredStatus monitoredStatus;

    public MonitoredStatusInfo(MonitoredStatus monitoredStatus) {
        this.monitoredStatus = monitoredStatus;
    }

    public MonitoredStatus getMonitoredStatus() {
        return monitoredStatus;
    }
}
