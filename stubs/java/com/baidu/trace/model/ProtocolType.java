// A plain stand-in for Baidu trace's ProtocolType (protocol type).
package com.baidu.trace.model;

public enum ProtocolType {
    HTTPS
}
