// A plain stand-in for Baidu trace's FenceAlarmPushInfo: a fence crossing.
package com.baidu.trace.api.fence;

public class FenceAlarmPushInfo {
    private final long fenceId;
    private final String fenceName;
    private final MonitoredAction monitoredAction;
    private final AlarmPoint currentPoint;

    public FenceAlarmPushInfo(long fenceId, String fenceName, MonitoredAction monitoredAction, AlarmPoint currentPoint) {
        this.fenceId = fenceId;
        this.fenceName = fenceName;
        this.monitoredAction = monitoredAction;
        this.currentPoint = currentPoint;
    }

    public long getFenceId() {
        return fenceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public MonitoredAction getMonitoredAction() {
        return monitoredAction;
    }

    public AlarmPoint getCurrentPoint() {
        return currentPoint;
    }
}
