// A plain stand-in for Baidu trace's Trace: the service id and the tracked entity's name.
package com.baidu.trace;

public class Trace {
    public final long serviceId;
    public final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }
}
