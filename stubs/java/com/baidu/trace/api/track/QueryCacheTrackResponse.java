// A plain stand-in for Baidu trace's QueryCacheTrackResponse.
package com.baidu.trace.api.track;

import java.util.List;

public class QueryCacheTrackResponse {
    private final int status;
    private final List<CacheTrackInfo> result;

    public QueryCacheTrackResponse(int status, List<CacheTrackInfo> result) {
        this.status = status;
        this.result = result;
    }

    public int getStatus() {
        return status;
    }

    public List<CacheTrackInfo> getResult() {
        return result;
    }
}
