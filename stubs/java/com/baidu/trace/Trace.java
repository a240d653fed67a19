// A plain stand-in for Baidu trace's Trace (a service id and a tracked entity's name, which nothing reads here).
package com.baidu.trace;

public class Trace {
    public Trace(long serviceId, String entityName) {
    }
}
