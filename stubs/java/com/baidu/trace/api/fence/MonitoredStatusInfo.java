// A plain stand-in for Baidu trace's MonitoredStatusInfo: one fence's status.
package com.baidu.trace.api.fence;

public class MonitoredStatusInfo {
    private final long fenceId;
    private final MonitoredStatus monitoredStatus;

    public MonitoredStatusInfo(long fenceId, MonitoredStatus monitoredStatus) {
        this.fenceId = fenceId;
        this.monitoredStatus = monitoredStatus;
    }

    public long getFenceId() {
        return fenceId;
    }

    public MonitoredStatus getMonitoredStatus() {
        return monitoredStatus;
    }
}
