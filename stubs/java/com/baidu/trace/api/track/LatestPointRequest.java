// A plain stand-in for Baidu trace's LatestPointRequest (the entity's latest point).
package com.baidu.trace.api.track;

import com.baidu.trace.model.ProcessOption;

public class LatestPointRequest {
    public LatestPointRequest(int tag, long serviceId, String entityName) {
    }

    public void setProcessOption(ProcessOption processOption) {
    }
}
