// A plain stand-in for Baidu trace's MonitoredStatus: where a point is against a fence.
package com.baidu.trace.api.fence;

public enum MonitoredStatus {
    in, out, unknown
}
