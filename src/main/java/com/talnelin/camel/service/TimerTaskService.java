/*
 * Runs a repeating timer on the main thread that, while the service lives, sends a heartbeat and
 * uploads records stored in the local LitePal database. onCreate caches the token and reads the
 * cycle length. It then registers battery and screen receivers, subscribes to EventBus and posts
 * the first tick at once. Each tick reposts itself after delay_time minutes until onDestroy
 * removes it. Ended exception reports and offline fence records are sent at most one of each per
 * tick, and a local row is deleted only when the server's reply code accepts it, so any other
 * outcome leaves the row for a later tick. An EventBus message can trigger resending every ended
 * report at once.
 */
package com.talnelin.camel.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.bean.EventType;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.OfflineFenceUploadBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.bean.SimpleResponse2;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.receiver.BatteryReceiver;
import com.talnelin.camel.receiver.PowerReceiver;
import com.talnelin.camel.ui.common.CamelApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * 定时任务，包括：
 * 1、上报心跳
 * 2、补传已结束的上报异常
 * 3、补传离线围栏记录
 */
public class TimerTaskService extends Service {
    public static final String TAG = TimerTaskService.class.getSimpleName();
    private CamelApplication appContext; // 声明Application对象
    private AccountMgr mgr;
    public static final String ACTION_SUMMIT_ALL_EXCEPTION = "ACTION_SUMMIT_ALL_EXCEPTION";//全部提交上报异常
    BatteryReceiver batteryReceiver;
    PowerReceiver powerReceiver;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    CamelApplication app;
    /**
     * Holds the latest result of checkHasException's query; only its first entry is sent per tick.
     */
    List<ExceptionBean> mEndEBList;
    /**
     * Shared by the fence upload and the heartbeat; the fence upload sets its timeout to
     * HttpConstant.TIME_OUT on every call.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * se, url, jo and response are overwritten by each summitOfflineFence call, and response is
     * written from the HTTP callback.
     */
    StringEntity se;
    /**
     * token is read once in onCreate, so reSummit keeps using that copy even if the stored value
     * changes later.
     */
    String token, url;
    JSONObject jo;
    SimpleResponse2 response;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null lets no client bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        appContext = (CamelApplication) getApplicationContext();
        mgr = new AccountMgr(appContext);
        app = (CamelApplication) getApplication();
        token = mgr.getVal(UniqueKey.TOKEN);
        registerReceiver();
        // Cycle length in minutes: an empty setting gives 5, otherwise the stored text is parsed,
        // and non-numeric text makes parseInt throw here.
        if (TextUtils.isEmpty(mgr.getVal(UniqueKey.DRAFT_CHECK_CYCLE))) {
            delay_time = 5;
        } else {
            delay_time = Integer.parseInt(mgr.getVal(UniqueKey.DRAFT_CHECK_CYCLE));
        }
        // post runs the first tick as soon as the main looper reaches it, rather than after one
        // full cycle.
        handler.post(runnable);
        EventBus.getDefault().register(this);
        super.onCreate();
    }

    /**
     * The receivers are kept in fields because onDestroy must unregister these same instances.
     */
    private void registerReceiver() {
        // 注册广播
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        this.registerReceiver(batteryReceiver, intentFilter);
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        powerFilter.addAction(Intent.ACTION_SCREEN_ON);
        powerFilter.addAction(Intent.ACTION_USER_PRESENT);
        powerFilter.addAction("com.baidu.trace.action.GPS_STATUS");
        // PowerReceiver is handed a partial wake lock, which can keep the CPU running while the
        // screen is off, tagged with this class name.
        powerReceiver = new PowerReceiver(((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG));
        this.registerReceiver(powerReceiver, powerFilter);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system restarts the service after killing it, and onCreate then
        // restarts the timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending callback ends the self-reposting loop; without it the runnable
        // would keep firing after the service is destroyed.
        handler.removeCallbacks(runnable);
        // 停止接受状态广播
        this.unregisterReceiver(batteryReceiver);
        this.unregisterReceiver(powerReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 全部提交已结束的上报异常（MainActivity05 每次 onResume 发出）
    @Subcriber
    public void onEventMainThread(EventType event) {
        // With the constant on the left, a null message simply fails the match. Unlike the timer,
        // this sends every report with end_time above 0, each in its own request.
        if (ACTION_SUMMIT_ALL_EXCEPTION.equals(event.getMsg())) {
            // Opens the LitePal database, creating its tables if needed, before the query runs.
            Connector.getDatabase();
            for (ExceptionBean item : DataSupport.where("end_time > ?", "0").find(ExceptionBean.class)) {
                reSummit(item);
            }
        }
    }

    /**
     * Tick period in minutes, set in onCreate before the first tick; the repost converts it in int
     * arithmetic, so 5 gives 300000 ms and 0 reposts without delay.
     */
    int delay_time;

    /**
     * Created during service construction on the main thread, so the runnable and every request it
     * starts begin there.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The location query and heartbeat need a stored TRANS_NUMBER; the two upload checks
            // below run on every tick regardless.
            if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.TRANS_NUMBER))){
                if (appContext != null) {
                    appContext.queryRealtimeLoc();
                }
                // 包括汇报心跳啥啥的
                summitHeartBeat();
            }

            // Each check sends at most one record, so three stored fence records at the default 5
            // minutes are all attempted by the third tick, ten minutes after the first.
            checkHasException();
            checkOffLineFence();

            //handler自带方法实现定时器
            // delay_time 单位为分钟
            //因为延时的时间单位为ms,所以注意转换
            handler.postDelayed(this, delay_time * 60 * 1000);
        }
    };

    /**
     * Query failures are only logged, so the tick still goes on to the fence check and the repost.
     */
    private void checkHasException() {
        try {
            Connector.getDatabase();
            mEndEBList = DataSupport.where("end_time > ?", "0").find(ExceptionBean.class);
            if (mEndEBList != null && mEndEBList.size() > 0) {
                reSummit(mEndEBList.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for offline fence records: only the first stored row is sent, and errors are
     * logged so the tick continues.
     */
    private void checkOffLineFence() {
        try {
            Connector.getDatabase();
            List<OfflineFenceUploadBean> list = DataSupport.findAll(OfflineFenceUploadBean.class);
            if (list != null && list.size() > 0) {
                summitOfflineFence(list.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one report as form fields to v2/reports/id, with files attached, and deletes the local
     * row only when the reply code is 1000.
     */
    private void reSummit(final ExceptionBean item) {

        RequestParams params = new RequestParams();
        // Without a cached token nothing is sent and the row stays stored for a later attempt.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "token为空");
            return;
        }
        try {
            params.put("token", token);
            params.put("trans_number", item.getTrans_number());
            params.put("content", item.getContent());
            params.put("start_lon", TextUtils.isEmpty(item.getS_lon()) ? "" : item.getS_lon());
            params.put("start_lat", TextUtils.isEmpty(item.getS_lat()) ? "" : item.getS_lat());
            params.put("start_address", "");
            params.put("switch_type", item.getSwitch_type());
            // The concatenated string is never empty, so the millisecond time is always formatted
            // as yyyy-MM-dd HH:mm:ss in the device time zone.
            params.put("start_time", TextUtils.isEmpty(item.getStart_time() + "") ? "" : sdf.format(new Date(item.getStart_time())));
            params.put("uuid", item.getUuid());
            params.put("end_lon", TextUtils.isEmpty(item.getE_lon()) ? "" : item.getE_lon());
            params.put("end_lat", TextUtils.isEmpty(item.getE_lat()) ? "" : item.getE_lat());
            params.put("end_address", "");
            params.put("end_time", TextUtils.isEmpty(item.getEnd_time() + "") ? "" : sdf.format(new Date(item.getEnd_time())));
            params.put("report_type", item.getReport_type());

            // urls holds local file paths separated by ";", sent as file0, file1 and so on, in
            // that order; a path that names no file is skipped, so the others still go.
            String[] temp_urls = item.getUrls().split(";");
            for (int i = 0; i < temp_urls.length; i++) {
                File file = new File(temp_urls[i]);
                if (file.exists()) {
                    params.put("file" + i, file);
                }
            }


        } catch (Exception e) {
            // A failure while filling params is only logged; the request below is still sent with
            // whatever was added before it.
            e.printStackTrace();
        }

        ApiCaller.call(this, "v2/reports/id", params,
                true, false, true,
                new ApiCaller.AHandler(this, true, null, null) {
                    @Override
                    protected void onOk(String data) {
                        super.onOk(data);
                        try {
                            SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                            // A reply without a code throws here, which is caught, and the row
                            // stays in place.
                            if (response.code.equals("1000")) {
                                clearData(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


    }

    /**
     * Deletes every stored report with this uuid; errors are only logged.
     */
    private void clearData(ExceptionBean item) {
        try {
            Connector.getDatabase();
            DataSupport.deleteAll(ExceptionBean.class, "uuid = ?", item.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts one fence record as a JSON body to the app server's v2/fences/id; reply codes 1000 and
     * 1005 both delete every stored row with that fenceId, and any other reply keeps it.
     */
    private void summitOfflineFence(final OfflineFenceUploadBean bean) {

        try {
            client.setTimeout(HttpConstant.TIME_OUT);
            final HttpConstant hc = new HttpConstant();
            url = hc.getAppSvrAddr() + "v2/fences/id";
            jo = new JSONObject();

            // The token is read fresh from storage here, unlike reSummit, which uses the copy
            // cached in onCreate.
            jo.put("token", mgr.getVal(UniqueKey.TOKEN));
            jo.put("fence_id", bean.getFenceId());
            jo.put("fence_name", bean.getFenceName());
            jo.put("trigger_time", bean.getFenceTime());
            jo.put("action", bean.getFenceType());
            jo.put("trigger_type", bean.getComtType());

            se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            client.post(this, url, se, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    response = JSON.parseObject(jsonObject.toString(), SimpleResponse2.class);
                    if (response.code.equals("1000") || response.code.equals("1005")) {
                        Connector.getDatabase();
                        DataSupport.deleteAll(OfflineFenceUploadBean.class, "fenceId = ?", bean.getFenceId());
                    }
                    super.onSuccess(jsonObject);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取手机当前可用的内存大小
     *
     * @return 可用内存，单位MB
     */
    private String getAvailMemory() {
        // 获取android当前可用内存大小

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // availMem is in bytes, and two integer divisions by 1024 floor it to whole MB, e.g.
        // 1610612736 bytes gives 1536.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        //mi.availMem; 当前系统的可用内存

        return (mi.availMem / 1024 / 1024) + ""; //换算成MB
    }

    /**
     * Posts location, user, transport number, battery and free memory as form fields to the log
     * server's v1/online; both callbacks are empty, so the reply is ignored and nothing is
     * retried.
     */
    private void summitHeartBeat() {
        final HttpConstant hc = new HttpConstant();
        String url = hc.getLogSvrAddr() + "v1/online";
        RequestParams params = new RequestParams();
        params.put("lon", app.getLoc_lon());
        params.put("lat", app.getLoc_lat());
        params.put("mobile", mgr.getVal(UniqueKey.APP_USER_NAME));
        params.put("trans_number", mgr.getVal(UniqueKey.TRANS_NUMBER));
        // Static field on BatteryReceiver, read as it stands when the heartbeat is built.
        params.put("battery", BatteryReceiver.battery);

        params.put("mem", getAvailMemory());

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }
        });

    }

}
