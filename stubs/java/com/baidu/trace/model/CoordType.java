// A plain stand-in for Baidu trace's CoordType (coordinate system of a point).
package com.baidu.trace.model;

public enum CoordType {
    bd09ll
}
