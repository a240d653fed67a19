/*
 * Shows the details of one waybill, identified by the number in the launching intent, and keeps
 * them current. Each resume, each pull-down and each "refresh" broadcast calls loadData, and a
 * successful answer goes to paint. Paint fills the header, the fixed origin and destination
 * sections, and one inflated row per intermediate stop, each with map and dial actions. Resuming
 * also starts background services and, after five seconds, uploads and then deletes the log rows
 * stored on the device. Clicks go through one annotated handler, and the receiver registered in
 * initPages is released in onDestroy.
 */
package com.talnelin.camel.ui.v04;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.bean.WaybillResponse;
import com.talnelin.camel.customview.ViewHelper;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v03.MapActivity;
import com.talnelin.camel.ui.v03.WaybillEventActivity;
import com.talnelin.camel.ui.v05.ExceptionActivity;
import com.talnelin.camel.ui.v05.WaybillRemarkActivity;
import com.talnelin.camel.ui.v06.ScanSignActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.QRCodeUtils;
import com.talnelin.camel.util.Utils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 运单详情
 */
@ContentView(R.layout.activity_waybill_detail_v04)
public class WaybillDetailV04 extends BaseActivity {
    /**
     * Waybill number for this screen. It is sent with every load and passed to the screens opened
     * from here. It starts as "", but initPages replaces it with the TRANS_NO extra, which is null
     * if the launcher did not set one.
     */
    private String trans_no = "";
    /**
     * Status code string from the last successful load. It stays empty until then, which is why
     * the report button checks for empty before parsing it as an integer.
     */
    private String mStatus = "";

    /**
     * Report button in the title bar. changeStatus picks its background from the status, and
     * onClick decides whether a tap opens the exception screen.
     */
    @ViewInject(R.id.btn_title_right)
    private TextView btn_title_right;
    @ViewInject(R.id.title)
    private TextView title;
    /**
     * Status label image, chosen by changeStatus from the numeric status.
     */
    @ViewInject(R.id.iv_status)
    private ImageView iv_status;
    @ViewInject(R.id.tv_waybillno)
    private TextView tv_waybillno;
    /**
     * Shows the vehicle sign text, underlined by paint. Tapping it opens the full-screen barcode
     * when cq_number is not empty.
     */
    @ViewInject(R.id.tv_vehicle_sign)
    private TextView tv_vehicle_sign;
    @ViewInject(R.id.tv_event_count)
    private TextView tv_event_count;

    @ViewInject(R.id.tv_from_address)
    private TextView tv_from_address;
    @ViewInject(R.id.from_map)
    private TextView from_map;
    @ViewInject(R.id.iv_from_phone)
    private ImageView iv_from_phone;
    @ViewInject(R.id.tv_from_send)
    private TextView tv_from_send;
    @ViewInject(R.id.tv_from_sign)
    private TextView tv_from_sign;
    @ViewInject(R.id.tv_from_cq_time)
    private TextView tv_from_cq_time;
    @ViewInject(R.id.tv_state_phone)
    private TextView tv_state_phone;
    @ViewInject(R.id.tv_to_address)
    private TextView tv_to_address;
    @ViewInject(R.id.to_map)
    private TextView to_map;
    @ViewInject(R.id.iv_to_phone)
    private ImageView iv_to_phone;
    @ViewInject(R.id.tv_to_cq_time)
    private TextView tv_to_cq_time;
    @ViewInject(R.id.tv_from_manual_time)
    private TextView tv_from_manual_time;
    @ViewInject(R.id.tv_to_manual_time)
    private TextView tv_to_manual_time;
    @ViewInject(R.id.tv_to_time)
    private TextView tv_to_time;
    @ViewInject(R.id.tv_dispatch_time)
    private TextView tv_dispatch_time;
    /**
     * Holds one inflated row per origin address, used only when the origin has more than one
     * address. It is cleared before each fill.
     */
    @ViewInject(R.id.from_locations)
    private LinearLayout from_locations;
    @ViewInject(R.id.to_locations)
    private LinearLayout to_locations;
    @ViewInject(R.id.tv_from_phone_line)
    private TextView tv_from_phone_line;
    @ViewInject(R.id.tv_to_phone_line)
    private TextView tv_to_phone_line;

    @ViewInject(R.id.tv_from_expect_time)
    private TextView tv_from_expect_time;
    @ViewInject(R.id.tv_to_expect_time)
    private TextView tv_to_expect_time;

    /**
     * Tip overlay. showFirstTip makes it visible and the tv_ok click hides it again.
     */
    @ViewInject(R.id.tip_layout)
    private RelativeLayout tip_layout;

    /**
     * Wrapper for the origin's address list. paint makes it visible only when the origin has
     * several addresses and hides it for a single address.
     */
    @ViewInject(R.id.linear_from_container_view)
    private LinearLayout linear_from_container_view;
    @ViewInject(R.id.linear_to_container_view)
    private LinearLayout linear_to_container_view;
    /**
     * Collapsible part of the origin section. Whether it is currently shown decides which way the
     * next tap on rela_from_btn_show toggles it.
     */
    @ViewInject(R.id.linear_from_more)
    private LinearLayout linear_from_more;
    @ViewInject(R.id.linear_to_more)
    private LinearLayout linear_to_more;
    @ViewInject(R.id.tv_from_show)
    private TextView tv_from_show;
    @ViewInject(R.id.tv_to_show)
    private TextView tv_to_show;
    @ViewInject(R.id.rela_from_btn_show)
    private RelativeLayout rela_from_btn_show;
    @ViewInject(R.id.rela_to_btn_show)
    private RelativeLayout rela_to_btn_show;
    /**
     * Intent reused by several onClick cases. Each case builds a new one before starting the
     * screen.
     */
    Intent i = null;
    /**
     * Set to false when the back button is tapped.
     */
    boolean mSpeek = true;


    /**
     * Full-screen barcode dialog and its views. All of them are built again on every call to
     * showFullScreenBar.
     */
    Dialog mDialog;
    View mView;
    /**
     * Vehicle sign of the loaded waybill, set to "" when the server sent none. The tv_vehicle_sign
     * click reads it to decide whether to show the barcode.
     */
    String cq_number;
    ImageView iv_bar;
    TextView tv_bar;
    RelativeLayout rl;
    /****
     * 动态布局变量
     *********/
    @ViewInject(R.id.linear_container)
    private LinearLayout linear_container;

    /**
     * Point at the most recently inflated stop row while paint loops. Every stop gets its own view
     * and holder, so these fields only hold the last one after the loop.
     */
    ViewHolder stops_holder;
    View stops_view;

    /**
     * Looks up the views of one stop row, inflated from waybill_detail_item, once at creation so
     * paint can fill and wire them directly.
     */
    private static class ViewHolder {
        public ImageView iv_stop_phone;
        public TextView tv_stop_phone_line;
        public TextView tv_stop_address;
        public TextView stop_map;
        public TextView cq_stop_time;
        public TextView cq_start_time;
        public TextView manual_stop_time;
        public TextView manual_start_time;
        public TextView tv_stop_expect_time;
        public TextView tv_start_expect_time;
        public TextView tv6;
        public TextView tv7;
        public TextView tv_stop_show;
        public LinearLayout linear_stop_container_view;
        public LinearLayout linear_stop_more;
        public LinearLayout stop_locations;
        public RelativeLayout rela_stop_btn_show;

        ViewHolder(View view) {
            iv_stop_phone = (ImageView) view.findViewById(R.id.iv_stop_phone);
            tv_stop_phone_line = (TextView) view.findViewById(R.id.tv_stop_phone_line);
            tv_stop_address = (TextView) view.findViewById(R.id.tv_stop_address);
            stop_map = (TextView) view.findViewById(R.id.stop_map);
            cq_stop_time = (TextView) view.findViewById(R.id.tv_stop_cq_time);
            cq_start_time = (TextView) view.findViewById(R.id.tv_start_cq_time);
            manual_stop_time = (TextView) view.findViewById(R.id.tv_stop_manual_time);
            manual_start_time = (TextView) view.findViewById(R.id.tv_start_manual_time);
            tv_stop_expect_time = (TextView) view.findViewById(R.id.tv_stop_expect_time);
            tv_start_expect_time = (TextView) view.findViewById(R.id.tv_start_expect_time);
            tv6 = (TextView) view.findViewById(R.id.tv6);
            tv7 = (TextView) view.findViewById(R.id.tv7);
            tv_stop_show = (TextView) view.findViewById(R.id.tv_stop_show);
            linear_stop_container_view = (LinearLayout) view.findViewById(R.id.linear_stop_container_view);
            linear_stop_more = (LinearLayout) view.findViewById(R.id.linear_stop_more);
            stop_locations = (LinearLayout) view.findViewById(R.id.stop_locations);
            rela_stop_btn_show = (RelativeLayout) view.findViewById(R.id.rela_stop_btn_show);
        }
    }

    /**
     * Views of one address row inflated from location_item. The origin, the destination and each
     * stop use it when they have more than one address.
     */
    private static class LocationViewHolder {
        public ImageView iv_phone;
        public TextView tv_address;
        public TextView tv_map;

        LocationViewHolder(View view) {
            iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
            tv_address = (TextView) view.findViewById(R.id.tv_address);
            tv_map = (TextView) view.findViewById(R.id.tv_map);
        }
    }

    /**
     * Pull-to-refresh container. A pull starts loadData, and loadData must call refreshComplete on
     * both success and failure or the spinner keeps running.
     */
    @ViewInject(R.id.ptr_main)
    private PtrClassicFrameLayout ptr_main;

    /**
     * Contact number copied from each successful response.
     */
    private String contact_phone;

    /**
     * Appeal number from the last load, null before the first load. The iv_state_phone click
     * splits it on "-" before dialling.
     */
    private String delay_appeal_phone;

    /**
     * Sets up the receiver, the title, the report button and the pull-to-refresh handler, and
     * reads the waybill number that every later load sends.
     */
    @Override
    public void initPages() {
        // The receiver registered here is unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        registerReceiver(mBroadcastReceiver, intentFilter);
        title.setText("运单详情");
        btn_title_right.setVisibility(View.VISIBLE);

        // Read once here. Every later loadData and every screen opened from onClick uses this
        // value.
        trans_no = getIntent().getStringExtra(TRANS_NO);
        // onRefreshBegin fires when the user pulls down. loadData ends the refresh animation in
        // both of its callbacks.
        ptr_main.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData();
            }
        });
    }

    /**
     * Returns a fixed literal, so the name does not change if the class is renamed.
     */
    @Override
    public String getName() {
        return "WaybillDetailV04";
    }

    /**
     * Starts the GPS service at once when its conditions hold. It also queues a task that, five
     * seconds later, starts the timer service if it is not running and uploads the stored logs.
     */
    private void checkServerIsRun() {
        // The Handler is created on the calling thread; onResume runs on the main thread, so the
        // runnable runs there after 5000 ms. Every call queues a separate runnable, so resuming
        // three times within five seconds leads to three uploads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isServiceRunning(getApplicationContext(), TimerTaskService.class)) {
                    startService(new Intent(getApplicationContext(), TimerTaskService.class));
                }
                summitDailyLog();
            }
        }, 5000);
        // All four conditions must hold: a stored UUID, no running GPS service, and a report type
        // that is neither empty nor "2900". For example, a report type of "2900" or an empty one
        // keeps the service from starting. The empty check comes first, so equals never runs on an
        // empty or null value.
        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)) && !Utils.isServiceRunning(getApplicationContext(), GPSSpeedService.class) && !TextUtils.isEmpty(mgr.getVal(UniqueKey.REPORT_TYPE)) && !mgr.getVal(UniqueKey.REPORT_TYPE).equals("2900")) {
            startService(new Intent(getApplicationContext(), GPSSpeedService.class));
        }
    }

    /**
     * Sends every stored LogBean row to the log server as one JSON array and deletes the sent rows
     * only when the server confirms. Any exception while building the request is printed and the
     * rows stay for the next attempt.
     */
    private void summitDailyLog() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(HttpConstant.TIME_OUT);
            // The target is the log server address from HttpConstant followed by "v1/log".
            String url = new HttpConstant().getLogSvrAddr() + "v1/log";
            JSONArray ja = new JSONArray();
            // Opens the LitePal database, creating its tables if needed, before the query below
            // reads from it.
            Connector.getDatabase();
            List<LogBean> mbList = DataSupport.findAll(LogBean.class);
            // With no stored rows, no request is made at all.
            if (mbList != null && mbList.size() > 0) {
                for (LogBean bean : mbList) {
                    JSONObject jo = new JSONObject();
                    jo.put("create_time", bean.getCreate_time());
                    jo.put("device_id", bean.getDevice_id());
                    jo.put("device_model", bean.getDevice_model());
                    jo.put("mobile", bean.getMobile());
                    jo.put("log_type", bean.getLog_type());
                    // Null or empty coordinates are sent as "" rather than null, so the two keys
                    // are present in every element.
                    jo.put("lon", TextUtils.isEmpty(bean.getLon()) ? "" : bean.getLon());
                    jo.put("lat", TextUtils.isEmpty(bean.getLat()) ? "" : bean.getLat());
                    jo.put("trans_number", bean.getTrans_number());
                    jo.put("app_ver", bean.getApp_ver());
                    ja.add(jo);
                }
                // The whole array goes as a single UTF-8 JSON body, with the content type set both
                // on the entity and in the post call.
                StringEntity se = new StringEntity(ja.toString(), "UTF-8");
                se.setContentType("application/json");
                client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(org.json.JSONObject jsonObject) {
                        try {
                            // If the body has no code, lb.code is null and the equals below
                            // throws. The catch then absorbs the exception and no rows are
                            // deleted.
                            SimpleResponse lb = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                            if (lb.code.equals("1000")) {
                                // The logs that were sent are deleted only after the server
                                // confirms with "1000"; rows stored meanwhile stay. On any other
                                // code, or on failure, they stay in the database and are sent
                                // again on the next upload.
                                for (LogBean sent : mbList) {
                                    sent.delete();
                                }
                            } else if (lb.code.equals("1101")) {
                                // On 1101 (title "账号过期", account expired) and on 1103 (title
                                // "下线通知", logged off), the dialog's only button calls exit. The
                                // log rows stay in the database in both cases.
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
                        }
                        // The base handler runs after the response is handled, whatever the code
                        // was.
                        super.onSuccess(jsonObject);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        // Nothing is deleted on failure, so the same rows go out with the next
                        // upload.
                        super.onFailure(throwable, s);

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs each time the screen comes to the foreground. It reloads the waybill, so changes made
     * on screens opened from here show on return, and it checks the background services.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        checkServerIsRun();
        // Skipped when app is null.
        if (app != null)
            app.queryRealtimeLoc();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Releases the receiver registered in initPages.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Fetches the waybill by token and number from "v2/transports/id" and hands a successful
     * response to paint. Other codes show a dialog or a toast, and a parse error shows "数据解析失败"
     * (data parse failed). The previous contents stay on screen whenever paint is not reached.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        params.put("trans_number", trans_no);

        ApiCaller.call(this, "v2/transports/id", params, false, true, true, new ApiCaller.AHandler(this, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                // Called before parsing, so the refresh spinner stops even when parsing or
                // painting throws.
                ptr_main.refreshComplete();
                try {
                    WaybillResponse response = JSON.parseObject(data, WaybillResponse.class);
                    // A response without a code makes the string switch throw. That exception
                    // lands in the catch below, like any exception thrown from paint.
                    switch (response.code) {
                        case "1000":
                            paint(response);
                            break;
                        case "1101":
                            DialogUtil.inform(WaybillDetailV04.this, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();
                                }
                            });
                            break;
                        case "1103":
                            DialogUtil.inform(WaybillDetailV04.this, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();
                                }
                            });
                            break;
                        // 1008 shows a short toast that no waybill was found. The screen keeps
                        // whatever it showed before.
                        case "1008":
                            toast("未获取到运单信息");
                            break;
                        // Any other code shows the server's errmsg in a dialog.
                        default:
                            DialogUtil.inform(WaybillDetailV04.this, response.errmsg);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toastCenter("数据解析失败");
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                // Failure only stops the spinner; the screen keeps its previous data.
                ptr_main.refreshComplete();
            }
        });
    }

    /**
     * Fills the screen from one response. The header, status and phone fields come first, then
     * each entry of tmp_locations by type. The origin and destination reuse fixed views, while
     * each stop adds a new row to linear_container. Click listeners capture their own location or
     * address, so a tap opens the map or dialler for the entry it was built for.
     */
    private void paint(final WaybillResponse response) {

        // Kept for the report button. changeStatus parses it as an integer, so a non-numeric
        // status throws out of paint into loadData's catch after the header lines below have
        // already been set.
        mStatus = response.data.tp_status;
        tv_waybillno.setText("运单号：" + trans_no);

        tv_dispatch_time.setText("派车时间：" + response.data.sent_time);
        tv_vehicle_sign.setText(response.data.cq_number);
        // Stored as "" instead of null so the vehicle-sign click can test it with isEmpty alone.
        cq_number = TextUtils.isEmpty(response.data.cq_number) ? "" : response.data.cq_number;
        tv_vehicle_sign.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        changeStatus(mStatus);

        tv_event_count.setText(response.data.tp_event_count + "条");
        tv_state_phone.setText("延误申诉电话：" + response.data.delay_appeal_phone);
        // Both numbers are stored for later use. delay_appeal_phone is read when the appeal phone
        // icon is tapped.
        contact_phone = response.data.contact_phone;
        delay_appeal_phone = response.data.delay_appeal_phone;

        // Removes the stop rows of the previous load, so a reload does not add them a second time.
        linear_container.removeAllViews();
        // Type "1" fills the origin views, "3" fills the destination views, and any other type
        // becomes a stop row, appended in response order. Because the origin and destination views
        // are fixed, a second item of the same type overwrites the first. An item with no
        // addresses enters neither address branch, so its address views keep what they showed
        // before, but its times are still set.
        for (final WaybillResponse.Data.Locations item : response.data.tmp_locations) {
            if (item.location_type.equals("1")) {// 始发地
                // A single address is shown with its own map link and phone icon. item is a final
                // loop variable, so each listener reads the address of this item.
                if (item.address.size() == 1) {
                    tv_from_address.setText(item.address.get(0).addr);
                    tv_from_address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });

                    from_map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });


                    // The contact name is fixed when the screen is painted, while the phone number
                    // is read when the icon is tapped.
                    final String name = TextUtils.isEmpty(item.address.get(0).contact_name) ? "" : item.address.get(0).contact_name;
                    iv_from_phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(item.address.get(0).location_contact_phone)) {
                                dialPhone(name, item.address.get(0).location_contact_phone);
                            } else {
                                toast("电话为空");
                            }
                        }
                    });
                    // The map and phone views that the multi-address branch hides are shown again,
                    // for a refresh that returns a single address.
                    from_map.setVisibility(View.VISIBLE);
                    iv_from_phone.setVisibility(View.VISIBLE);
                    tv_from_phone_line.setVisibility(View.VISIBLE);
                    // The multi-address list is hidden for a single address.
                    linear_from_container_view.setVisibility(View.GONE);
                } else if (item.address.size() > 1) {

                    // With several addresses, the location name serves as the heading. The single
                    // map link and phone icon are hidden, and each address gets its own row with
                    // its own map and phone actions.
                    tv_from_address.setText(item.location_name);
                    from_map.setVisibility(View.GONE);
                    iv_from_phone.setVisibility(View.GONE);
                    tv_from_phone_line.setVisibility(View.GONE);

                    linear_from_container_view.setVisibility(View.VISIBLE);
                    // Cleared before adding rows, so reloads do not stack the address rows.
                    from_locations.removeAllViews();
                    for (final WaybillResponse.Data.Address location : item.address) {
                        View locationView = getLayoutInflater().inflate(R.layout.location_item, null);
                        final LocationViewHolder locationViewHolder = new LocationViewHolder(locationView);

                        locationViewHolder.tv_address.setText(location.addr);
                        locationViewHolder.tv_address.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });
                        locationViewHolder.tv_map.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });

                        locationViewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(location.location_contact_phone)) {
                                    dialPhone(TextUtils.isEmpty(location.contact_name) ? "" : location.contact_name, location.location_contact_phone);
                                } else {
                                    toast("电话为空");
                                }
                            }
                        });

                        from_locations.addView(locationView);
                    }
                    // The listener is set again on every paint and replaces the previous one. Only
                    // its current visibility decides which way it toggles.
                    rela_from_btn_show.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isShown is false when the section or any of its ancestors is hidden,
                            // so in that state a tap takes the expand branch and shows the
                            // section.
                            if (linear_from_more.isShown()) {
                                linear_from_more.setVisibility(View.GONE);
                                ViewHelper.showOpLayout(linear_from_more, true);
                                tv_from_show.setText("点击查看全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_down);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                tv_from_show.setCompoundDrawables(null, null, rightDrawable, null);
                            } else {
                                linear_from_more.setVisibility(View.VISIBLE);
                                ViewHelper.showOpLayout(linear_from_more, false);
                                tv_from_show.setText("点击收起全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_up);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                tv_from_show.setCompoundDrawables(null, null, rightDrawable, null);
                            }
                        }
                    });

                }

                // The times are set whatever the address count. A missing time leaves the label
                // with nothing after the colon.
                tv_from_cq_time.setText("车签发车时间：" + (TextUtils.isEmpty(item.cq_start_time) ? "" : item.cq_start_time));
                tv_from_manual_time.setText("手动发车时间：" + (TextUtils.isEmpty(item.manual_start_time) ? "" : item.manual_start_time));

                // The origin shows "-" when no expected start time was sent.
                tv_from_expect_time.setText(TextUtils.isEmpty(item.expected_start_time) ? "-" : item.expected_start_time);
            } else if (item.location_type.equals("3")) {// 终点地
                if (item.address.size() == 1) {
                    tv_to_address.setText(item.address.get(0).addr);
                    tv_to_address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });
                    to_map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });

                    // With no phone number, a tap on this icon does nothing.
                    iv_to_phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(item.address.get(0).location_contact_phone)) {
                                dialPhone(TextUtils.isEmpty(item.address.get(0).contact_name) ? "" : item.address.get(0).contact_name, item.address.get(0).location_contact_phone);
                            }
                        }
                    });
                    to_map.setVisibility(View.VISIBLE);
                    iv_to_phone.setVisibility(View.VISIBLE);
                    tv_to_phone_line.setVisibility(View.VISIBLE);
                    // The list container is hidden for a single destination address, as for the
                    // origin.
                    linear_to_container_view.setVisibility(View.GONE);
                } else if (item.address.size() > 1) {

                    tv_to_address.setText(item.location_name);
                    to_map.setVisibility(View.GONE);
                    iv_to_phone.setVisibility(View.GONE);
                    tv_to_phone_line.setVisibility(View.GONE);

                    linear_to_container_view.setVisibility(View.VISIBLE);
                    // Cleared before refilling, so a reload replaces the destination rows instead
                    // of adding to them.
                    to_locations.removeAllViews();
                    for (final WaybillResponse.Data.Address location : item.address) {
                        View locationView = getLayoutInflater().inflate(R.layout.location_item, null);
                        final LocationViewHolder locationViewHolder = new LocationViewHolder(locationView);

                        locationViewHolder.tv_address.setText(location.addr);
                        locationViewHolder.tv_address.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });

                        locationViewHolder.tv_map.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });

                        locationViewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(location.location_contact_phone)) {
                                    dialPhone(TextUtils.isEmpty(location.contact_name) ? "" : location.contact_name, location.location_contact_phone);
                                } else {
                                    toast("电话为空");
                                }
                            }
                        });

                        to_locations.addView(locationView);
                    }

                    // Toggles the destination's extra section. The label and arrow icon follow the
                    // new state.
                    rela_to_btn_show.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (linear_to_more.isShown()) {
                                linear_to_more.setVisibility(View.GONE);
                                ViewHelper.showOpLayout(linear_to_more, true);
                                tv_to_show.setText("点击查看全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_down);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                tv_to_show.setCompoundDrawables(null, null, rightDrawable, null);
                            } else {
                                linear_to_more.setVisibility(View.VISIBLE);
                                ViewHelper.showOpLayout(linear_to_more, false);
                                tv_to_show.setText("点击收起全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_up);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                tv_to_show.setCompoundDrawables(null, null, rightDrawable, null);
                            }
                        }
                    });


                }
                tv_to_cq_time.setText("车签到车时间：" + (TextUtils.isEmpty(item.cq_end_time) ? "" : item.cq_end_time));
                tv_to_manual_time.setText("手动到车时间：" + (TextUtils.isEmpty(item.manual_end_time) ? "" : item.manual_end_time));
                // The destination shows blank when no expected end time was sent.
                tv_to_expect_time.setText(TextUtils.isEmpty(item.expected_end_time) ? "" : item.expected_end_time);

            } else { //动态添加途经地

                // Every stop inflates a fresh row with its layout's default visibility. That is
                // why the single-address branch does not need to show the map and phone views
                // again, as the origin and destination branches do.
                stops_view = getLayoutInflater().inflate(R.layout.waybill_detail_item, null);
                stops_holder = new ViewHolder(stops_view);

                if (item.address.size() == 1) {
                    stops_holder.tv_stop_address.setText(item.address.get(0).addr);
                    // As with the destination, a tap on the phone icon does nothing when the stop
                    // has no number.
                    stops_holder.iv_stop_phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(item.address.get(0).location_contact_phone)) {
                                dialPhone(TextUtils.isEmpty(item.address.get(0).contact_name) ? "" : item.address.get(0).contact_name, item.address.get(0).location_contact_phone);
                            }
                        }
                    });
                    stops_holder.tv_stop_address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });

                    stops_holder.stop_map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                            i.putExtra("lon", item.address.get(0).lon);
                            i.putExtra("lat", item.address.get(0).lat);
                            i.putExtra("address", item.address.get(0).addr);
                            startActivity(i);
                        }
                    });
                    // The address list is hidden for a single stop address.
                    stops_holder.linear_stop_container_view.setVisibility(View.GONE);

                } else if (item.address.size() > 1) {
                    // A stop with several addresses gets the same treatment as the origin, inside
                    // its own row.
                    stops_holder.tv_stop_address.setText(item.location_name);
                    stops_holder.stop_map.setVisibility(View.GONE);
                    stops_holder.iv_stop_phone.setVisibility(View.GONE);
                    stops_holder.tv_stop_phone_line.setVisibility(View.GONE);

                    stops_holder.linear_stop_container_view.setVisibility(View.VISIBLE);
                    stops_holder.stop_locations.removeAllViews();
                    for (final WaybillResponse.Data.Address location : item.address) {
                        View locationView = getLayoutInflater().inflate(R.layout.location_item, null);
                        final LocationViewHolder locationViewHolder = new LocationViewHolder(locationView);

                        locationViewHolder.tv_address.setText(location.addr);
                        locationViewHolder.tv_address.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });

                        locationViewHolder.tv_map.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(WaybillDetailV04.this, MapActivity.class);
                                i.putExtra("lon", location.lon);
                                i.putExtra("lat", location.lat);
                                i.putExtra("address", location.addr);
                                startActivity(i);
                            }
                        });

                        locationViewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(location.location_contact_phone)) {
                                    dialPhone(TextUtils.isEmpty(location.contact_name) ? "" : location.contact_name, location.location_contact_phone);
                                } else {
                                    toast("电话为空");
                                }
                            }
                        });

                        stops_holder.stop_locations.addView(locationView);
                    }

                    // each stop toggles its own views, not the last inflated stop's
                    final ViewHolder holder = stops_holder;
                    stops_holder.rela_stop_btn_show.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.linear_stop_more.isShown()) {
                                holder.linear_stop_more.setVisibility(View.GONE);
                                ViewHelper.showOpLayout(holder.linear_stop_more, true);
                                holder.tv_stop_show.setText("点击查看全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_down);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                holder.tv_stop_show.setCompoundDrawables(null, null, rightDrawable, null);
                            } else {
                                holder.linear_stop_more.setVisibility(View.VISIBLE);
                                ViewHelper.showOpLayout(holder.linear_stop_more, false);
                                holder.tv_stop_show.setText("点击收起全部信息");
                                Drawable rightDrawable = getResources().getDrawable(R.drawable.btn_triangle_up);
                                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                                holder.tv_stop_show.setCompoundDrawables(null, null, rightDrawable, null);
                            }
                        }
                    });

                }
                // The expected times are set directly, while the four labelled times below use ""
                // in place of a missing value.
                stops_holder.tv_stop_expect_time.setText(item.expected_end_time);
                stops_holder.tv_start_expect_time.setText(item.expected_start_time);
                stops_holder.cq_stop_time.setText("车签到车时间：" + (TextUtils.isEmpty(item.cq_end_time) ? "" : item.cq_end_time));
                stops_holder.cq_start_time.setText("车签发车时间：" + (TextUtils.isEmpty(item.cq_start_time) ? "" : item.cq_start_time));
                stops_holder.manual_start_time.setText("手动发车时间：" + (TextUtils.isEmpty(item.manual_start_time) ? "" : item.manual_start_time));
                stops_holder.manual_stop_time.setText("手动到车时间：" + (TextUtils.isEmpty(item.manual_end_time) ? "" : item.manual_end_time));
                // Adds the stop after all of its views are filled. Rows appear in the order the
                // locations came.
                linear_container.addView(stops_view);
            }

        }

    }

    /**
     * Maps a numeric status string to a status image and a report-button background. For example,
     * "250" takes the first branch and "501" sets btn_abnormal_no. Any value not matched, such as
     * "400", "502" or "600", leaves both images as they were. An empty or non-numeric status makes
     * parseInt throw a NumberFormatException.
     */
    private void changeStatus(String status) {
        if (Integer.parseInt(status) < 300) {
            iv_status.setImageResource(R.drawable.lable_bg_status7);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_yes);
        } else if (status.equals("300")) {
            iv_status.setImageResource(R.drawable.lable_bg_status0);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_yes);
        } else if (status.equals("500")) {
            iv_status.setImageResource(R.drawable.lable_bg_status4);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_yes);
        } else if (status.equals("501")) {
            iv_status.setImageResource(R.drawable.lable_bg_status6);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_no);
        } else if (status.equals("503")) {
            iv_status.setImageResource(R.drawable.lable_bg_status10);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_no);
        } else if (status.equals("504")) {
            iv_status.setImageResource(R.drawable.lable_bg_status9);
            btn_title_right.setBackgroundResource(R.drawable.btn_abnormal_no);
        }
    }

    /**
     * Shows the tip overlay. For FIRST_EXCEPTION it also sets the exception tip image and stores
     * the key's string form under that same key.
     */
    private void showFirstTip(UniqueKey key) {
        tip_layout.setVisibility(View.VISIBLE);
        if (key == UniqueKey.FIRST_EXCEPTION) {
            tip_layout.setBackgroundResource(R.drawable.tip_exception);
            mgr.putString(UniqueKey.FIRST_EXCEPTION, UniqueKey.FIRST_EXCEPTION + "");
        }
    }

    /**
     * Runs each time the screen becomes visible. When GPS is off, it asks the user to turn it on
     * and opens the location settings if the user accepts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!checkGPSSetting()) {
            DialogUtil.inform(this, "请打开GPS提升定位准确度，方便您送货签到，现在开启？", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    // 系统定位设置界面
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starts the settings screen as a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no activity handles the location settings action, the general settings
                    // screen is tried next, and a failure there is ignored.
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
        }

    }

    /**
     * Returns true only when the GPS provider itself is enabled. Network-based location alone does
     * not count.
     */
    private boolean checkGPSSetting() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Asks before calling. The dialog has an empty title and shows the tip, a blank line and the
     * number. "直接拨打" (call directly) hands the number to phoneTo, and "取消" (cancel) only closes
     * the dialog.
     */
    private void dialPhone(String tip, final String phone_num) {

        DialogUtil.inform(this, "", tip + "\n\n" + phone_num, "直接拨打", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                phoneTo(phone_num);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    /**
     * Asks the server to set up a call to phoneNum and reports the outcome in a dialog. A failure
     * dialog offers a retry, which calls this method again.
     */
    private void dialFreePhone(final String phoneNum) {
        RequestParams params = new RequestParams();
        try {
            params.put("token", mgr.getVal(UniqueKey.TOKEN));
            // The number is sent under "called_telephone" together with the session token.
            params.put("called_telephone", phoneNum);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiCaller.call(this, "v1/transports/telephone", params, true, true, true,
                new ApiCaller.AHandler(this, true, null, null) {
                    @Override
                    protected void onOk(String data) {
                        super.onOk(data);
                        try {
                            SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                            // On 1000, a notice tells the user to expect an incoming call. Its
                            // button only closes it.
                            if (response.code.equals("1000")) {
                                DialogUtil.inform(WaybillDetailV04.this, "温馨提示", "我们将以电话形式打给你，请注意接听来电", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            } else {
                                // Any other code shows a dialog that cannot be cancelled by
                                // tapping outside it. "重试" (retry) sends a fresh request with the
                                // same number.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setCancelable(false);
                                builder.setTitle("发起失败");
                                builder.setMessage("请重试或直接拨打对方的电话");
                                builder.setIcon(null);
                                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialFreePhone(phoneNum);
                                    }
                                });
                                builder.setNegativeButton("取消", null);
                                // An exception while showing the dialog is printed instead of
                                // thrown.
                                try {
                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Opens the scan-sign screen for this waybill and marks "waybill_detail" as the caller.
     */
    private void switchToScan(String trans_number) {
        Intent i = new Intent(this, ScanSignActivity.class);
        i.putExtra("trans_number", trans_number);
        i.putExtra("from", "waybill_detail");
        startActivity(i);
    }

    /**
     * xUtils sends clicks on the views with the listed resource ids to this method, and the switch
     * matches them by their R.id constants. A case below only runs if its view's id is also in
     * this list.
     */
    @Event({2131624235, 2131624168, 2131624180, 2131624189, 2131624194, 2131624126, 2131624220, 2131624205, 2131624206,
            2131624188, 2131624408, 2131624409, 2131624179, 2131624188, 2131624233, 2131624234, 2131624204, 2131624203,
            2131623994})
    private void onClick(View v) {
        switch (v.getId()) {
            // Back closes this screen.
            case R.id.back:
                mSpeek = false;
                finish();
                break;
            // Hides the tip overlay that showFirstTip showed.
            case R.id.tv_ok:
                tip_layout.setVisibility(View.GONE);
                break;
            case R.id.btn_title_right:
                // The report button does nothing once the status is 501 or higher (504 included),
                // nor while no status is loaded; it opens the exception screen only below 501.
                if (TextUtils.isEmpty(mStatus) || mStatus.equals("504") || Integer.parseInt(mStatus) >= 501) {

                } else {
                    MobclickAgent.onEvent(mContext, "click_abnormal_report");
                    i = new Intent(this, ExceptionActivity.class);
                    i.putExtra(TRANS_NO, trans_no);
                    startActivity(i);
                }
                break;
            // Opens the event list for this waybill under the TRANS_NO key.
            case R.id.rela_waybill_event:
                i = new Intent(this, WaybillEventActivity.class);
                i.putExtra(TRANS_NO, trans_no);
                startActivity(i);
                break;
            // A tap is ignored until a load has supplied a non-empty vehicle sign.
            case R.id.tv_vehicle_sign:
                if (!TextUtils.isEmpty(cq_number))
                    showFullScreenBar(cq_number);
                break;
            // The remark screen receives the number under the lowercase key "trans_no", not
            // TRANS_NO.
            case R.id.rela_remark:
                Intent i = new Intent(mContext, WaybillRemarkActivity.class);
                i.putExtra("trans_no", trans_no);
                startActivity(i);
                break;
            // Opens the scan-sign screen through switchToScan.
            case R.id.tv_scan:
                switchToScan(trans_no);
                break;
            case R.id.iv_state_phone:
                try {
                    // The appeal number is split on "-": the first two parts are joined and the
                    // third follows a comma, which dialers treat as a pause. For example
                    // "400-123-45" dials as "400123,45". With fewer than three parts the number is
                    // dialled as it is; with no number loaded yet nothing happens.
                    String[] parts = delay_appeal_phone.split("-");
                    dialPhone("延误申诉电话", parts.length < 3 ? delay_appeal_phone : parts[0] + parts[1] + "," + parts[2]);
                } catch (Exception e) {
                }
                break;

        }
    }

    /**
     * Shows the vehicle sign as a one-dimensional barcode in a full-screen dialog. The screen
     * turns to landscape with the window at full brightness, and a tap on the dialog's layout
     * turns it back to portrait and closes it.
     */
    private void showFullScreenBar(String cq_number) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mDialog = new Dialog(this, R.style.Dialog_FS);
        mView = getLayoutInflater().inflate(R.layout.fullscreen_dialog, null);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // The brightness override is set on the dialog's window, so it lasts only while the dialog
        // is showing.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        mDialog.getWindow().setAttributes(params);
        iv_bar = (ImageView) mView.findViewById(R.id.iv_bar);
        tv_bar = (TextView) mView.findViewById(R.id.tv_bar);
        rl = (RelativeLayout) mView.findViewById(R.id.rl_dialog);
        try {
            // If encoding fails, the exception is printed and the dialog still opens with the
            // spaced text but no barcode image.
            iv_bar.setImageBitmap(QRCodeUtils.createOneDCode(cq_number));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // The text under the barcode gets a space after every character, to make it easier to
        // read.
        tv_bar.setText(getInsertBlankString(cq_number));
        // Orientation goes back to portrait before the dialog is dismissed.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(mView);
        mDialog.show();
    }

    /**
     * Appends a space after every character. For example, "AB12" becomes "A B 1 2 ", with a
     * trailing space, and "" stays "".
     */
    public String getInsertBlankString(String number) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            sb.append(number.charAt(i)).append(" ");
        }
        return sb.toString();
    }

    /**
     * Created and registered in initPages, unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;
    public static final String TAG = WaybillDetailV04.class.getSimpleName();
    /**
     * Action that the filter in initPages listens for. A broadcast with this action and an
     * "action" extra of "refresh" reloads the screen.
     */
    public static final String BROADCAST_ACTION = "data.broadcast.action.notify";
    /**
     * Intent extra key for the waybill number, read in initPages and passed to the event and
     * exception screens.
     */
    public static final String TRANS_NO = "TRANS_NO";

    /**
     * Inner class, so it can call loadData on this screen directly.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "refresh" value reloads; any other value is ignored.
            if (intent.getStringExtra("action").equals("refresh")) {
                loadData();
            }
        }
    }
}
