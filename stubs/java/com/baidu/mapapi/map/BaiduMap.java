// A plain stand-in for Baidu map's BaiduMap: keeps the overlays and status the app sets; nothing
// is rendered from them.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private MapStatus mapStatus;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
    }

    /**
     * This returns nothing here, whereas Baidu's addOverlay returns the Overlay it adds.
     */
    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.mapStatus;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }
}
