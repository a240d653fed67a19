// A plain stand-in for Baidu trace's MonitoredStatusResponse (only a callback parameter type here; nothing queries it).
package com.baidu.trace.api.fence;

public class MonitoredStatusResponse {
}
