// A plain stand-in for Baidu trace's LBSTraceClient. The position is the device's last GPS fix
// (LocationManager); fences are kept in this client; every answer reaches its listener on the
// main thread. While gathering, a change between inside and outside a kept fence is pushed to
// the gather listener as a local-fence alarm (message 0x04). Server fences live in Baidu's cloud,
// where the backend makes them: SERVER_FENCES, by id.
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.AlarmPoint;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.api.fence.CreateFenceResponse;
import com.baidu.trace.api.fence.DeleteFenceRequest;
import com.baidu.trace.api.fence.DeleteFenceResponse;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.FenceListRequest;
import com.baidu.trace.api.fence.FenceListResponse;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.fence.MonitoredStatus;
import com.baidu.trace.api.fence.MonitoredStatusByLocationRequest;
import com.baidu.trace.api.fence.MonitoredStatusByLocationResponse;
import com.baidu.trace.api.fence.MonitoredStatusInfo;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.api.fence.UpdateFenceRequest;
import com.baidu.trace.api.fence.UpdateFenceResponse;
import com.baidu.trace.api.track.CacheTrackInfo;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.QueryCacheTrackRequest;
import com.baidu.trace.api.track.QueryCacheTrackResponse;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LBSTraceClient {
    /** TraceLocation status when the device has no fix. */
    public static final int STATUS_NO_FIX = 1;
    /** Baidu's cloud: the service's server fences by id, as the backend made them there. */
    public static final Map<Long, CreateFenceRequest> SERVER_FENCES = new HashMap<>();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Long, CreateFenceRequest> fences = new LinkedHashMap<>();
    private final Map<Long, Boolean> inside = new HashMap<>();
    private long nextFenceId = 1;
    private int gatherSec = 5;
    private OnTraceListener gatherListener;
    private final Runnable gatherTask = new Runnable() {
        @Override
        public void run() {
            checkFences();
            main.postDelayed(this, gatherSec * 1000L);
        }
    };

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    /** Only the GPS fix is read here, whatever the mode. */
    public void setLocationMode(LocationMode mode) {
    }

    /**
     * packSec is ignored: nothing is packed or uploaded here, unlike Baidu's client.
     */
    public void setInterval(int gatherSec, int packSec) {
        this.gatherSec = gatherSec;
    }

    /** Nothing goes over the network here. */
    public void setProtocolType(ProtocolType type) {
    }

    private Location lastFix() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private TraceLocation position() {
        Location l = lastFix();
        if (l == null) {
            return new TraceLocation(STATUS_NO_FIX, 0, 0, 0, 0);
        }
        // Location speed is in m/s; trace speeds are in km/h.
        return new TraceLocation(0, l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getSpeed() * 3.6f);
    }

    private static boolean isInside(double lat, double lon, CreateFenceRequest fence) {
        float[] d = new float[1];
        Location.distanceBetween(lat, lon, fence.center.latitude, fence.center.longitude, d);
        return d[0] <= fence.radius;
    }

    public void queryRealTimeLoc(LocRequest request, final OnEntityListener listener) {
        main.post(() -> listener.onReceiveLocation(position()));
    }

    /**
     * Always an empty response here; Baidu's client answers with the entity's latest point.
     */
    public void queryLatestPoint(LatestPointRequest request, final OnTrackListener listener) {
        main.post(() -> listener.onLatestPointCallback(new LatestPointResponse()));
    }

    /** Points are not cached here: everything counts as sent, so the cache is empty. */
    public void queryCacheTrack(QueryCacheTrackRequest request, final OnTrackListener listener) {
        main.post(() -> listener.onQueryCacheTrackCallback(new QueryCacheTrackResponse(0, new ArrayList<CacheTrackInfo>())));
    }

    /**
     * Always reports success at once; Baidu's client starts its trace service, which can fail.
     */
    public void startTrace(Trace trace, final OnTraceListener listener) {
        main.post(() -> listener.onStartTraceCallback(0, "success"));
    }

    public void startGather(final OnTraceListener listener) {
        gatherListener = listener;
        main.removeCallbacks(gatherTask);
        main.postDelayed(gatherTask, gatherSec * 1000L);
        main.post(() -> listener.onStartGatherCallback(0, "success"));
    }

    public void stopGather(final OnTraceListener listener) {
        main.removeCallbacks(gatherTask);
        gatherListener = null;
        main.post(() -> listener.onStopGatherCallback(0, "success"));
    }

    /** Pushes an enter or exit alarm for each kept fence whose side changed since the last look. */
    private void checkFences() {
        Location l = lastFix();
        if (l == null || gatherListener == null) {
            return;
        }
        for (Map.Entry<Long, CreateFenceRequest> e : fences.entrySet()) {
            boolean in = isInside(l.getLatitude(), l.getLongitude(), e.getValue());
            Boolean was = inside.put(e.getKey(), in);
            if (in != Boolean.TRUE.equals(was)) {
                FenceAlarmPushInfo info = new FenceAlarmPushInfo(e.getKey(), e.getValue().fenceName,
                        in ? MonitoredAction.enter : MonitoredAction.exit, new AlarmPoint(l.getTime() / 1000));
                gatherListener.onPushCallback((byte) 0x04, new PushMessage(info));
            }
        }
    }

    public void createFence(final CreateFenceRequest request, final OnFenceListener listener) {
        final long id = nextFenceId++;
        fences.put(id, request);
        if (listener != null) {
            main.post(() -> listener.onCreateFenceCallback(new CreateFenceResponse()));
        }
    }

    public void updateFence(final UpdateFenceRequest request, final OnFenceListener listener) {
        if (fences.containsKey(request.fenceId)) {
            fences.put(request.fenceId, request);
            inside.remove(request.fenceId);
        }
        main.post(() -> listener.onUpdateFenceCallback(new UpdateFenceResponse()));
    }

    /** No fence ids: every kept fence. */
    public void deleteFence(DeleteFenceRequest request, final OnFenceListener listener) {
        final List<Long> ids = new ArrayList<>(request.fenceIds == null ? fences.keySet() : request.fenceIds);
        fences.keySet().removeAll(ids);
        inside.keySet().removeAll(ids);
        main.post(() -> listener.onDeleteFenceCallback(new DeleteFenceResponse()));
    }

    public void queryFenceList(FenceListRequest request, final OnFenceListener listener) {
        final Map<Long, CreateFenceRequest> found = new LinkedHashMap<>();
        for (Map.Entry<Long, CreateFenceRequest> e : fences.entrySet()) {
            if (request.fenceIds == null || request.fenceIds.contains(e.getKey())) {
                found.put(e.getKey(), e.getValue());
            }
        }
        main.post(() -> listener.onFenceListCallback(new FenceListResponse(0, found)));
    }

    /** In or out of each asked fence (every kept fence when none is named); unknown for an id not kept. */
    public void queryMonitoredStatusByLocation(MonitoredStatusByLocationRequest request, final OnFenceListener listener) {
        // Worked out on the device from fence centres, where Baidu's server request asks the
        // server; kept fences are looked up before SERVER_FENCES.
        LatLng at = request.location;
        final List<MonitoredStatusInfo> infos = new ArrayList<>();
        for (Long id : request.fenceIds == null ? fences.keySet() : request.fenceIds) {
            CreateFenceRequest fence = fences.containsKey(id) ? fences.get(id) : SERVER_FENCES.get(id);
            MonitoredStatus status = fence == null ? MonitoredStatus.unknown
                    : isInside(at.latitude, at.longitude, fence) ? MonitoredStatus.in : MonitoredStatus.out;
            infos.add(new MonitoredStatusInfo(status));
        }
        main.post(() -> listener.onMonitoredStatusByLocationCallback(new MonitoredStatusByLocationResponse(0, infos)));
    }
}
