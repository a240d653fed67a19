// A plain stand-in for Baidu trace's QueryCacheTrackRequest (points cached on the device).
package com.baidu.trace.api.track;

public class QueryCacheTrackRequest {
    public QueryCacheTrackRequest(int tag, long serviceId, String entityName) {
    }
}
