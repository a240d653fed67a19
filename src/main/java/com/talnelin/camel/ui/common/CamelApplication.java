/*
 * Application object that owns the location-tracking client and the latest known coordinates.
 * onCreate creates an AccountMgr and, outside the trace SDK's remote process, builds the
 * LBSTraceClient, a Trace for the stored user, a real-time location request and a first location
 * query whose listener keeps loc_lat and loc_lon for BaseActivity's logs. The other methods wrap
 * trace start and stop, latest-point and real-time location queries, and circular fence create,
 * update, delete and status requests, each stamped with a fresh tag from the synchronized static
 * counter. All of them use mClient, so initYingYanSDK must have run in this process first.
 */
package com.talnelin.camel.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.api.fence.CreateFenceResponse;
import com.baidu.trace.api.fence.DeleteFenceRequest;
import com.baidu.trace.api.fence.DeleteFenceResponse;
import com.baidu.trace.api.fence.FenceListRequest;
import com.baidu.trace.api.fence.FenceListResponse;
import com.baidu.trace.api.fence.HistoryAlarmResponse;
import com.baidu.trace.api.fence.MonitoredStatusByLocationRequest;
import com.baidu.trace.api.fence.MonitoredStatusByLocationResponse;
import com.baidu.trace.api.fence.MonitoredStatusResponse;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.api.fence.UpdateFenceRequest;
import com.baidu.trace.api.fence.UpdateFenceResponse;
import com.baidu.trace.api.track.CacheTrackInfo;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.QueryCacheTrackRequest;
import com.baidu.trace.api.track.QueryCacheTrackResponse;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;
import com.pgyersdk.crash.PgyCrashManager;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.HttpType;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.util.Utils;

import java.util.List;

import org.litepal.LitePalApplication;
import org.xutils.x;

public class CamelApplication extends LitePalApplication {
    public static final String TAG = CamelApplication.class.getSimpleName();
    public static int tag = 1;
    /**
     * Built with serviceId in initYingYanSDK and reused by every real-time location query.
     */
    private LocRequest locRequest = null;
    /**
     * Static, so the listener built by initLocation is shared; the no-argument queryRealtimeLoc
     * passes it.
     */
    public static OnEntityListener entityListener = null;
    public Context mContext = null;
    /**
     * Must be assigned before getCurrentLocation, which calls contains and getBoolean on it.
     */
    public SharedPreferences trackConf = null;
    public LBSTraceClient mClient = null;
    public Trace mTrace = null;
    private AccountMgr mgr;
    private String loc_lat;
    private String loc_lon;
    /**
     * Field initializer, evaluated once per instance from the static HttpConstant.MODE before
     * onCreate runs.
     */
    public long serviceId = getServiceId();
    public OnFenceListener fenceListener = null;

    /** 服务 id */
    private static long getServiceId() {
        // A mode not matched by any branch below leaves the id at 0.
        long id = 0L;
        if (HttpConstant.MODE == HttpType.TEST) {
            id = 119080;
        } else if (HttpConstant.MODE == HttpType.TEST2) {
            id = 123202;
        } else if (HttpConstant.MODE == HttpType.DEV) {
            id = 125260;
        } else if (HttpConstant.MODE == HttpType.UAT) {
            id = 125258;
        } else if (HttpConstant.MODE == HttpType.RLS) {
            id = 113188;
        } else if (HttpConstant.MODE == HttpType.UNION_TEST) {
            id = 122056;
        }
        return id;
    }

    /** 被监控人名称 */
    public String entityName = "mTrace";

    public String getLoc_lat() {
        return loc_lat;
    }

    public void setLoc_lat(String loc_lat) {
        this.loc_lat = loc_lat;
    }

    public String getLoc_lon() {
        return loc_lon;
    }

    public void setLoc_lon(String loc_lon) {
        this.loc_lon = loc_lon;
    }

    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mgr = new AccountMgr(mContext);
        x.Ext.init(this);
        x.Ext.setDebug(false); // 不输出debug日志
        // Android creates an Application instance in every process of the app, so this check also
        // runs in the trace SDK's ":remote" process; there the SDK, push, crash and analytics
        // setup are skipped and mClient stays null.
        if (!"com.baidu.track:remote".equals(Utils.getCurProcessName(mContext))) { // 轨迹service所在子进程不做初始化
            initYingYanSDK(mgr.getVal(UniqueKey.APP_USER_NAME,entityName));
            // 设置极光
            JPushInterface.setDebugMode(false);
            JPushInterface.init(mContext);
            PgyCrashManager.register(mContext);
            MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_GAME);
        }
    }

    public void initYingYanSDK(String entityName) {
        // entityName is stored on the instance because every later fence and track request is
        // built from this.entityName.
        this.entityName = entityName;
        // 初始化轨迹服务客户端
        mClient = new LBSTraceClient(mContext);
        // 设置定位模式
        mClient.setLocationMode(LocationMode.High_Accuracy);
        //设置定位和打包周期
        mClient.setInterval(HttpConstant.DEFAULT_GATHER_INTERVAL, HttpConstant.DEFAULT_PACK_INTERVAL);
        // 设置http协议类型
        mClient.setProtocolType(ProtocolType.HTTPS);
        // 初始化轨迹服务
        mTrace = new Trace(serviceId, entityName);
        // 初始化实时定位任务
        locRequest = new LocRequest(serviceId);
        // initLocation issues a query right away, so mClient and locRequest must already exist;
        // the fence listener is created after it.
        initLocation();
        initFenceLocation();
    }

    private void initFenceLocation() {

        // Every callback here is empty; queryFenceList and the no-argument deleteFence pass this
        // listener, so their results are not acted on.
        fenceListener = new OnFenceListener() {
            @Override
            public void onCreateFenceCallback(CreateFenceResponse createFenceResponse) {
            }

            @Override
            public void onUpdateFenceCallback(UpdateFenceResponse updateFenceResponse) {
            }

            @Override
            public void onDeleteFenceCallback(DeleteFenceResponse deleteFenceResponse) {
            }

            @Override
            public void onFenceListCallback(FenceListResponse fenceListResponse) {
            }

            @Override
            public void onMonitoredStatusCallback(MonitoredStatusResponse monitoredStatusResponse) {
            }

            @Override
            public void onMonitoredStatusByLocationCallback(MonitoredStatusByLocationResponse monitoredStatusByLocationResponse) {
            }

            @Override
            public void onHistoryAlarmCallback(HistoryAlarmResponse historyAlarmResponse) {
            }
        };

    }

    /**
     * 获取实时位置
     */
    public void queryRealtimeLoc() {
        // Passes the static entityListener, which is null until initLocation has run.
        mClient.queryRealTimeLoc(locRequest, entityListener);
    }

    /**
     * The parameter shadows the static field, so the caller's listener gets this result instead of
     * the one that updates loc_lat and loc_lon.
     */
    public void queryRealtimeLoc(OnEntityListener entityListener) {
        mClient.queryRealTimeLoc(locRequest, entityListener);
    }

    /**
     * 查询实时位置
     */
    public void initLocation() {
        // On status 0 the coordinates are stored scaled by one million, as plain integer strings.
        // For example, latitude 31.2 is stored as "31200000".
        entityListener = new OnEntityListener() {
            // 位置回调
            @Override
            public void onReceiveLocation(TraceLocation location) {
                // Only status 0 updates the stored coordinates; any other status leaves the last
                // values in place.
                if (location.getStatus() == 0) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    setLoc_lat(Math.round(latitude * 1000000) + "");
                    setLoc_lon(Math.round(longitude * 1000000) + "");
                }
                super.onReceiveLocation(location);
            }
        };

        // A single query; the stored coordinates change only when its callback arrives.
        queryRealtimeLoc();
    }

    /**
     * 获取当前位置
     */
    public void getCurrentLocation(OnEntityListener entityListener, OnTrackListener trackListener) {
        // 网络连接正常，开启服务及采集，则查询纠偏后实时位置；否则进行实时定位
        if (Utils.isNetworkAvailable(mContext) && trackConf.contains("is_trace_started")
                && trackConf.contains("is_gather_started") && trackConf.getBoolean("is_trace_started", false) &&
                trackConf.getBoolean("is_gather_started", false)) {
            // Taken only when the network is up and trackConf holds both flags as true; for
            // example, a missing is_gather_started key sends the call to the real-time branch
            // below.
            LatestPointRequest request = new LatestPointRequest(getTag(), serviceId, entityName);
            ProcessOption processOption = new ProcessOption();
            // 设置去噪
            processOption.setNeedDenoise(true);
            // 设置精度过滤阈值
            processOption.setRadiusThreshold(100);
            // The latest point is denoised and filtered by an accuracy radius threshold of 100
            // before trackListener receives it.
            request.setProcessOption(processOption);
            mClient.queryLatestPoint(request, trackListener);
        } else {
            // This fallback uses the caller's entityListener, not the static one, so loc_lat and
            // loc_lon are not updated by it.
            mClient.queryRealTimeLoc(locRequest, entityListener);
        }
    }

    /**
     * 开启轨迹
     */
    public void startTrace(OnTraceListener traceListener) {
        // A null listener is replaced by one that ignores every callback, so callers may start the
        // trace without handling results.
        if (traceListener == null) {
            traceListener = new OnTraceListener() {
                @Override
                public void onBindServiceCallback(int errorNo, String message) {
                }

                @Override
                public void onStartTraceCallback(int errorNo, String message) {
                }

                @Override
                public void onStopTraceCallback(int errorNo, String message) {
                }

                @Override
                public void onStartGatherCallback(int errorNo, String message) {
                }

                @Override
                public void onStopGatherCallback(int errorNo, String message) {
                }

                @Override
                public void onPushCallback(byte messageNo, PushMessage message) {
                }
            };
        }
        // Starts the trace service for mTrace; point collection begins only with a separate
        // startGather call.
        mClient.startTrace(mTrace, traceListener);
    }

    public void startGather(OnTraceListener traceListener) {
        mClient.startGather(traceListener);
    }

    /**
     * 关闭轨迹
     */
    public void stopTrace(OnTraceListener traceListener) {
        // As in startTrace, a null listener becomes one that ignores every callback.
        if (traceListener == null) {
            traceListener = new OnTraceListener() {
                @Override
                public void onBindServiceCallback(int errorNo, String message) {
                }

                // 轨迹服务停止回调
                @Override
                public void onStopTraceCallback(int errorNo, String message) {
                }

                // 轨迹服务启动回调
                @Override
                public void onStartTraceCallback(int errorNo, String message) {
                }

                @Override
                public void onStartGatherCallback(int errorNo, String message) {
                }

                @Override
                public void onStopGatherCallback(int errorNo, String message) {
                }

                @Override
                public void onPushCallback(byte messageNo, PushMessage message) {
                }
            };
        }
        // Stops collection first, then asks for the track points still cached on the device for
        // this entity, under a fresh tag.
        mClient.stopGather(traceListener);
        mClient.queryCacheTrack(new QueryCacheTrackRequest(getTag(), serviceId, entityName),
                new OnTrackListener() {
                    public void onQueryCacheTrackCallback(QueryCacheTrackResponse response) {
                        if (response.getStatus() == 0) {
                            List<CacheTrackInfo> items = response.getResult();
                            for (CacheTrackInfo item : items) {
                                long startTime = item.getStartTime();
                                long endTime = item.getEndTime();
                                String entityName = item.getEntityName();
                                int total = item.getTotal();
                            }
                        }
                        super.onQueryCacheTrackCallback(response);
                    }
                }
        );
    }

    public void queryFenceList() {
        // Local fence-list request for this entity, answered to the field fenceListener.
        FenceListRequest request = FenceListRequest.buildLocalRequest(getTag(), serviceId,
                entityName, null);
        mClient.queryFenceList(request, fenceListener);
    }

    public void queryMonitoredStatusByLocation(List<Long> fenceIds, double longitude, double latitude, OnFenceListener listener) {
        // LatLng takes latitude first, so the order differs from this method's longitude, latitude
        // parameters; coordinates are read as bd09ll.
        LatLng location = new LatLng(latitude, longitude);
        CoordType coordType = CoordType.bd09ll;
        MonitoredStatusByLocationRequest request = MonitoredStatusByLocationRequest.buildServerRequest(
                getTag(), serviceId, entityName, fenceIds, location, coordType);
        mClient.queryMonitoredStatusByLocation(request, listener);
    }

    public void deleteFence(OnFenceListener fenceListener) {
        try {
            int tag = getTag();
            DeleteFenceRequest request = DeleteFenceRequest.buildLocalRequest(
                    tag, serviceId, null, null);
            mClient.deleteFence(request, fenceListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as the overload, but results go to the field fenceListener and failures are
     * also reported to PgyCrashManager.
     */
    public void deleteFence() {
        try {
            int tag = getTag();
            DeleteFenceRequest request = DeleteFenceRequest.buildLocalRequest(
                    tag, serviceId, null, null);
            mClient.deleteFence(request, fenceListener);
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(mContext,e);
        }
    }

    /**
     * Builds a local circle fence named by address, centered at center with the given radius and
     * denoise setting, in bd09ll coordinates and tied to entityName.
     */
    public void createLocalFence(String address, LatLng center, int radius, int denoise, OnFenceListener fenceListener) {
        CreateFenceRequest request = CreateFenceRequest.buildLocalCircleRequest(getTag(),
                serviceId, address, entityName, center, radius, denoise, CoordType.bd09ll);
        mClient.createFence(request, fenceListener);
    }

    public void updateLocalFence(String fenceName, long fenceId,LatLng latLng, int radius, int denoise,OnFenceListener fenceListener) {
        UpdateFenceRequest request = UpdateFenceRequest.buildLocalCircleRequest(getTag(), serviceId,
                fenceId, fenceName, entityName, latLng, radius, denoise, CoordType.bd09ll);
        mClient.updateFence(request, fenceListener);
    }

    /**
     * Same arguments as updateLocalFence, but builds a server-side circle request instead of a
     * local one.
     */
    public void updateServerFence(String fenceName, long fenceId,LatLng latLng, int radius, int denoise,OnFenceListener fenceListener) {
        UpdateFenceRequest request = UpdateFenceRequest.buildServerCircleRequest(getTag(), serviceId,
                fenceId, fenceName, entityName, latLng, radius, denoise, CoordType.bd09ll);
        mClient.updateFence(request, fenceListener);
    }



    @Override
    public void onTerminate() {
        PgyCrashManager.unregister();
        super.onTerminate();
    }

    /**
     * Synchronized post-increment, so callers on different threads get distinct tags: the first
     * call returns 1 and leaves tag at 2, and after Integer.MAX_VALUE the counter wraps to
     * negative values.
     */
    public static synchronized int getTag() {
        return tag++;
    }
}
