/*
 * Screen where a driver reports road exceptions and ends the one in progress. onResume refreshes
 * location and waybill status, then treats a non-empty stored UUID as an active exception: it
 * shows a red label from REPORT_TYPE and a chronometer counting up from START_TIME, or else shows
 * the idle state through showNoException. Grid taps open a report form or a call dialog, but only
 * while a transport number is stored and no UUID is. Ending an exception sends the matching
 * ExceptionBean draft through closeException; on success it deletes the draft, clears the UUID,
 * stops GPSSpeedService and posts a notification.
 */
package com.talnelin.camel.ui.v05;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.crash.PgyCrashManager;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.EventType;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.bean.WaybillStatusResponse;
import com.talnelin.camel.customview.BadgeView;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v04.DraftBoxActivity;
import com.talnelin.camel.ui.v04.ExceptionModelOneActivity;
import com.talnelin.camel.ui.v04.ExceptionModelTwoActivity;
import com.talnelin.camel.util.DateUtils;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.MapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.simple.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.exception_activity)
public class ExceptionActivity extends BaseActivity {
    public static final String TRANS_NO = "TRANS_NO";
    public static final String TAG = ExceptionActivity.class.getSimpleName();

    @ViewInject(R.id.btn_title_right)
    private TextView btn_title_right;
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.gridview)
    private GridView gridview;
    /**
     * Built in initGridView over the seven item maps; the click listener reads each map's
     * "itemText" value back to decide what a tap does.
     */
    SimpleAdapter adapter;
    @ViewInject(R.id.chronometer)
    private Chronometer chronometer;
    @ViewInject(R.id.exception_stop)
    private ImageView exception_stop;
    private BadgeView badgeView;
    /**
     * Decimal count of drafts that have an end time, or "" when there are none; initBadgeView
     * rewrites it on every resume.
     */
    private String msg_count = "";
    @ViewInject(R.id.tv_tip)
    private TextView tv_tip;
    @ViewInject(R.id.red_point)
    private ImageView red_point;
    /**
     * Epoch milliseconds at which the active exception started, parsed from START_TIME. If the
     * stored text is empty or not a number, it keeps its earlier value, which is 0 on first use.
     */
    long start_time = 0;
    /**
     * Shared by closeException to format both start_time and end_time as "yyyy-MM-dd HH:mm:ss"
     * text for the report request.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void initPages() {
        title.setText("异常上报");
        btn_title_right.setVisibility(View.VISIBLE);
        btn_title_right.setBackgroundResource(R.drawable.btn_caogaoxiang);
        initGridView();
    }

    @Override
    protected void onResume() {
        // Location refresh is skipped when the application object is not set.
        if (app != null) {
            app.queryRealtimeLoc();
        }
        // The status request is asynchronous, so the TRANS_NUMBER it stores may not be updated yet
        // when the code below runs or when the user first taps a grid item.
        getWaybillStatus();
        super.onResume();

        // Report codes map to labels: 2000 traffic jam, 2800 slow traffic, 2900 detour, 2100
        // abnormal weather. Any other code leaves the label text as it was.
        String report_type = mgr.getVal(UniqueKey.REPORT_TYPE);
        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {
            if (!TextUtils.isEmpty(report_type)) {
                if (report_type.equals("2000")) {
                    tv_tip.setText("堵车中");
                } else if (report_type.equals("2800")) {
                    tv_tip.setText("缓行中");
                } else if (report_type.equals("2900")) {
                    tv_tip.setText("绕行中");
                } else if (report_type.equals("2100")) {
                    tv_tip.setText("异常天气中");
                }
            }
            // The label turns red whenever a UUID exists, even when the report type is empty or
            // unknown.
            tv_tip.setTextColor(getResources().getColor(R.color.text_red));

            if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.START_TIME))) {
                try {
                    start_time = Long.parseLong(mgr.getVal(UniqueKey.START_TIME));
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(this, e);
                }
            }
            // Example: start 10:00:00 and now 10:05:30 gives baseTime 330000 ms. Subtracting that
            // from elapsedRealtime moves the chronometer base back 5.5 minutes, so it starts at
            // 05:30, because Chronometer measures against the elapsedRealtime clock and not the
            // wall clock.
            long baseTime = System.currentTimeMillis()
                    - start_time;

            chronometer.setBase(SystemClock.elapsedRealtime() - baseTime);
            chronometer.start();
            chronometer.setTextColor(getResources().getColor(R.color.text_red));// 计时字体颜色
            // 设置时间改变时响应
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer c) {
                    // Each tick checks the UUID again, so if it is cleared while this screen is
                    // showing, the display switches to the idle state on the next tick.
                    if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {
                        // Pads the chronometer text to HH:MM:SS. "05:30" (5 characters) becomes
                        // "00:05:30", and "1:05:30" (7 characters) becomes "01:05:30". At 8
                        // characters the format is reset to plain "%s".
                        int cTextSize = c.getText().length();
                        if (cTextSize == 5) {
                            chronometer.setText("00:" + c.getText().toString());
                        } else if (cTextSize == 7) {
                            chronometer.setText("0" + c.getText().toString());
                        } else if (cTextSize == 8) {
                            c.setFormat("%s");
                        }
                    } else {
                        // 当前异常已不存在
                        showNoException();
                    }
                }
            });

            // The stop button is shown only while an exception is active; showNoException hides it
            // again.
            exception_stop.setVisibility(View.VISIBLE);
        } else {
            showNoException();
        }
        // The badge is recounted from the database on every resume, so drafts changed on other
        // screens are reflected here.
        initBadgeView();
    }

    /**
     * 更新单运单状态
     */
    public void getWaybillStatus() {
        // Only the token is sent; the server works out the driver's current transport from it.
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        ApiCaller.call(mContext, "v2/transports/status/id", params, false, true, false, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    WaybillStatusResponse response = JSON.parseObject(data, WaybillStatusResponse.class);
                    // Code 1000 updates TRANS_NUMBER, and the grid listener uses that value to
                    // allow reporting. 1101 (account expired) and 1103 (offline notice) offer a
                    // button that calls exit. Any other code shows the server's errmsg.
                    if (response.code.equals("1000")) {
                        if (TextUtils.isEmpty(response.data.count)) {
                            mgr.putString(UniqueKey.TRANS_NUMBER, "");
                        } else {
                            // A count of "1" stores the returned trans_number. A count of "0", or
                            // an empty count, stores "". Any other count leaves the stored number
                            // unchanged.
                            if (response.data.count.equals("1")) {
                                mgr.putString(UniqueKey.TRANS_NUMBER, response.data.trans_number);
                            } else if (response.data.count.equals("0")) {
                                mgr.putString(UniqueKey.TRANS_NUMBER, "");
                            }
                        }
                    } else if (response.code.equals("1101")) {
                        DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else {
                        DialogUtil.inform(mContext, response.errmsg);
                    }
                } catch (Exception e) {
                    // Parse errors and missing response fields end up here and are reported to the
                    // crash manager instead of closing the screen.
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(ExceptionActivity.this, e);
                }
            }
        });
    }

    /**
     * Idle state: a blue "no current exception" label and a safety reminder in place of the timer.
     * Stopping the chronometer also stops the tick listener from firing.
     */
    private void showNoException() {
        tv_tip.setText("当前无异常");
        tv_tip.setTextColor(getResources().getColor(R.color.text_blue));
        chronometer.setText("注意行车安全~");
        chronometer.setTextColor(getResources().getColor(R.color.text_blue));
        chronometer.stop();
        exception_stop.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The chronometer is stopped so it does not keep ticking after the screen is gone.
        chronometer.stop();
    }

    /**
     * Counts ExceptionBean rows whose end_time is greater than 0 and shows the red point when that
     * count is positive.
     */
    private void initBadgeView() {
        // 获取异常表中已有结束时间的记录条数
        Connector.getDatabase();
        // LitePal binds "0" as the placeholder argument of this where clause.
        List<ExceptionBean> lists = DataSupport.where("end_time > ?", "0").find(ExceptionBean.class);
        if (lists != null && lists.size() > 0) {
            msg_count = "" + lists.size();
        } else {
            msg_count = "";
        }
        // parseInt only runs on the non-empty text produced from lists.size(), so it always gets a
        // plain positive number.
        if (!TextUtils.isEmpty(msg_count) && Integer.parseInt(msg_count)
                > 0) {
            red_point.setVisibility(View.VISIBLE);
        } else {
            red_point.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定点击监听
     */
    private class GridViewOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (TextUtils.isEmpty(mgr.getVal(UniqueKey.TRANS_NUMBER))) {
                toastCenter("您当前没有进行中运单，无法进行异常上报");
            } else {
                if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {
                    toastCenter("上一异常未结束，请稍后再试");
                } else {
                    // Each item is a map from MapUtil.createMap, and its "itemText" entry is cast
                    // to String.
                    Object obj = gridview.getAdapter().getItem(position);
                    String itemText = (String) ((Map) obj).get("itemText");
                    if ("堵车".equals(itemText)) {
                        // Jam, slow traffic and detour share ExceptionModelOneActivity and differ
                        // only by the "type" extra. Weather uses ExceptionModelTwoActivity. Each
                        // screen receives the current transport number as "trans_no".
                        Intent i = new Intent(ExceptionActivity.this, ExceptionModelOneActivity.class);
                        i.putExtra("type", "TYPE_TRAFFIC_JAM");
                        i.putExtra("trans_no", mgr.getVal(UniqueKey.TRANS_NUMBER));
                        startActivity(i);
                    } else if ("异常天气".equals(itemText)) {
                        Intent i = new Intent(ExceptionActivity.this, ExceptionModelTwoActivity.class);
                        i.putExtra("type", "TYPE_WEATHER");
                        i.putExtra("trans_no", mgr.getVal(UniqueKey.TRANS_NUMBER));
                        startActivity(i);
                    } else if ("缓行".equals(itemText)) {
                        Intent i = new Intent(ExceptionActivity.this, ExceptionModelOneActivity.class);
                        i.putExtra("type", "TYPE_SLOW");
                        i.putExtra("trans_no", mgr.getVal(UniqueKey.TRANS_NUMBER));
                        startActivity(i);
                    } else if ("绕行".equals(itemText)) {
                        Intent i = new Intent(ExceptionActivity.this, ExceptionModelOneActivity.class);
                        i.putExtra("type", "TYPE_ROUND");
                        i.putExtra("trans_no", mgr.getVal(UniqueKey.TRANS_NUMBER));
                        startActivity(i);
                    } else if ("车辆故障".equals(itemText)) {
                        // Breakdown, accident and vehicle inspection are not reported from this
                        // screen; they only offer a call dialog.
                        showDialog("当前车辆发生故障，请及时与总调联系", "拨打电话");
                    } else if ("交通事故".equals(itemText)) {
                        showDialog("当前车辆发生交通事故，请及时与总调联系", "拨打电话");
                    } else if ("查车".equals(itemText)) {
                        showDialog("当前车辆遇到查车，请及时与总调联系", "拨打电话");
                    }
                }
            }
        }
    }

    private void initGridView() {
        // The list is filled before the adapter is built. The keys "itemImage" and "itemText" map
        // in order onto the image and text view ids of each grid cell.
        ArrayList<Map<String, Object>> lst = new ArrayList<>();
        setGridViewDataSrc(lst);
        adapter = new SimpleAdapter(this, lst,
                R.layout.layout_gridview_item,
                new String[]{"itemImage", "itemText"},
                new int[]{R.id.imageView_ItemImage,
                        R.id.textView_ItemText});// 向适配器中添加相应的键值对
        // 将adapter绑定到gridview上，并添加点击监听
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new GridViewOnClickListener());
    }

    /**
     * 配置GridView中的元素的内容
     */
    private void setGridViewDataSrc(ArrayList<Map<String, Object>> lst) {
        // List order sets grid position, and each label is also the key the click listener
        // dispatches on.
        lst.add(MapUtil.createMap("堵车", R.drawable.btn_abnormal_jam));
        lst.add(MapUtil.createMap("异常天气", R.drawable.btn_abnormal_weather));
        lst.add(MapUtil.createMap("缓行", R.drawable.btn_abnormal_huanxing));
        lst.add(MapUtil.createMap("绕行", R.drawable.btn_abnorma_raoxing));
        lst.add(MapUtil.createMap("车辆故障", R.drawable.btn_abnormal_breakdown));
        lst.add(MapUtil.createMap("交通事故", R.drawable.btn_abnormal_accident));
        lst.add(MapUtil.createMap("查车", R.drawable.btn_abnormal_chache));
    }

    /**
     * 显示拨打电话和取消的对话框
     */
    public void showDialog(String msg, final String btn_text) {
        // The dialog cannot be dismissed by back or by tapping outside it; the negative button
        // closes it with no other action.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(msg);
        // 不显示图标
        builder.setIcon(null);
        // 设置正向按钮信息
        builder.setPositiveButton(btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The call starts only when the button label is the call text; any other
                        // label just closes the dialog.
                        if (btn_text.equals("拨打电话")) {
                            phoneTo("02100000000");
                        }
                    }
                });
        // 设置反向按钮信息
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        try {
            // If showing the dialog throws, the error is reported to the crash manager rather than
            // crashing the screen.
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this, e);
        }
    }


    @Event({R.id.back, R.id.exception_stop, R.id.btn_title_right})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.exception_stop:    // 结束当前异常
                DialogUtil.inform(mContext, "确认结束当前异常？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The UUID is checked again on confirm because it may have been cleared
                        // between opening the dialog and tapping the button.
                        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)))
                            closeException(); // 结束当前异常
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
            case R.id.btn_title_right:
                startActivity(new Intent(ExceptionActivity.this, DraftBoxActivity.class));
                break;
        }
    }

    // 关闭正在进行中的异常
    private void closeException() {
        // The end time is taken once at the start and shared by both request branches.
        String end_time = sdf.format(new Date());
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID))) {
            // A stored draft with this UUID sends switch_type "2" with its details and photos.
            // With no draft, switch_type "1" is sent with only the token, UUID, end location and
            // end time.
            ExceptionBean bean = dbHasUUid(mgr.getVal(UniqueKey.UUID));
            if (bean != null) {
                try {
                    params.put("token", mgr.getVal(UniqueKey.TOKEN));
                    params.put("trans_number", bean.getTrans_number());
                    params.put("content", bean.getContent());
                    params.put("s_lon", TextUtils.isEmpty(bean.getS_lon()) ? "" : bean.getS_lon());
                    params.put("s_lat", TextUtils.isEmpty(bean.getS_lat()) ? "" : bean.getS_lat());
                    params.put("s_address", "");
                    params.put("switch_type", "2");
                    // Concatenating the long start time always gives digits, so this always
                    // formats getStart_time as epoch milliseconds through sdf.
                    params.put("start_time", TextUtils.isEmpty("" + bean.getStart_time()) ? "" : sdf.format(new Date(bean.getStart_time())));
                    params.put("uuid", TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)) ? "" : mgr.getVal(UniqueKey.UUID));
                    params.put("e_lon", TextUtils.isEmpty(app.getLoc_lon()) ? "" : app.getLoc_lon());
                    params.put("e_lat", TextUtils.isEmpty(app.getLoc_lat()) ? "" : app.getLoc_lat());
                    params.put("e_address", "");
                    params.put("end_time", end_time);
                    params.put("report_type", bean.getReport_type());
                    // Photo paths are stored joined by ";". For example, "a.jpg;b.jpg" becomes
                    // parts "file0" and "file1". If a file cannot be added, the exception skips
                    // the remaining fields, but the request is still sent.
                    String[] temp_urls = bean.getUrls().split(";");
                    for (int i = 0; i < temp_urls.length; i++) {
                        params.put("file" + i, new File(temp_urls[i]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(this, e);
                }
            } else {
                try {
                    params.put("token", mgr.getVal(UniqueKey.TOKEN));
                    params.put("trans_number", "");
                    params.put("content", "");
                    params.put("s_lon", "");
                    params.put("s_lat", "");
                    params.put("s_address", "");
                    params.put("switch_type", "1");
                    params.put("start_time", "");
                    params.put("uuid", TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)) ? "" : mgr.getVal(UniqueKey.UUID));
                    params.put("e_lon", TextUtils.isEmpty(app.getLoc_lon()) ? "" : app.getLoc_lon());
                    params.put("e_lat", TextUtils.isEmpty(app.getLoc_lat()) ? "" : app.getLoc_lat());
                    params.put("e_address", "");
                    params.put("end_time", end_time);
                    params.put("report_type", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(this, e);
                }
            }
        }


        // The request is sent whichever branch ran, with whatever params were added before any
        // exception.
        ApiCaller.call(mContext, "v2/reports/id", params, true, true, false, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                    // clearData must read the UUID before stopException blanks it; reversing these
                    // two calls would delete by an empty UUID.
                    if (response.code.equals("1000")) {
                        clearData(TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)) ? "" :
                                mgr.getVal(UniqueKey.UUID));
                        stopException();
                        showNoException();
                    } else if (response.code.equals("1101")) {
                        DialogUtil.inform(ExceptionActivity.this, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else if (response.code.equals("1103")) {
                        DialogUtil.inform(ExceptionActivity.this, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else {
                        // For other codes, the UI goes idle and a cancel event is posted, but the
                        // stored UUID and the draft row are kept.
                        EventBus.getDefault().post(new EventType("ACTION_CANCEL_EXCEPTION"));
                        showNoException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PgyCrashManager.reportCaughtException(ExceptionActivity.this, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                // On a network failure the screen also goes idle, and the badge is recounted one
                // second later on the current thread's looper.
                EventBus.getDefault().post(new EventType("ACTION_CANCEL_EXCEPTION"));
                showNoException();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initBadgeView();
                    }
                }, 1000);
            }
        });
    }

    /**
     * 通过uuid查找异常草稿箱中是否存在
     */
    private ExceptionBean dbHasUUid(String uuid) {
        ExceptionBean ret = null;
        try {
            Connector.getDatabase();
            List<ExceptionBean> lists = DataSupport.findAll(ExceptionBean.class);
            for (ExceptionBean bean : lists) {
                if (bean.getUuid().equals(uuid)) {
                    ret = bean;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this, e);
        }
        return ret;
    }

    /**
     * 清空指定uuid的缓存数据
     */
    private void clearData(String uuid) {
        try {
            Connector.getDatabase();
            DataSupport.deleteAll(ExceptionBean.class, "uuid = ?", uuid);
        } catch (Exception e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(this, e);
        }
    }

    /**
     * 结束异常
     */
    private void stopException() {
        // Clearing the UUID is what ends the active state for onResume and the tick listener. The
        // service's static speed list and average are reset before the service is stopped.
        mgr.putString(UniqueKey.UUID, "");
        GPSSpeedService.speeds.clear();
        GPSSpeedService.ave_speed = 0;
        Intent intent = new Intent(ExceptionActivity.this, GPSSpeedService.class);
        stopService(intent);
        // The message record is saved only when EXCEP_TRANS_NO is set, but the notification below
        // is always posted.
        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.EXCEP_TRANS_NO)))
            saveToMsgLitepal("异常结束", "异常已结束，道路已恢复畅通，注意行车安全。");
        startNotification("异常结束", "异常已结束，道路已恢复畅通，注意行车安全。", 3);
    }

    // 将即时消息保存到数据库
    private void saveToMsgLitepal(String title, String content) {
        try {
            Connector.getDatabase();
            MsgBean vo = new MsgBean();
            vo.setTitle(title);
            // The waybill number comes from TRANS_NUMBER, not from EXCEP_TRANS_NO.
            vo.setWaybillNo(mgr
                    .getVal(UniqueKey.TRANS_NUMBER));
            vo.setContent(content);
            try {
                vo.setTime(DateUtils.dateTolong());
            } catch (Exception e) {
                e.printStackTrace();
                PgyCrashManager.reportCaughtException(this, e);
            }
            vo.setIsRead("0");
            vo.setType("1");
            vo.save();// 将消息记录插入消息表
        } catch (Exception e) {

        }
    }
}
