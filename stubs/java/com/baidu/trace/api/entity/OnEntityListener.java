// A plain stand-in for Baidu trace's OnEntityListener: callbacks that do nothing unless overridden.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.TraceLocation;

public abstract class OnEntityListener {
    public void onReceiveLocation(TraceLocation location) {
    }
}
