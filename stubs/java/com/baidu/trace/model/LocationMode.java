// A plain stand-in for Baidu trace's LocationMode (location mode).
package com.baidu.trace.model;

public enum LocationMode {
    High_Accuracy
}
