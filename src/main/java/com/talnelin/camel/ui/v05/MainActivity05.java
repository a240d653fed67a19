/*
 * Main screen of the app. On creation it queues the push alias, starts the location trace under
 * the stored user name, checks for updates, and listens for network changes and event-bus events;
 * initPages loads server parameters and the bound plate and builds a four-item menu grid. Each
 * resume reloads the current waybill, recounts unread messages for the grid badge, restarts
 * background services when needed and posts an event about pending exceptions. Most server replies
 * are handled the same way: code 1000 stores data, 1101 and 1103 open a dialog whose button calls
 * exit, and parse errors go to the crash reporter. Methods share state through the preference
 * store mgr, using keys such as the token, the waybill number and the running exception id.
 */
package com.talnelin.camel.ui.v05;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.Trace;
import com.baidu.trace.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.CaptureResponse;
import com.talnelin.camel.bean.EventType;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.bean.OffLineFenceBean;
import com.talnelin.camel.bean.PramInitResponse;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.bean.WaybillStatusResponse;
import com.talnelin.camel.customview.BadgeView;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.DateUtils;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.PermissionUtil;
import com.talnelin.camel.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 主UI：用于监听网络等一系列操作
 */
@ContentView(R.layout.activity_main05)
public class MainActivity05 extends BaseActivity {
    /**
     * Used both as the event-bus message text that ends the running exception in onEventMainThread
     * and as one of the two actions in the MainReceiver filter.
     */
    public static final String ACTION_CANCEL_EXCEPTION = "ACTION_CANCEL_EXCEPTION";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TITLE = "title";
    /**
     * Broadcast action that makes MainReceiver recount unread messages and rebuild the menu grid,
     * so the badge on the message item shows the new count.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.talnelin.camel.MESSAGE_RECEIVED_ACTION";
    private static final String TAG = MainActivity05.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. onResume sets it to true and onPause sets it to
     * false, which lets other code read whether this screen is in front.
     */
    public static boolean isForeground = false;
    /**
     * Network icon and text. ConnectionChangeReceiver sets both on every connectivity broadcast it
     * receives.
     */
    @ViewInject(R.id.iv_net)
    private ImageView iv_net;
    @ViewInject(R.id.tv_net)
    private TextView tv_net;
    /**
     * Debug line for the average speed. onResume hides it, while the ACTION_REPORT_SPEED event and
     * stopException still rewrite its text.
     */
    @ViewInject(R.id.ave_speed)
    private TextView ave_speed;
    /**
     * Menu grid. On each resume and on each message broadcast it gets a new adapter, so the cells
     * are rebuilt and the badge count is read again.
     */
    @ViewInject(R.id.gridview)
    GridView gridView;
    @ViewInject(R.id.ll_showbrage)
    RelativeLayout ll_showbrage;

    /**
     * Menu entries in display order. Each map holds ItemImage, a drawable id, and ItemText. The
     * click handler's positions 0 to 3 and the badge on position 2 depend on this order.
     */
    ArrayList<HashMap<String,Object>> menuList;
    MyGridViewAdapter mAdapter;
    /**
     * Request code used with the whole PERMISSIONS array in onStart and checked in doNext. It
     * covers every permission in that array, not only storage.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    List<MyGridViewAdapter.Holder> mlist = new ArrayList<MyGridViewAdapter.Holder>();
    /**
     * Badge attached to a grid cell's image. getView creates a new one for each cell it inflates,
     * so this field holds the badge made last.
     */
    private BadgeView badgeView;
    /**
     * Unread message count as text, refreshed by noReadCount. It is empty when the count query
     * failed, and getView treats an empty value as no badge.
     */
    String msg_count = "";
    /**
     * Created and registered in registerReceiver and unregistered in onDestroy. The same instance
     * must be passed to unregister.
     */
    private ConnectionChangeReceiver mConnectionReceiver;
    /**
     * Created in registerMainReceiver and unregistered in onDestroy with the same instance.
     */
    private MainReceiver mMainReceiver;
    /**
     * Exception rows read when a cancel event arrives. Only its size is checked, to decide whether
     * there is anything to close.
     */
    private List<ExceptionBean> mExcepList;
    /**
     * Formats times in the server's text form for start_time and end_time. A format followed by a
     * parse also rounds an end time down to whole seconds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push, alias and trace setup need the app object, so they run only when it is set. Update
        // checking, the event bus and the network receiver are set up either way.
        if(app != null){
            JPushInterface.resumePush(app);
            // setAlias only posts a message to mHandler. The push call itself runs later, when the
            // main thread handles that message.
            setAlias();
            // 获取entity名称
            entityName = mgr.getVal(UniqueKey.APP_USER_NAME);
            // 实例化轨迹服务客户端
            app.mTrace = new Trace(app.serviceId, entityName);
            // 设置entity标识
            app.entityName = entityName;
            // Starts tracing with the Trace object just stored on app, which is keyed by the
            // service id and the stored user name.
            app.startTrace(null);

        }
        // Registers the update listener, which onDestroy removes with PgyUpdateManager.unregister.
        checkUpdate(); // 检查软件更新

        // After this call, EventType events reach onEventMainThread until onDestroy unregisters
        // the activity.
        EventBus.getDefault().register(this);
        // Registers for connectivity broadcasts. The receiver updates the network icon and text.
        registerReceiver();
    }

    /**
     * Waybill number passed to the exception screen as TRANS_NO. Only getWaybillStatus sets it, so
     * it stays empty until that call returns with a waybill.
     */
    private String trans_number = "";
    /**
     * Stored user name used as the trace entity name. onCreate sets it before building the Trace.
     */
    private String entityName = "";
    @Override
    protected void initPages() {
        // initParams runs asynchronously, so the settings it stores arrive only after this method
        // has returned.
        initParams();
        // Registers the receiver that refreshes the unread badge when a message broadcast arrives.
        registerMainReceiver();
        menuList = new ArrayList<HashMap<String, Object>>();
        EventBus.getDefault().register(this);
        // Runs asynchronously. It only updates the stored PLATE value, or shows a dialog, when the
        // reply comes back.
        checkIsBind();//主页信息显示绑定的车牌号（或已解绑）
        //初始化图片
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("ItemImage",R.drawable.btn_yichangshangbao);
        map1.put("ItemText","异常上报");
        menuList.add(map1);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("ItemImage",R.drawable.btn_yundanguanli);
        map2.put("ItemText","我的运单");
        menuList.add(map2);
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        map3.put("ItemImage",R.drawable.btn_xiaoxizhongxin);
        map3.put("ItemText","消息");
        menuList.add(map3);
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("ItemImage",R.drawable.btn_mine);
        map4.put("ItemText","我的");
        menuList.add(map4);

        // The constructor keeps the same menuList reference and does not copy it, so the adapter
        // shows the four entries added above.
        mAdapter = new MainActivity05.MyGridViewAdapter(menuList);
        gridView.setAdapter(mAdapter);

        // Positions follow the order of menuList. A position outside 0 to 3 matches no case and
        // does nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0: //异常上报
                        Intent intent = new Intent(mContext,ExceptionActivity.class);
                        // Passes the waybill loaded most recently by getWaybillStatus. The value
                        // is an empty string when there is no waybill or the reply has not arrived
                        // yet.
                        intent.putExtra("TRANS_NO",trans_number);
                        startActivity(intent);
                        break;
                    case 1: //我的运单
                        Intent i = new Intent(mContext,WaybillManageActivity.class);
                        startActivity(i);
                        break;
                    case 2: //消息中心
                        startActivity(new Intent(mContext, MessageActivity.class));
                        break;
                    case 3: //我的
                        startActivity(new Intent(mContext,MySetting.class));
                        break;
                }
            }
        });

    }



    /**
     * 获取离线围栏参数
     */
    private void initOffLineParams() {
        RequestParams params = new RequestParams();
        try {
            params.put("token", mgr.getVal(UniqueKey.TOKEN));
            params.put("trans_number", mgr.getVal(UniqueKey.TRANS_NUMBER));
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this,e);
        }
        ApiCaller.call(this, "v2/fences", params, false, false, true, new ApiCaller.AHandler(this, true, null, null) {
            @Override
            protected void onOk(String data) {
                try {
                    OffLineFenceBean response = JSON.parseObject(data, OffLineFenceBean.class);
                    if (response.code.equals("1000")) {
                        if(TextUtils.isEmpty(mgr.getVal(UniqueKey.OFFLINE_FENCE_TAG))){
                            //如果标签为空，则添加围栏并保存标签
                            addOfflineFence(response);
                        }else {
                            if(!mgr.getVal(UniqueKey.OFFLINE_FENCE_TAG).equals(response.data.trans_number
                                    +"_"+mgr.getVal(UniqueKey.APP_USER_NAME))){
                                addOfflineFence(response);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(MainActivity05.this,e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
            }
        });
    }

    /**
     * 执行添加离线围栏
     *
     * @param response 网路请求响应数据
     */
    private void addOfflineFence(OffLineFenceBean response) {
        if(app != null){
            app.deleteFence();//先删除所有围栏
        }
        for(OffLineFenceBean.Data.OffLineFence fence:response.data.fences){
            createFence(fence.fence_name,fence.center,Integer.parseInt(fence.radius),Integer.parseInt(fence.precision));
        }
        mgr.putString(UniqueKey.OFFLINE_FENCE_TAG, response.data.trans_number + "_" + mgr.getVal(UniqueKey.APP_USER_NAME));
        mgr.putString(UniqueKey.TRANS_NUMBER,response.data.trans_number);//保存运单号到本地
        summitNotifyToServer();
    }

    /**
     * 向服务器上报设备及版本信息
     */
    private void summitNotifyToServer() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(HttpConstant.TIME_OUT);
            String url = new HttpConstant().getAppSvrAddr()+"v1/version_info";
            JSONObject jo = new JSONObject();
            jo.put("trans_number",mgr.getVal(UniqueKey.TRANS_NUMBER));//必填
            jo.put("device_model", Build.MODEL);
            jo.put("device_id", Utils.getImei(app));
            jo.put("mobile", mgr.getVal(UniqueKey.APP_USER_NAME));
            jo.put("app_ver", "A" + Utils.getVerName(mContext));
            StringEntity se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {
                public void onSuccess(org.json.JSONObject jsonObject) {
                    try {
                        SimpleResponse response = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                        response.code.equals("1000");
                    } catch (Exception e) {
                        e.printStackTrace();
                        PgyCrashManager.reportCaughtException(MainActivity05.this,e);
                    }
                    super.onSuccess(jsonObject);
                }

                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this,e);
        }
    }



    /**
     * 创建本地围栏
     *
     * @param fence_name 围栏名称
     * @param center    围栏中心点
     * @param radius    围栏半径
     * @param precision  围栏定位精度
     */
    private void createFence(String fence_name, String center, int radius, int precision) {
        LatLng latLng;
        try {
            latLng = new LatLng(Double.valueOf(center.split(",")[1]),
                    Double.valueOf(center.split(",")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            latLng = new LatLng(0, 0);
        }
        if(app != null){
            app.createLocalFence(fence_name, latLng, radius, precision, null);
        }
    }

    @Override
    public String getName() {
        return "MainActivity05";
    }

    /**
     * Asks the server which truck the token is bound to and stores its plate under PLATE. An empty
     * plate in the data, or code 1701, stores an empty string. Codes 1101 and 1103 open a dialog
     * whose only action is exit, and any other code shows the server's errmsg. A parse error or a
     * missing field is caught and sent to the crash reporter.
     */
    private void checkIsBind(){
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        ApiCaller.call(mContext, "v2/trucks/id", params, false, false, true, new ApiCaller.AHandler(mContext,true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    CaptureResponse response = JSON.parseObject(data, CaptureResponse.class);
                    if(response.code.equals("1000")){
                        if(!TextUtils.isEmpty(response.data.plate)){
                            mgr.putString(UniqueKey.PLATE,response.data.plate);
                        }else {
                            mgr.putString(UniqueKey.PLATE,"");
                        }
                    }else if(response.code.equals("1701")){//该车辆未绑定
                        mgr.putString(UniqueKey.PLATE,"");
                    }else if (response.code.equals("1101")) {
                        DialogUtil.inform(MainActivity05.this, "账号过期", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(MainActivity05.this, "下线通知", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }

                                });
                    } else {
                        DialogUtil.inform(mContext, response.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(MainActivity05.this,e);
                }
            }
        });
    }


    /**
     * 注册MainReceiver
     */
    private void registerMainReceiver() {
        // 注册receiver
        mMainReceiver = new MainReceiver();
        // Registers for message and cancel-exception broadcasts. The high priority puts this
        // receiver ahead of normal-priority receivers when these actions are sent as ordered
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        filter.addAction(ACTION_CANCEL_EXCEPTION);//取消异常
        mContext.registerReceiver(mMainReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Asks the server whether the token has an active waybill. The number is kept both in
     * preferences and in trans_number, which the exception menu item passes on. Codes 1101 and
     * 1103 open a dialog that calls exit, and other codes show errmsg.
     */
    public void getWaybillStatus(){
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        ApiCaller.call(mContext, "v2/transports/status/id", params, false, false, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    WaybillStatusResponse response = JSON.parseObject(data, WaybillStatusResponse.class);
                    if(response.code.equals("1000")){
                        // An empty count clears the stored and the in-memory waybill. A count of
                        // "1" stores it. Any other count leaves both values unchanged.
                        if(TextUtils.isEmpty(response.data.count)){
                            mgr.putString(UniqueKey.TRANS_NUMBER,"");
                            trans_number = "";
                        }else {
                            if(response.data.count.equals("1")){//1表示有运单
                                mgr.putString(UniqueKey.TRANS_NUMBER,response.data.trans_number);
                                trans_number = response.data.trans_number;
                            }
                        }
                    }else if (response.code.equals("1101")) {
                        DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }

                                });
                    } else {
                        DialogUtil.inform(mContext, response.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(MainActivity05.this,e);
                }
            }
        });
    }

    /**
     * Runs on every start. If GPS is off, it shows a prompt with steps chosen by device brand. If
     * GPS is on, one brand can get a hint that is shown until it is tapped. It then requests the
     * permission set when any of five key permissions is missing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //检查GPS开关是否打开
        if (!checkGPSSetting()) {
            // Build.BRAND is compared exactly and case-sensitively against a few fixed values. Any
            // other brand gets the general text.
            String msgTip;
            if(Build.BRAND.equals("Xiaomi")){
                msgTip = "1.开启位置服务\n2.定位模式选择高精确度";
            }else if(Build.BRAND.equals("HONOR")
                    ||Build.BRAND.equals("HUAWEI")){
                msgTip = "1.允许访问我的位置信息\n2.定位模式选择使用GPS、WLAN和移动网络";
            }else if(Build.BRAND.equals("OPPO")){
                msgTip = "1.打开定位服务\n2.定位模式选择准确度高";
            }else {
                msgTip = "1.同时打开GPS定位和网络定位\n2.若有定位模式，请选择为定位最准确的模式";
            }
            DialogUtil.inform(this, "请打开GPS开关", msgTip,
                    "去开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Opens the system location source settings. FLAG_ACTIVITY_NEW_TASK is
                            // set on the intent first.
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        }else {
            if(Build.BRAND.equals("Xiaomi")){
                // GOD_MODE works as a shown-once flag. It is written only when the user taps the
                // button, so the hint appears on every start until that tap.
                if(TextUtils.isEmpty(mgr.getVal(UniqueKey.GOD_MODE))){
                    DialogUtil.inform(mContext, "提示", "请至手机设置，关闭小米独家神隐模式，获取更准确的运输信息。", "去设置",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The flag is saved before the launch is tried. If the
                                        // explicit component below does not exist, startActivity
                                        // throws and the empty catch hides the error, but the hint
                                        // still will not return.
                                        mgr.putString(UniqueKey.GOD_MODE,"GOD_MODE");
                                        Intent intent=new Intent("android.intent.action.MAIN");
                                        intent.addCategory("android.intent.category.LAUNCHER");
                                        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                                                "com.miui.powerkeeper.ui.PowerHideModeActivity"));
                                        startActivity(intent);
                                    }catch (Exception e){

                                    }
                                }

                            });
                }
            }
        }
        try {
            // Five permissions are checked. If any one is missing, the whole PERMISSIONS array of
            // seven is requested, and the result arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Uses the shared request code, so doNext checks every result in this request.
                ActivityCompat.requestPermissions(this, PERMISSIONS, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Requested together under WRITE_EXTERNAL_STORAGE_REQUEST_CODE. It includes CALL_PHONE and
     * READ_EXTERNAL_STORAGE, which the check in onStart does not test on its own.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };
    /**
     * 检查GPS是否打开
     *
     * @return true eable false disable
     */
    private boolean checkGPSSetting() {
        // Only the GPS provider is checked. With network location alone enabled, this still
        // returns false and onStart shows the prompt.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Adapter over the menu maps. It reuses grid cells through a Holder stored as the view tag and
     * reads each cell's image and text from the map at that position.
     */
    class MyGridViewAdapter extends BaseAdapter {
        ArrayList<HashMap<String,Object>> menuList = new ArrayList<HashMap<String, Object>>();
        public MyGridViewAdapter(ArrayList<HashMap<String,Object>> menuList) {
            this.menuList = menuList;
        }
        @Override
        public int getCount() {
            return menuList.size();  //返回总数量
        }

        @Override
        public Object getItem(int i) {
            // Both getItem and getItemId return the position; the item data is read straight from
            // menuList in getView.
            return i;  //返回位置
        }

        @Override
        public long getItemId(int i) {
            return i;  //返回位置
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // The badge is decided only when a cell is inflated. A recycled cell keeps the badge
            // state it got then, so the activity sets a new adapter to apply a new count.
            if (view == null) {
                holder = new Holder();
                view = getLayoutInflater().inflate(R.layout.main_grid_item, null);
                holder.img = (ImageView)view.findViewById(R.id.ItemImage);
                holder.text = (TextView)view.findViewById(R.id.ItemText);
                badgeView = new BadgeView(mContext, holder.img);
                badgeView.setBadgePosition(2);
                // Shows the badge only on position 2, the message item, and only when the count is
                // a positive number. Counts above 99 show "...", so 100 shows "..." and 7 shows
                // "7".
                if(!TextUtils.isEmpty(msg_count)&&Integer.parseInt(msg_count)>0&&i==2){
                    if (Integer.parseInt(msg_count) >99){
                        badgeView.setText("...");
                    }else{
                        badgeView.setText(msg_count);
                    }
                    badgeView.show();
                }else {
                    badgeView.hide();
                }
                view.setTag(holder);
            }else{
                holder=(Holder)view.getTag();
            }
            // Text and image are set on every call, for new and recycled cells alike, so a
            // recycled cell never keeps another position's content.
            holder.text.setText(menuList.get(i).get("ItemText").toString());
            // ItemImage must hold an Integer drawable id, or this cast throws.
            holder.img.setImageResource((Integer)menuList.get(i).get("ItemImage"));
            return view;
        }

        /**
         * Caches the two child views, so recycled cells do not need findViewById again.
         */
        class Holder{
            ImageView img;
            TextView text;
        }


    }

    /**
     * Undoes the registrations made at start-up: the connectivity receiver, the event bus, the
     * message receiver and the update listener.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mMainReceiver);
        PgyUpdateManager.unregister();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asynchronous. trans_number and the stored waybill change only when the reply arrives.
        getWaybillStatus();
        // The count is read before the new adapter is set, so the adapter's getView sees the fresh
        // value when it draws the badge.
        msg_count = noReadCount();
        mAdapter = new MainActivity05.MyGridViewAdapter(menuList);
        gridView.setAdapter(mAdapter);
        // Set while the activity is in front. onPause resets it.
        isForeground = true;
        checkServerIsRun();

        // The speed line is hidden on every resume. Events still update its text while it is
        // hidden.
        ave_speed.setVisibility(View.GONE);

        // Posts an event to the bus. onEventMainThread in this activity does not act on this
        // message text.
        EventBus.getDefault().post(new EventType("ACTION_SUMMIT_ALL_EXCEPTION"));
    }



    /**
     * Reads the stored alias and posts it to mHandler only when it is non-empty and passes
     * Utils.isValidTagAndAlias. Otherwise it only shows a toast, and no alias is set.
     */
    private void setAlias() {
        String alias = mgr.getVal(UniqueKey.JPUSH_ALIAS);
        // 检查 alias 的有效性
        if (TextUtils.isEmpty(alias)) {
            toast("alias不能为空");
        } else {
            if (!Utils.isValidTagAndAlias(alias)) {
                toast("格式不对");
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
            }
        }
    }

    private void setTag() {
        String tag = Utils.getVerName(this);
        // 检查 tag 的有效性
        if (TextUtils.isEmpty(tag)) {
            toast("2131230772");
            return;
        }

        // ","隔开的多个 转换成 Set
        String[] sArray = tag.split(",");
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItem : sArray) {
            if (!Utils.isValidTagAndAlias(sTagItem)) {
                toast("2131230773");
                return;
            }
            tagSet.add(sTagItem);
        }

        //调用JPush API设置Tag
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
    }

    /**
     * Message ids used by mHandler. mAliasCallback reuses MSG_SET_ALIAS to schedule a retry.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    /**
     * Makes the push alias and tag calls on the main thread. Any exception from those calls is
     * sent to the crash reporter, so it does not escape the handler.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    case MSG_SET_ALIAS:

                        // Sends only the alias. The tags argument is null.
                        JPushInterface.setAliasAndTags(MainActivity05.this.app, (String) msg.obj, null, mAliasCallback);
                        break;

                    case MSG_SET_TAGS:

                        JPushInterface.setAliasAndTags(MainActivity05.this.app, null, (Set<String>) msg.obj, mAliasCallback);
                        break;

                    default:
                        Log.i(TAG, "Unhandled msg - " + msg.what);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PgyCrashManager.reportCaughtException(MainActivity05.this, e);
            }
        }
    };

    /**
     * Result code 0 is logged as success. Code 6002 is logged and, when the device is connected,
     * the same alias is posted again after 60 seconds (1000 * 60 ms). Any other code only builds a
     * log string.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.e(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (Utils.isConnected(MainActivity05.this.app)) {
                        // Each new timeout schedules another retry, so retries repeat every 60
                        // seconds for as long as timeouts continue and a network is present.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
            }
        }

    };

    /**
     * 检查服务是否启动
     */
    private void checkServerIsRun() {
        // Four seconds after the call (1000*4 ms), it starts TimerTaskService if it is not running
        // and then uploads the stored logs. Right away, it either starts GPSSpeedService for a
        // running exception or resets the shared speed values.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isServiceRunning(app,TimerTaskService.class)) {
                    startService(new Intent(app, TimerTaskService.class));
                }
                summitDailyLog();
            }
        }, 1000*4);

        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {//存在进行中的异常
            // The speed service starts only when an exception id is stored, the service is not
            // already running, and REPORT_TYPE is set and is not 2900.
            if (!Utils.isServiceRunning(app, GPSSpeedService.class)
                    && !TextUtils.isEmpty(mgr.getVal(UniqueKey.REPORT_TYPE))
                    && !mgr.getVal(UniqueKey.REPORT_TYPE).equals("2900")) {
                startService(new Intent(app, GPSSpeedService.class));
            }
        }else {//无进行中的异常，只重置速度
            // The speed samples and the average are static fields on GPSSpeedService. They are
            // shared with the service and read by the speed line.
            GPSSpeedService.speeds.clear();
            GPSSpeedService.ave_speed = 0;
        }
    }



    /**
     * Sends every stored LogBean row to the log server as one JSON array in a single request. When
     * the table is empty, nothing is sent.
     */
    private void summitDailyLog() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(HttpConstant.TIME_OUT);
            String url = new HttpConstant().getLogSvrAddr() + "v1/log";
            JSONArray ja = new JSONArray();
            // Opens or creates the LitePal database before the query.
            Connector.getDatabase();
            List<LogBean> mbList = DataSupport.findAll(LogBean.class);
            if (mbList != null && mbList.size() > 0) {
                for (LogBean bean : mbList) {
                    JSONObject jo = new JSONObject();
                    jo.put("create_time", bean.getCreate_time());
                    jo.put("device_id", bean.getDevice_id());
                    jo.put("device_model", bean.getDevice_model());
                    jo.put("mobile", bean.getMobile());
                    jo.put("log_type", bean.getLog_type());
                    // Empty or null coordinates are sent as empty strings, so each object always
                    // has lon and lat keys.
                    jo.put("lon", TextUtils.isEmpty(bean.getLon()) ? "" : bean.getLon());
                    jo.put("lat", TextUtils.isEmpty(bean.getLat()) ? "" : bean.getLat());
                    jo.put("trans_number", bean.getTrans_number());
                    jo.put("app_ver", bean.getApp_ver());
                    ja.add(jo);
                }
                StringEntity se = new StringEntity(ja.toString(), "UTF-8");
                se.setContentType("application/json");
                client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {
                    public void onSuccess(org.json.JSONObject jsonObject) {
                        try {
                            SimpleResponse lb = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                            // The logs sent in this request are deleted only when the server
                            // returns code 1000; logs stored meanwhile stay. On any other code or
                            // on failure they stay and are sent again on the next upload.
                            if (lb.code.equals("1000")) {
                                for (LogBean sent : mbList) {
                                    sent.delete();
                                }
                            } else if (lb.code.equals("1101")) {
                                DialogUtil.inform(mContext, "账号过期", lb.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                            } else if (lb.code.equals("1103")) {
                                DialogUtil.inform(mContext, "下线通知", lb.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }

                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PgyCrashManager.reportCaughtException(MainActivity05.this, e);
                        }
                        super.onSuccess(jsonObject);
                    }

                    public void onFailure(Throwable throwable, String s) {
                        super.onFailure(throwable, s);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this,e);
        }
    }

    /**
     * Passes the result to doNext. Only the request made in onStart is handled there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * If PermissionUtil.verifyPermissions reports that any permission in the request was not
     * granted, a dialog offers to open this app's settings page. Other request codes are ignored.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                DialogUtil.inform(this, "温馨提示", "当前用户缺少必要权限。\n请点击“设置”-“权限”-打开所需权限。\n最后点击两次后退按钮，即可返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });
            }
        }
    }

    /**
     * Handles two event texts. ACTION_CANCEL_EXCEPTION closes the running exception, and
     * ACTION_REPORT_SPEED writes the current average speed and the GPSSpeedService state into the
     * speed line. Other texts are ignored.
     */
    @Subcriber
    public void onEventMainThread(EventType event) {
        String msg = event.getMsg();
        if (msg.equals(ACTION_CANCEL_EXCEPTION)) {
            if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {//取消异常
                // The end time is formatted and then parsed back, which drops the milliseconds, so
                // 12:00:05.873 is stored as 12:00:05.000.
                String end_time = sdf.format(new Date());
                try {
                    Connector.getDatabase();
                    mExcepList = DataSupport.findAll(ExceptionBean.class);
                    // Nothing is closed unless at least one exception row exists, even when a UUID
                    // is stored.
                    if (mExcepList != null && mExcepList.size() > 0) {
                        try {
                            ExceptionBean bean = new ExceptionBean();
                            // The fields set on this new bean are written by updateAll to every
                            // row whose uuid matches the stored id. The other columns of those
                            // rows are left as they are.
                            bean.setE_lat(app.getLoc_lat());
                            bean.setE_lon(app.getLoc_lon());
                            bean.setE_address("");//地址先设为空字符串
                            bean.setEnd_time(sdf.parse(end_time).getTime());
                            bean.setSwitch_type("2");//2表示系统自动关闭异常
                            bean.updateAll("uuid = ?", mgr.getVal(UniqueKey.UUID));
                            // The updated row is read back, and only the first match is uploaded.
                            List<ExceptionBean> lists = DataSupport.where("uuid = ?", mgr.getVal(UniqueKey.UUID)).find(ExceptionBean.class);
                            if (lists != null && lists.size() > 0) {
                                summitException(lists.get(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PgyCrashManager.reportCaughtException(this, e);
                        }
                        // Runs even when the update or the upload throws, so the local running
                        // state ends while the row may stay in the database.
                        stopException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(this, e);
                }
            }
        } else if (msg.equals("ACTION_REPORT_SPEED")) {
            // Shows the static average from GPSSpeedService and whether that service is running
            // right now.
            ave_speed.setText("ave_speed:" + GPSSpeedService.ave_speed + "km/h; " + "service_status:"
                    + (Utils.isServiceRunning(app, GPSSpeedService.class) ? "开" : "关"));
        }
    }


    /**
     * Saves a message row tied to the current waybill, with isRead "0" and type "1". noReadCount
     * counts rows with isRead "0", so each saved row raises the badge count by one.
     */
    private void saveToMsgLitepal(String title, String content) {
        Connector.getDatabase();
        MsgBean vo = new MsgBean();
        vo.setTitle(title);
        vo.setWaybillNo(mgr.getVal(UniqueKey.TRANS_NUMBER));
        vo.setContent(content);
        try {
            // If the time conversion throws, the row is still saved without a time.
            vo.setTime(DateUtils.dateTolong());
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this,e);
        }
        vo.setIsRead("0");
        vo.setType("1");
        vo.save();
    }

    /**
     * 停止异常
     */
    private void stopException() {
        // Clears the exception id first, so checkServerIsRun will no longer start the speed
        // service. It then resets the shared speeds and stops the service.
        mgr.putString(UniqueKey.UUID, "");
        GPSSpeedService.speeds.clear();
        GPSSpeedService.ave_speed = 0;
        Intent intent = new Intent(this, GPSSpeedService.class);
        stopService(intent);
        ave_speed.setText("ave_speed:" + GPSSpeedService.ave_speed + "km/h;" + "service_status:"
                + (Utils.isServiceRunning(app, GPSSpeedService.class) ? "开" : "关"));

        // A message row is saved only when EXCEP_TRANS_NO is set. The notification is shown either
        // way.
        if(!TextUtils.isEmpty(mgr.getVal(UniqueKey.EXCEP_TRANS_NO))) {
            saveToMsgLitepal("异常结束", "异常已结束，道路已恢复畅通，注意行车安全。");
        }
        startNotification("异常结束", "异常已结束，道路已恢复畅通，注意行车安全。", 3);
    }

    /**
     * 异常上报
     */
    private void summitException(final ExceptionBean bean) {
        // Uploads one exception with its start and end data, times in the sdf format, and empty
        // strings for missing coordinates or addresses. Codes 1101 and 1103 open a dialog that
        // calls exit.
        RequestParams params = new RequestParams();
        try {
            params.put("token", mgr.getVal(UniqueKey.TOKEN));
            params.put("trans_number", bean.getTrans_number());
            params.put("content", bean.getContent());
            params.put("start_lon", TextUtils.isEmpty(bean.getS_lon()) ? "" : bean.getS_lon());
            params.put("start_lat", TextUtils.isEmpty(bean.getS_lat()) ? "" : bean.getS_lat());
            params.put("start_address", TextUtils.isEmpty(bean.getS_address()) ? "" : bean.getS_address());
            params.put("switch_type", bean.getSwitch_type());
            // Start and end times are stored as epoch milliseconds and turned back into yyyy-MM-dd
            // HH:mm:ss text here.
            params.put("start_time", sdf.format(new Date(bean.getStart_time())));
            params.put("uuid", bean.getUuid());
            params.put("end_lon", TextUtils.isEmpty(bean.getE_lon()) ? "" : bean.getE_lon());
            params.put("end_lat", TextUtils.isEmpty(bean.getE_lat()) ? "" : bean.getE_lat());
            params.put("end_address", TextUtils.isEmpty(bean.getE_address()) ? "" : bean.getE_address());
            params.put("end_time", sdf.format(new Date(bean.getEnd_time())));
            params.put("report_type", bean.getReport_type());
            if (!TextUtils.isEmpty(bean.getUrls())) {//图片路径逐个转为File
                // Image paths are separated by ";" and sent as parts file0, file1 and so on in
                // path order. For example "a.jpg;b.jpg" becomes file0=a.jpg and file1=b.jpg. A path
                // that names no file is skipped, so the other files still go.
                String[] temp_urls = bean.getUrls().split(";");
                for (int i = 0; i < temp_urls.length; i++) {
                    File file = new File(temp_urls[i]);
                    if (file.exists()) {
                        params.put("file" + i, file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this,e);
        }
        ApiCaller.call(mContext, "v2/reports/id", params, true, false, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                    // The local row is deleted only on code 1000. Any other code, or a failed
                    // request, keeps it in the database.
                    if (response.code.equals("1000")) {
                        clearData(bean);
                    } else if (response.code.equals("1101")) {
                        DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }

                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(MainActivity05.this,e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
            }
        });
    }

    /**
     * Deletes every exception row with the item's uuid, not only the row this object was read
     * from.
     */
    private void clearData(ExceptionBean item) {
        Connector.getDatabase();
        DataSupport.deleteAll(ExceptionBean.class, "uuid = ?", item.getUuid());
    }

    /**
     * 打开应用设置页
     */
    private void startAppSettings() {
        // Opens this app's details page in the system settings through a package: URI built from
        // getPackageName.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that code reading isForeground sees this screen as no longer in front.
        isForeground = false;
    }

    /**
     * 检查软件更新
     */
    private void checkUpdate() {
        // The listener runs only when the update library reports a result. onDestroy unregisters
        // it.
        PgyUpdateManager.register(this,
                "com.talnelin.camel.fileProvider", new UpdateManagerListener() {
                    @Override
                    public void onUpdateAvailable(final String result) {

                        // 将新版本信息封装到AppBean中
                        final AppBean appBean = getAppBeanFromString(result);
                        // A version code that is not an integer makes parseInt throw here.
                        int newVerCode = Integer.parseInt(appBean.getVersionCode());
                        // Version codes divisible by 10 start the download without asking. For
                        // example, 120 downloads directly, while 121 shows a dialog with update
                        // and cancel buttons.
                        if (newVerCode % 10 == 0) {
                            startDownloadTask(MainActivity05.this, appBean.getDownloadURL());
                        } else {
                            new AlertDialog.Builder(MainActivity05.this)
                                    .setTitle("软件升级")
                                    .setMessage("发现新版本，立即更新？")
                                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startDownloadTask(MainActivity05.this, appBean.getDownloadURL());
                                        }
                                    }).setNegativeButton("取消", null)
                                    .show();
                        }
                    }

                    @Override
                    public void onNoUpdateAvailable() {

                    }
                });
    }

    /**
     * Has the same name as the Context method but takes no arguments. It registers only for
     * CONNECTIVITY_ACTION and stores the receiver so onDestroy can remove it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectionReceiver = new ConnectionChangeReceiver();
        registerReceiver(mConnectionReceiver, filter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mConnectionReceiver);
    }

    /**
     * Updates the network icon and text from the current mobile and Wi-Fi state each time a
     * connectivity broadcast arrives.
     */
    class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only the mobile and Wi-Fi networks are checked; a device without one of them gets
            // null for it. When neither is connected, the event is logged locally and the offline
            // label is shown.
            if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
                saveLogToLocal("1_1_5");
                iv_net.setImageResource(R.drawable.label_no_network);
                tv_net.setText("当前网络异常，请检查网络连接。");
            } else {
                iv_net.setImageResource(R.drawable.label_network);
                tv_net.setText("当前网络良好，请小心驾驶。");
            }
        }
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // Fetches app parameters for device_type 1 and copies them into preferences. A failed
        // request is ignored, so values stored earlier stay in use.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = new HttpConstant().getAppSvrAddr()+"v2/params";
        RequestParams params = new RequestParams();
        params.put("device_type","1");

        client.get(url,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    PramInitResponse lb = JSON.parseObject(response, PramInitResponse.class);
                    // Stores the server's strings as they are. Any code that reads these keys has
                    // to parse them itself.
                    if(lb.code.equals("1000")){
                        mgr.putString(UniqueKey.PHOTO_SIZE,lb.data.compression_ratio);
                        mgr.putString(UniqueKey.MSG_COUNT,lb.data.page_size);
                        mgr.putString(UniqueKey.FENCE_FLOW_LOCK,lb.data.fence_flow_lock);
                        mgr.putString(UniqueKey.FENCE_STATUS_LOCK,lb.data.fence_status_lock);
                        mgr.putString(UniqueKey.GATHER_INTERVAL,lb.data.collect_interval);//原始数据采集频率
                        mgr.putString(UniqueKey.PACK_INTERVAL,lb.data.pack_interval);//原始数据采集压包阀值
                        mgr.putString(UniqueKey.SPEED_GATHER_INTERVAL,lb.data.speed_collect_interval);//速度采集频率
                        mgr.putString(UniqueKey.ABNORMAL_OFF_SPEED_GATHER_NUMBER,lb.data.report_off_speed_gather_number);//速度采集个数
                        mgr.putString(UniqueKey.AVERAGE_SPEED,lb.data.average_speed);//平均采集速度开关
                        mgr.putString(UniqueKey.DRAFT_CHECK_CYCLE,lb.data.draft_check_interval);//上报周期
                        mgr.putString(UniqueKey.MESSAGE_EXPIRED_TIME,lb.data.msg_expired_time);//消息保存时间
                    }else if (lb.code.equals("1101")) {
                        DialogUtil.inform(MainActivity05.this, "账号过期", lb.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                    } else if (lb.code.equals("1103")) {
                        DialogUtil.inform(MainActivity05.this, "下线通知", lb.errmsg, "返回登录",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exit();
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(MainActivity05.this, e);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }

        });
    }//end of initParams



    /**
     * Refreshes the unread badge by recounting messages and setting a new adapter on the grid.
     */
    public class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MESSAGE_RECEIVED_ACTION is handled. The other action in the filter reaches this
            // method and is ignored.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                msg_count = noReadCount();
                mAdapter = new MainActivity05.MyGridViewAdapter(menuList);
                gridView.setAdapter(mAdapter);
            }
        }
    }


    /**
     * 接收推送消息【未读】数量
     */
    protected String noReadCount() {
        // Counts message rows with isRead "0" and returns the count as text, for example "3". On
        // any database error it returns an empty string, which getView treats as no badge.
        List<MsgBean> mbList;
        String s = "";
        try {
            Connector.getDatabase();
            mbList = DataSupport.where("isRead = ?", "0").find(MsgBean.class);
            s = "" + mbList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Time of the last back press that showed the hint. It starts at 0, so the first press always
     * shows the hint.
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within 1000 ms opens the home screen and does not finish this
        // activity. A slower press shows the hint again and restarts the timer.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
            if ((System.currentTimeMillis() - exitTime) > 1000) {
                toastCenter("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
