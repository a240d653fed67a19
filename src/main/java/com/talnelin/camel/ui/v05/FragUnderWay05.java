/*
 * Shows the paged list of in-transit waybills and drives location tracking and geofence check-in
 * for the first waybill in that list. Each successful list load takes the first item's status and
 * number, starts tracing and gathering, and fetches the offline fence set. For status "201" it
 * also fetches check-in fence ids and requests a real-time location. The location callback, the
 * fence status callback and the trace push callback then pass data through shared fields
 * (fenceIds, mStatus, trans_number), post status changes and fence events, and keep failed offline
 * events and diagnostic logs in the local database. An empty list stops tracing, deletes fences
 * and clears the stored fence tag.
 */
package com.talnelin.camel.ui.v05;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.CreateFenceResponse;
import com.baidu.trace.api.fence.DeleteFenceResponse;
import com.baidu.trace.api.fence.FenceListResponse;
import com.baidu.trace.api.fence.HistoryAlarmResponse;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.fence.MonitoredStatus;
import com.baidu.trace.api.fence.MonitoredStatusByLocationResponse;
import com.baidu.trace.api.fence.MonitoredStatusInfo;
import com.baidu.trace.api.fence.MonitoredStatusResponse;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.api.fence.UpdateFenceResponse;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.crash.PgyCrashManager;
import com.talnelin.camel.R;
import com.talnelin.camel.adapter.MyBaseAdapter;
import com.talnelin.camel.bean.EventType;
import com.talnelin.camel.bean.FenceIdsBean;
import com.talnelin.camel.bean.FragListResponse;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.NativeLog;
import com.talnelin.camel.bean.OffLineFenceBean;
import com.talnelin.camel.bean.OfflineFenceUploadBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.bean.SimpleResponse2;
import com.talnelin.camel.bean.SpeedTestBean;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.receiver.BatteryReceiver;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.common.CamelApplication;
import com.talnelin.camel.ui.common.FragWithList;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v06.ScanSignActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.litepal.tablemanager.Connector;
import org.simple.eventbus.EventBus;

public class FragUnderWay05 extends FragWithList {

    public static final String TAG = FragUnderWay05.class.getSimpleName();

    /**
     * Broadcast action that MessageReceiver turns into a list refresh.
     */
    public static final String ACTION_REFRESH = "com.talnelin.camel.ACTION_REFRESH";

    /**
     * Action broadcast after every check(); nothing in this class receives it.
     */
    public static final String ACTION_REFRESH_BIND = "ACTION_REFRESH_BIND";

    /**
     * Number of the first waybill from the latest non-empty load, set in onDataHandle. It is read
     * by the heartbeat, version report, status change and offline-fence requests, and it stays
     * null until a non-empty page arrives.
     */
    public static String trans_number = null;

    /**
     * The three listeners are static and public, so every onCreate replaces them and any holder of
     * these fields gets the instances made by the latest fragment.
     */
    public static OnFenceListener fenceListener = null;

    public static OnTraceListener traceListener = null;

    public static OnEntityListener entityListener = null;

    /**
     * Registered in onCreate through registerRefreshReceiver and unregistered in onDestroy; both
     * calls use this same instance.
     */
    MessageReceiver mMessageReceiver;

    private CamelApplication app;

    private AccountMgr mgr;

    /**
     * Registered in onCreate and unregistered in onDestroy; the heartbeat reads the battery level
     * from BatteryReceiver's static field.
     */
    BatteryReceiver batteryReceiver;

    /**
     * Set once the view is built and cleared in onDestroyView; lazyLoad will not load before it is
     * true.
     */
    private boolean isPrepared;

    /**
     * Guards lazyLoad so a view loads at most once until onDestroyView resets it.
     */
    private boolean hasLoaded = false;

    @Override
    protected MyAdapter newAdapter() {
        return new MyAdapter(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.waybill_list;
    }

    /**
     * Uses SYSTEM_HIGH_PRIORITY (1000), which orders this receiver ahead of lower ones only when
     * ACTION_REFRESH is sent as an ordered broadcast.
     */
    private void registerRefreshReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ACTION_REFRESH);
        getActivity().registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Marks the view as ready and then tries the first load, which still waits on visibility.
     */
    @Override
    protected void initView() {
        super.initView();
        isPrepared = true;
        lazyLoad();
    }

    /**
     * Both receivers come from onCreate, so this pairing depends on onCreate having run for the
     * same activity.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mMessageReceiver);
        getActivity().unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    protected String api() {
        return "v2/transports";
    }

    /**
     * Asks for group_status 1 and the next page index from the base list, with
     * HttpConstant.PAGE_SIZE items per page.
     */
    @Override
    protected RequestParams params() {
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        params.put("group_status", "1");
        params.put("page_index", "" + nextPageIndex());
        params.put("page_size", HttpConstant.PAGE_SIZE + "");
        return params;
    }

    @Override
    protected boolean loadByPage() {
        return true;
    }

    @Override
    protected boolean getRequestMode() {
        return false;
    }

    /**
     * Opens the detail screen for the tapped item, passing its waybill number as TRANS_NO, and
     * then lets the base class handle the click.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String trans_no = ((FragListResponse.Item) parent.getItemAtPosition(position)).trans_number;
        Intent i = new Intent(getActivity(), WaybillDetailV04.class);
        i.putExtra("TRANS_NO", trans_no);
        startActivity(i);
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Sets app and mgr first, because the listeners and receivers created next read them. Any
     * location reply then has entityListener to receive it, since entityListener is built here
     * before the first list load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (CamelApplication) getActivity().getApplicationContext();
        mgr = new AccountMgr(app);
        EventBus.getDefault().register(FragUnderWay05.class);
        initOnTraceListener();
        initOnFenceListener();
        registerRefreshReceiver();
        registerBatteryReceiver();
        // Receives real-time locations requested by checkInFenceByLocation. It stores the position
        // in the application and, while the first waybill is below status 300, asks which check-in
        // fences contain it.
        entityListener = new OnEntityListener() {

            @Override
            public void onReceiveLocation(TraceLocation traceLocation) {
                // Only a location status of 0 updates the stored coordinates; any other status
                // just passes the location to the default handler.
                if (traceLocation.getStatus() == 0) {
                    double lat = traceLocation.getLatitude();
                    double lon = traceLocation.getLongitude();
                    traceLocation.getSpeed();
                    // Coordinates are scaled by 1e6 and stored as plain integer strings; a
                    // latitude of 31.2 becomes "31200000". The heartbeat and local logs read these
                    // strings back unchanged.
                    app.setLoc_lon("" + Math.round(lon * 1e6));
                    app.setLoc_lat("" + Math.round(lat * 1e6));
                    // mStatus holds the first item's tp_status. For "201" the check is 201 < 300,
                    // so the fence query runs if fenceIds has entries, while "300" skips it. A
                    // non-numeric status is caught and reported through PgyCrashManager.
                    try {
                        //定位成功后检测是否在围栏内
                        if (!TextUtils.isEmpty(mStatus) && (Integer.parseInt(mStatus) < 300) && app != null && fenceIds.size() > 0) {
                            app.queryMonitoredStatusByLocation(fenceIds, lon, lat, fenceListener);
                        }
                    } catch (NumberFormatException e) {
                        PgyCrashManager.reportCaughtException(app, e);
                        e.printStackTrace();
                    }
                }
                super.onReceiveLocation(traceLocation);
            }
        };
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads only when the view is prepared, the fragment is visible and nothing has loaded yet.
     * The first load goes through pullToRefresh, so it starts again from the first page.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || hasLoaded) {
            return;
        } else {
            pullToRefresh();
            hasLoaded = true;
        }
    }

    /**
     * Resetting both flags lets the next created view load again through initView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isPrepared = false;
        hasLoaded = false;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as soon
     * as it is registered.
     */
    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        getActivity().registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * Stores one speed sample with a time rounded down to whole seconds; Connector.getDatabase()
     * makes sure LitePal's database exists before saving.
     */
    private void saveSpeedToLocal(float speed) {
        try {
            Connector.getDatabase();
            String end_time = sdf.format(new Date());
            SpeedTestBean bean = new SpeedTestBean();
            bean.setSpeed("" + speed);
            // Formatting and parsing again with sdf drops the milliseconds. A moment at
            // 12:00:05.870 is stored as the epoch time of 12:00:05.000.
            bean.setTime(sdf.parse(end_time).getTime());
            bean.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a free-text log row whose time is the formatted "yyyy-MM-dd HH:mm:ss" string, not
     * epoch millis.
     */
    private void saveLogToNative(String log) {
        try {
            Connector.getDatabase();
            String end_time = sdf.format(new Date());
            NativeLog bean = new NativeLog();
            bean.setLog(log);
            bean.setTime(end_time);
            bean.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the offline fence set for trans_number. Fences are rebuilt only when the stored tag
     * is missing or names a different waybill or user.
     */
    private void initOffLineParams() {
        RequestParams params = new RequestParams();
        try {
            params.put("token", mgr.getVal(UniqueKey.TOKEN));
            params.put("trans_number", trans_number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiCaller.call(getActivity(), "v2/fences", params, false, false, true, new ApiCaller.AHandler(getActivity(), true, null, null) {
            @Override
            protected void onOk(String data) {
                try {
                    OffLineFenceBean response = JSON.parseObject(data, OffLineFenceBean.class);
                    // The tag has the form "<waybill>_<user name>", so for waybill "T100" and user
                    // "u1" it is "T100_u1". An empty tag, which onDataHandle writes when the list
                    // is empty, always forces a rebuild. Codes other than the four handled here
                    // are ignored.
                    if (response.code.equals("1000")) {
                        //标记与当前运单号和用户不一致时重新创建离线围栏
                        if (TextUtils.isEmpty(mgr.getVal(UniqueKey.OFFLINE_FENCE_TAG))) {
                            addOfflineFence(response);
                        } else if (!mgr.getVal(UniqueKey.OFFLINE_FENCE_TAG).equals(response.data.trans_number + "_" + mgr.getVal(UniqueKey.APP_USER_NAME))) {
                            addOfflineFence(response);
                        }
                    } else if (response.code.equals("1101")) {
                        // 1101 and 1103 both show a dialog whose only button logs out through
                        // exit(); the same pair is handled this way by every request in this
                        // class.
                        DialogUtil.inform(getActivity(), "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(getActivity(), "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);
            }
        });
    }

    /**
     * Deletes the current fences, creates one local fence per entry, and only then records the tag
     * and waybill number and sends the heartbeat and version report.
     */
    private void addOfflineFence(OffLineFenceBean response) {
        // Deleting first keeps fences of an earlier waybill from staying active next to the new
        // set.
        if (app != null) {
            app.deleteFence(fenceListener);
        }
        for (OffLineFenceBean.Data.OffLineFence fence : response.data.fences) {
            // Radius and precision arrive as strings. A non-numeric value throws out of this loop
            // into the caller's catch, so later fences are not created and the tag is not stored,
            // and the next load tries the rebuild again.
            createFence(fence.fence_name, fence.center, Integer.parseInt(fence.radius), Integer.parseInt(fence.precision));
        }
        // Writing the tag after creation is what stops initOffLineParams from rebuilding the same
        // set on the next load.
        mgr.putString(UniqueKey.OFFLINE_FENCE_TAG, response.data.trans_number + "_" + mgr.getVal(UniqueKey.APP_USER_NAME));
        mgr.putString(UniqueKey.TRANS_NUMBER, response.data.trans_number);
        summitHeartBeat();
        summitNotifyToServer();
    }

    /**
     * Posts the device model, IMEI, user name and app version (prefixed "A") to the log server's
     * v1/version_info as JSON. It reuses the shared client, url, jo and se fields, each rebuilt
     * here.
     */
    private void summitNotifyToServer() {
        try {
            client.setTimeout(HttpConstant.TIME_OUT);
            url = new HttpConstant().getLogSvrAddr() + "v1/version_info";
            jo = new JSONObject();
            jo.put("trans_number", trans_number);
            jo.put("device_model", Build.MODEL);
            jo.put("device_id", Utils.getImei(app));
            jo.put("mobile", mgr.getVal(UniqueKey.APP_USER_NAME));
            jo.put("app_ver", "A" + Utils.getVerName(getActivity()));
            se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            client.post(getActivity(), url, se, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    try {
                        SimpleResponse response = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                        response.code.equals("1000");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onSuccess(jsonObject);
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    super.onFailure(throwable, content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends position, user, waybill, battery level and free memory as form fields to the log
     * server's v1/online. Position is the scaled integer string set by entityListener, so it is
     * empty or stale until a location has been received.
     */
    private void summitHeartBeat() {
        url = new HttpConstant().getLogSvrAddr() + "v1/online";
        RequestParams params = new RequestParams();
        params.put("lon", app.getLoc_lon());
        params.put("lat", app.getLoc_lat());
        params.put("mobile", mgr.getVal(UniqueKey.APP_USER_NAME));
        params.put("trans_number", trans_number);
        params.put("battery", BatteryReceiver.battery);
        params.put("mem", getAvailMemory());
        // Both handlers are empty, so a failed heartbeat is neither retried nor logged.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }
        });
    }

    //可用内存，单位MB
    private String getAvailMemory() {
        // availMem is in bytes, and two divisions by 1024 give whole megabytes: 2147483648 bytes
        // becomes "2048".
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return "" + mi.availMem / 1024L / 1024L;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs the base check and then announces it with an ACTION_REFRESH_BIND broadcast; any failure
     * to send is only printed.
     */
    @Override
    protected void check() {
        super.check();
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_REFRESH_BIND);
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written only by the fence status callback, which clears it at the start of each reply.
     */
    boolean isInFence = false;

    /**
     * Handles each page reply; only the first item of a non-empty page drives tracking and fence
     * work. Code 1000 with data starts tracking, 1000 with no data tears it down, 1101 and 1103
     * log out, and any other code shows Constant's text for that code.
     */
    @Override
    protected void onDataHandle(final String data, Boolean isClick) {
        try {
            FragListResponse response = JSON.parseObject(data, FragListResponse.class);
            if (response.code.equals("1000")) {
                if (response.data != null && response.data.size() > 0) {
                    // Items after index 0 are shown in the list but never tracked.
                    mStatus = response.data.get(0).tp_status;
                    onPageLoaded(response.data, isClick);
                    trans_number = response.data.get(0).trans_number;
                    if (app != null) {
                        // Gathering starts 1000 ms after the trace start request; the delayed
                        // Runnable uses the app captured now.
                        app.startTrace(traceListener);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                app.startGather(traceListener);
                            }
                        }, 1000);
                    }
                    initOffLineParams();
                    firstSignCheck(response.data.get(0));
                } else {
                    //清空缓存的出发地运单号
                    onPageLoaded(response.data, isClick);
                    // The cancel event is posted only when a UUID is stored.
                    if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {
                        EventBus.getDefault().post(new EventType("ACTION_CANCEL_EXCEPTION"));
                    }
                    // The stored waybill number is cleared 5000 ms later rather than at once, so
                    // within that window saveLogToLocal still writes the old number.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mgr.putString(UniqueKey.TRANS_NUMBER, "");
                        }
                    }, 5000);
                    if (app != null) {
                        app.deleteFence(fenceListener);
                        app.stopTrace(traceListener);
                    }
                    // Clearing the tag makes initOffLineParams rebuild fences the next time a
                    // waybill appears, even if it is the same one.
                    mgr.putString(UniqueKey.OFFLINE_FENCE_TAG, "");
                }
            } else if (response.code.equals("1101")) {
                DialogUtil.inform(getActivity(), "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                });
            } else if (response.code.equals("1103")) {
                DialogUtil.inform(getActivity(), "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                });
            } else {
                // Shows a one-argument dialog with the text Constant maps to the unhandled code.
                DialogUtil.inform(getActivity(), new Constant().getResult(response.code));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the check-in fence id list for the first waybill and, for status "201" only,
     * fetches ids from v2/fences/checkin/ids before triggering a location check.
     */
    private void firstSignCheck(FragListResponse.Item item) {
        // A fresh list on every load means a waybill whose status is not "201" leaves fenceIds
        // empty, and entityListener then skips the fence query.
        fenceIds = new ArrayList<>();
        fenceIds.clear();
        // A null tp_status would throw here; onDataHandle's catch absorbs it after tracking has
        // already started.
        if (item.tp_status.equals("201")) {
            RequestParams params = new RequestParams();
            try {
                params.put("token", mgr.getVal(UniqueKey.TOKEN));
                params.put("trans_number", item.trans_number);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ApiCaller.call(getActivity(), "v2/fences/checkin/ids", params, false, false, true, new ApiCaller.AHandler(getActivity(), true, null, null) {
                @Override
                protected void onOk(String data) {
                    try {
                        FenceIdsBean response = JSON.parseObject(data, FenceIdsBean.class);
                        if (response.code.equals("1000")) {
                            // Ids arrive as strings and are parsed to long. A non-numeric id
                            // throws into the catch below, which skips the toast and the location
                            // check, while ids added before it stay in the list.
                            for (String fence_id : response.data.fence_ids) {
                                fenceIds.add(Long.parseLong(fence_id));
                            }
                            // An empty id list still calls checkInFenceByLocation, but with no ids
                            // the location callback does not query fences.
                            if (response.data.fence_ids.size() < 1) {
                                toast("围栏创建失败");
                            }
                            checkInFenceByLocation();
                        } else {
                            toast("获取围栏信息失败:" + response.errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    super.onFailure(throwable, content);

                }
            });
        }
    }

    /**
     * Requests a real-time location whose result arrives in entityListener.onReceiveLocation,
     * which then runs the fence status query.
     */
    private void checkInFenceByLocation() {
        //每请求完一次 触发一次虚拟定位 查询是否在围栏内
        try {
            if (entityListener != null && app != null) {
                app.queryRealtimeLoc(entityListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out: stops push, clears the stored account fields, opens the login screen with
     * FLAG_ACTIVITY_CLEAR_TOP, stops the trace and closes this activity.
     */
    private void exit() {
        JPushInterface.stopPush(app);
        Intent i = new Intent(getActivity(), LoginActivity.class);
        // The user name is read into the intent before the next lines clear it, so the login
        // screen still receives it; moving this line below them would pass an empty name.
        i.putExtra("user_name", mgr.getVal(UniqueKey.APP_USER_NAME));
        mgr.putString(UniqueKey.APP_MOBILE, "");
        mgr.putString(UniqueKey.APP_USER_NAME, "");
        mgr.putString(UniqueKey.TOKEN, "");
        mgr.putString(UniqueKey.PHOTO_URL, "");
        mgr.putString(UniqueKey.FULL_NAME, "");
        mgr.putString(UniqueKey.TELEPHONE, "");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        app.stopTrace(traceListener);
        getActivity().finish();
    }

    /**
     * Parses center as "longitude,latitude" and creates a local fence through the application with
     * fenceListener as callback.
     */
    public void createFence(String fence_name, String center, int radius, int precision) {
        LatLng latLng;
        try {
            // LatLng takes latitude first, so "121.47,31.23" becomes latitude 31.23 and longitude
            // 121.47.
            latLng = new LatLng(Double.valueOf(center.split(",")[1]), Double.valueOf(center.split(",")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            // A null center, a missing comma or non-numeric parts fall back to 0,0 and the fence
            // is still created there.
            latLng = new LatLng(0, 0);
        }
        if (app != null) {
            app.createLocalFence(fence_name, latLng, radius, precision, fenceListener);
        }
    }

    /**
     * Reports a fence enter or exit to the app server's v2/fences/id as JSON. comt_type is "0" for
     * events pushed with message number 0x03 and "1" for 0x04; only type "1" events are kept
     * locally when the report fails.
     */
    public void triggerToServer(String fenceId, String fenceName, String action, String fence_time, final String comt_type) {
        try {
            /********************
             *
             * 把围栏相关信息上传到服务器
             * *********************
             *
             */
            client.setTimeout(HttpConstant.TIME_OUT);
            url = new HttpConstant().getAppSvrAddr() + "v2/fences/id";
            jo = new JSONObject();
            jo.put("token", mgr.getVal(UniqueKey.TOKEN));
            jo.put("fence_id", fenceId);
            jo.put("fence_name", fenceName);
            jo.put("trigger_time", fence_time);
            jo.put("action", action);
            jo.put("trigger_type", comt_type);
            se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            client.post(getActivity(), url, se, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    // Log type 1_3_2 is written for any reply the server returns, before its code
                    // is checked.
                    saveLogToLocal("1_3_2");
                    try {
                        response2 = JSON.parseObject(jsonObject.toString(), SimpleResponse2.class);
                        // Code 1000 needs nothing more. 1005 refreshes the list after 5000 ms,
                        // 1101 and 1103 log out, and any other code is logged as 1_3_3 and passed
                        // to saveOfflineFenceToLocal.
                        if (!response2.code.equals("1000")) {
                            if (response2.code.equals("1005")) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        pullToRefresh();
                                    }
                                }, 5000);
                            } else if (response2.code.equals("1101")) {
                                DialogUtil.inform(getActivity(), "账号过期", response2.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                            } else if (response2.code.equals("1103")) {
                                DialogUtil.inform(getActivity(), "下线通知", response2.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                            } else {
                                //记录围栏请求服务失败的情况
                                saveLogToLocal("1_3_3");
                                //将围栏信息存入到本地
                                saveOfflineFenceToLocal(fenceId, fenceName, action, fence_time, comt_type);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onSuccess(jsonObject);
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    // A transport failure is treated like a rejected reply: it logs 1_3_3 and
                    // offers the event for local storage.
                    saveLogToLocal("1_3_3");
                    saveOfflineFenceToLocal(fenceId, fenceName, action, fence_time, comt_type);
                    super.onFailure(throwable, content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the event for a later upload only when comt_type is "1"; other events are dropped. A
     * null comt_type would throw here, outside the try.
     */
    private void saveOfflineFenceToLocal(String fenceId, String fenceName, String type, String fence_time, String comt_type) {
        if (comt_type.equals("1")) {
            try {
                Connector.getDatabase();
                OfflineFenceUploadBean bean = new OfflineFenceUploadBean();
                bean.setFenceId(fenceId);
                bean.setFenceName(fenceName);
                bean.setFenceType(type);
                bean.setFenceTime(fence_time);
                bean.setComtType(comt_type);
                bean.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one diagnostic row with the current time, device, user, scaled position and app
     * version. The waybill comes from the stored TRANS_NUMBER, which onDataHandle clears 5000 ms
     * after an empty list.
     */
    @Override
    public void saveLogToLocal(String log_type) {
        try {
            Connector.getDatabase();
            LogBean bean = new LogBean();
            bean.setCreate_time(sdf.format(new Date()));
            bean.setDevice_id(Utils.getImei(app));
            bean.setMobile(mgr.getVal(UniqueKey.APP_USER_NAME));
            bean.setLon(app.getLoc_lon());
            bean.setLat(app.getLoc_lat());
            bean.setDevice_model(Build.MODEL);
            bean.setLog_type(log_type);
            // An empty or null stored value is written as "", so the row never holds null for the
            // waybill.
            bean.setTrans_number(TextUtils.isEmpty(mgr.getVal(UniqueKey.TRANS_NUMBER)) ? "" : mgr.getVal(UniqueKey.TRANS_NUMBER));
            bean.setApp_ver("A" + Utils.getVerName(getActivity()));
            bean.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts trans_number to v2/transports/status/id once the device is found inside a check-in
     * fence.
     */
    private void summitStatusChange() {
        try {
            client.setTimeout(HttpConstant.TIME_OUT);
            url = new HttpConstant().getAppSvrAddr() + "v2/transports/status/id";
            jo = new JSONObject();
            jo.put("token", mgr.getVal(UniqueKey.TOKEN));
            jo.put("trans_number", trans_number);
            se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            client.post(getActivity(), url, se, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    try {
                        SimpleResponse response = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                        // Success reloads the list from the first page, which picks up the new
                        // status and reruns the tracking steps.
                        if (response.code.equals("1000")) {
                            pullToRefresh();
                        } else if (response.code.equals("1101")) {
                            DialogUtil.inform(getActivity(), "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();
                                }
                            });
                        } else if (response.code.equals("1103")) {
                            DialogUtil.inform(getActivity(), "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();
                                }
                            });
                        } else if (!response.code.equals("1302")) {
                            // 1302 is passed over silently; any other unhandled code shows the
                            // server's errmsg.
                            toast(response.errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onSuccess(jsonObject);
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    super.onFailure(throwable, content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared trace listener. Only trace start results and push messages are handled;
     * bind, stop and gather callbacks do nothing.
     */
    private void initOnTraceListener() {
        traceListener = new OnTraceListener() {
            @Override
            public void onBindServiceCallback(int status, String message) {

            }

            // Five error numbers each write their own log type (1_2_1 to 1_2_5) and show a toast.
            // Any number not listed in either check changes nothing.
            @Override
            public void onStartTraceCallback(int errorNo, String message) {
                if (10005 == errorNo) {
                    saveLogToLocal("1_2_1");
                    toast("轨迹服务正在开启");
                } else if (10001 == errorNo) {
                    saveLogToLocal("1_2_2");
                    toast("轨迹服务开启失败");
                } else if (10000 == errorNo) {
                    saveLogToLocal("1_2_3");
                    toast("轨迹服务请求失败");
                } else if (10002 == errorNo) {
                    saveLogToLocal("1_2_4");
                    toast("参数错误");
                } else if (10007 == errorNo) {
                    saveLogToLocal("1_2_5");
                    toast("轨迹服务正在停止");
                }
                // 0, 10006, 10008 and 10009 mark the trace as started. Nothing in this class sets
                // isTraceStart back to false.
                if (0 == errorNo || 10006 == errorNo || 10008 == errorNo || 10009 == errorNo) {
                    isTraceStart = true;
                }
            }

            @Override
            public void onStopTraceCallback(int i, String s) {

            }

            @Override
            public void onStartGatherCallback(int i, String s) {

            }

            @Override
            public void onStopGatherCallback(int i, String s) {

            }

            // Turns a fence alarm push into a server report when its fence belongs to the stored
            // waybill.
            @Override
            public void onPushCallback(byte messageNo, final PushMessage message) {
                String action = "";
                //1 enter 2 exit
                if (message.getFenceAlarmPushInfo().getMonitoredAction() != null) {
                    // Enter maps to "1" and exit to "2"; a null or other action leaves "", which
                    // is still reported.
                    if (message.getFenceAlarmPushInfo().getMonitoredAction() == MonitoredAction.enter) {
                        action = "1";
                    } else if (message.getFenceAlarmPushInfo().getMonitoredAction() == MonitoredAction.exit) {
                        action = "2";
                    }
                }
                // Pushes without a current point are dropped, since the report's trigger time is
                // that point's location time.
                if (message.getFenceAlarmPushInfo().getCurrentPoint() != null) {
                    // Locks on the class object so pushes handled on different threads check and
                    // report one at a time.
                    synchronized (FragUnderWay05.class) {
                        // Only the part of the fence name before the first "_" is compared, so
                        // "T100_start" matches a stored waybill "T100" and fences of other
                        // waybills are ignored.
                        if (message.getFenceAlarmPushInfo().getFenceName().split("_")[0].equals(mgr.getVal(UniqueKey.TRANS_NUMBER))) {
                            // Message number 0x03 reports with trigger type "0" and log 1_3_1,
                            // while 0x04 reports with type "1" and log 1_3_4; any other number is
                            // ignored.
                            if (messageNo == 0x03) {
                                triggerToServer("" + message.getFenceAlarmPushInfo().getFenceId(), message.getFenceAlarmPushInfo().getFenceName(), action, message.getFenceAlarmPushInfo().getCurrentPoint().getLocTime() + "", "0");
                                saveLogToLocal("1_3_1");
                            } else if (messageNo == 0x04) {
                                //离线围栏推送消息
                                triggerToServer("" + message.getFenceAlarmPushInfo().getFenceId(), message.getFenceAlarmPushInfo().getFenceName(), action, message.getFenceAlarmPushInfo().getCurrentPoint().getLocTime() + "", "1");
                                saveLogToLocal("1_3_4");
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Creates the shared fence listener. Only the location status reply is acted on; the history
     * and list replies just echo their text, and create, update, delete and status replies do
     * nothing.
     */
    public void initOnFenceListener() {
        fenceListener = new OnFenceListener() {
            @Override
            public void onDeleteFenceCallback(DeleteFenceResponse deleteFenceResponse) {

            }

            @Override
            public void onCreateFenceCallback(CreateFenceResponse createFenceResponse) {
            }

            @Override
            public void onUpdateFenceCallback(UpdateFenceResponse updateFenceResponse) {

            }

            @Override
            public void onMonitoredStatusCallback(MonitoredStatusResponse monitoredStatusResponse) {

            }

            // Replies to queryMonitoredStatusByLocation from entityListener. Each fence reported
            // "in" posts a status change, and "unknown" shows a location toast.
            @Override
            public void onMonitoredStatusByLocationCallback(MonitoredStatusByLocationResponse response) {
                if (response.getStatus() == 0) {
                    // A successful reply with no fences shows nothing at all, not even the
                    // not-in-fence toast.
                    if (response.getSize() >= 1) {
                        isInFence = false;
                        List<MonitoredStatusInfo> monitoredStatusInfos = response.getMonitoredStatusInfos();
                        for (MonitoredStatusInfo info : monitoredStatusInfos) {
                            if (info.getMonitoredStatus() == MonitoredStatus.in) {
                                // Every fence reporting "in" sends a status change, so several
                                // matches send several requests. isInFence is reset on each
                                // callback, so it suppresses the not-in-fence toast of this check
                                // only.
                                isInFence = true;
                                summitStatusChange();
                            } else if (info.getMonitoredStatus() == MonitoredStatus.unknown) {
                                // The toast is shown once per fence reporting unknown, and the
                                // not-in-fence toast below also follows because no fence was "in".
                                toast("无法获取当前位置");
                            }
                        }
                        //定位成功后检测是否在围栏内
                        if (!isInFence) {
                            toast("当前位置不在围栏内");
                        }
                    }
                } else {
                    // Any non-zero reply status shows one failure toast and checks no fences.
                    toast("围栏内获取信息失败");
                }
            }

            // Both list-type replies are printed and shown as toasts of their raw toString text.
            @Override
            public void onHistoryAlarmCallback(HistoryAlarmResponse historyAlarmResponse) {
                System.out.println("onHistoryAlarmCallback : " + historyAlarmResponse.toString());
                toast("onHistoryAlarmCallback : " + historyAlarmResponse.toString());
            }

            @Override
            public void onFenceListCallback(FenceListResponse fenceListResponse) {
                System.out.println("onFenceListCallback : " + fenceListResponse.toString());
                toast("onFenceListCallback : " + fenceListResponse.toString());
            }
        };
    }

    /**
     * Check-in fence ids of the first waybill; replaced by firstSignCheck on each load and read by
     * entityListener.
     */
    List<Long> fenceIds;
    /**
     * se, jo and url are overwritten by each JSON request before it is posted.
     */
    StringEntity se;
    JSONObject jo;
    SimpleResponse2 response2;
    LatLng latLng;
    String url;
    /**
     * Starts as "", so entityListener skips the fence query until a page has set the first item's
     * status.
     */
    String mStatus = "";
    /**
     * Shared formatter for every local record time, always "yyyy-MM-dd HH:mm:ss".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * One client serves the heartbeat, version report, fence reports and status changes; the JSON
     * requests set HttpConstant.TIME_OUT on it before posting.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Set by the trace start callback for the success-like error numbers.
     */
    public boolean isTraceStart = false;
    boolean switch_contral = false;

    /**
     * Binds waybill items to recycled row views and wires each row's scan button to open the
     * scan-and-sign screen.
     */
    public class MyAdapter<T> extends MyBaseAdapter<FragListResponse.Item> {

        public MyAdapter(FragWithList f) {
            super(f);
        }

        /**
         * The list reads its item from data at the given position and fills every field on each
         * call, so a recycled row keeps nothing from its last item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view is inflated and its ViewHolder created only when no recycled view is given;
            // the holder travels in the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.waybill_list_item_v04, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FragListResponse.Item item = data.get(position);
            holder.waybill_no.setText("运单号：" + item.trans_number);
            // The vehicle sign line is hidden for an empty or null cq_number and shown again
            // otherwise, because a recycled row may have hidden it.
            if (TextUtils.isEmpty(item.cq_number)) {
                holder.tv_vehicle_sign_no.setVisibility(View.GONE);
            } else {
                holder.tv_vehicle_sign_no.setVisibility(View.VISIBLE);
                holder.tv_vehicle_sign_no.setText("车签号：" + item.cq_number);
            }
            holder.dispatch_time.setText("派车时间：" + item.sent_time);
            holder.from_city.setText(item.start_location_name);
            holder.to_city.setText(item.end_location_name);

            // An empty expected time leaves the label with no value rather than showing "null".
            if (TextUtils.isEmpty(item.expected_start_time)) {
                holder.from_time.setText("预计发车时间：");
            } else {
                holder.from_time.setText("预计发车时间：" + item.expected_start_time);
            }
            if (TextUtils.isEmpty(item.expected_end_time)) {
                holder.to_time.setText("预计到车时间：");
            } else {
                holder.to_time.setText("预计到车时间：" + item.expected_end_time);
            }

            // A new listener is set on every bind, so the button always opens the scan screen for
            // this row's waybill and not one from an earlier use of the view.
            holder.tv_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToScan(item.trans_number);
                }
            });

            // Any status below 300 uses one icon. 300, 500 and 501 each have their own icon, and
            // any other status clears the icon the recycled view last had.
            if (Integer.parseInt(item.tp_status) < 300) {
                holder.status.setImageResource(R.drawable.lable_bg_status7);
            } else if (item.tp_status.equals("300")) {
                holder.status.setImageResource(R.drawable.lable_bg_status0);
            } else if (item.tp_status.equals("500")) {
                holder.status.setImageResource(R.drawable.lable_bg_status4);
            } else if (item.tp_status.equals("501")) {
                holder.status.setImageResource(R.drawable.lable_bg_status6);
            } else {
                holder.status.setImageDrawable(null);
            }
            return convertView;
        }

        /**
         * Looks up the row's child views once per inflated view.
         */
        private class ViewHolder {
            public ImageView status;
            public TextView dispatch_time;
            public TextView waybill_no;
            public TextView tv_vehicle_sign_no;
            public LinearLayout linear_container;
            public TextView from_city;
            public TextView to_city;
            public TextView from_time;
            public TextView to_time;
            public TextView remark;
            public TextView btn_left;
            public TextView btn_right;
            public TextView tv_scan;

            ViewHolder(View view) {
                status = (ImageView) view.findViewById(R.id.iv_status);
                dispatch_time = (TextView) view.findViewById(R.id.tv_dispatch_time);
                waybill_no = (TextView) view.findViewById(R.id.tv_waybillno);
                tv_vehicle_sign_no = (TextView) view.findViewById(R.id.tv_vehicle_sign_no);
                linear_container = (LinearLayout) view.findViewById(R.id.linear_container);
                from_city = (TextView) view.findViewById(R.id.tv_start_address);
                to_city = (TextView) view.findViewById(R.id.tv_end_address);
                from_time = (TextView) view.findViewById(R.id.tv_from_time);
                to_time = (TextView) view.findViewById(R.id.tv_to_time);
                remark = (TextView) view.findViewById(R.id.tv_remark);
                btn_left = (TextView) view.findViewById(R.id.btn_left);
                btn_right = (TextView) view.findViewById(R.id.btn_right);
                tv_scan = (TextView) view.findViewById(R.id.tv_scan);
            }
        }
    }

    /**
     * Reloads the list from the first page when ACTION_REFRESH arrives; other actions are ignored.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_REFRESH.equals(intent.getAction())) {
                pullToRefresh();
            }
        }
    }

    /**
     * Passes the waybill number and the source tag "waybillList_0" to the scan-and-sign screen.
     */
    private void switchToScan(String trans_number) {
        //进入扫描签收页
        Intent i = new Intent(getActivity(), ScanSignActivity.class);
        i.putExtra("trans_number", trans_number);
        i.putExtra("from", "waybillList_0");
        startActivity(i);
    }
}
