// A plain stand-in for Baidu trace's LocRequest (a real-time location query).
package com.baidu.trace.api.entity;

public class LocRequest {
    public LocRequest(long serviceId) {
    }
}
