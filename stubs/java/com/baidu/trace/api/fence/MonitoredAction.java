// A plain stand-in for Baidu trace's MonitoredAction: the crossing a fence alarm reports.
package com.baidu.trace.api.fence;

public enum MonitoredAction {
    enter, exit
}
