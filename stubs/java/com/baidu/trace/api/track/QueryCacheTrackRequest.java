// A plain stand-in for Baidu trace's QueryCacheTrackRequest (points cached on the device).
package com.baidu.trace.api.track;

public class QueryCacheTrackRequest {
    public final int tag;
    public final long serviceId;
    public final String entityName;

    public QueryCacheTrackRequest(int tag, long serviceId, String entityName) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.entityName = entityName;
    }
}
