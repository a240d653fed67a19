// A plain stand-in for Baidu trace's OnTrackListener: callbacks that do nothing unless overridden.
package com.baidu.trace.api.track;

public abstract class OnTrackListener {
    public void onLatestPointCallback(LatestPointResponse response) {
    }

    public void onQueryCacheTrackCallback(QueryCacheTrackResponse response) {
    }
}
