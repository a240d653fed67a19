// A plain stand-in for Baidu trace's LatestPointResponse (only a callback parameter type here; nothing reads it).
package com.baidu.trace.api.track;

public class LatestPointResponse {
}
