/*
 * Shows a driver's waybills on two pages, in progress and completed, in a ViewPager kept in step
 * with a RadioGroup title bar, and keeps background work going on each resume. On resume it
 * restarts the GPS timer and GPS collection services when they are not running, uploads stored log
 * rows to the log server, and sets the JPush alias through mHandler, which retries after timeouts.
 * A broadcast with ACTION_REFRESH_BIND runs checkIsBind, which asks the server for the bound
 * vehicle, updates the binding banner and sets isBind, which later decides whether tapping the
 * banner opens the vehicle details. The receiver is registered in initPages and unregistered in
 * onDestroy, so the two must stay paired. A title-bar button toggles keep-screen-on and a fixed
 * system brightness, saving the previous brightness settings to restore them on the next tap.
 */
package com.talnelin.camel.ui.v05;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.CaptureResponse;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v03.CaptureV2Activity;
import com.talnelin.camel.ui.v03.ViewBindVehicleActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 运单管理
 */
@ContentView(R.layout.activity_waybill_manage)
public class WaybillManageActivity extends BaseActivity {
    @ViewInject(R.id.back)
    private ImageView back;//返回

    /**
     * The order of the children must match the page order, because both listeners in initPages
     * turn a child position into a page index and back.
     */
    @ViewInject(R.id.tabs)
    private RadioGroup tabs;
    @ViewInject(R.id.tab0)
    private RadioButton tab0;
    @ViewInject(R.id.tab1)
    private RadioButton tab1;

    @ViewInject(R.id.pager)
    private ViewPager pager;

    @ViewInject(R.id.rela_bind)
    private RelativeLayout rela_bind;

    @ViewInject(R.id.iv_car)
    private ImageView iv_car;

    @ViewInject(R.id.tv_content)
    private TextView tv_content;

    @ViewInject(R.id.tv_bindVehicle)
    private TextView tv_bindVehicle;

    @ViewInject(R.id.btnRight)
    private ImageView btnRight;

    private MyPagerAdapter adapter;
    /**
     * The adapter keeps a reference to this same list rather than a copy, so items added here are
     * the pages it serves.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Also held by the adapter; updateTabText writes into this list.
     */
    public List<String> titleList = new ArrayList<>();

    private int currIndex = 0;//当前页卡编号
    /**
     * Set only from the server answer in checkIsBind; until the first refresh broadcast it stays
     * false, so tapping the banner opens nothing.
     */
    private boolean isBind = false;//是否绑定车辆
    /**
     * Created and registered in registerWaybillReceiver, and unregistered in onDestroy.
     */
    WaybillReceiver waybillReceiver = null;

    /**
     * Filled only when the brightness button is switched on, and written back to the system when
     * it is switched off.
     */
    private int screenMode; //手机当前是否为自动调节
    private int screenBright; //手机屏幕亮度

    private boolean lightOpen = false;// 屏幕亮度开关标识

    public static final String TAG = WaybillManageActivity.class.getSimpleName();
    /**
     * The receiver reacts only to broadcasts carrying this action, so senders must use this exact
     * string.
     */
    public static final String ACTION_REFRESH_BIND = "ACTION_REFRESH_BIND";//刷新绑定车辆的广播

    /**
     * Message codes for mHandler; only MSG_SET_ALIAS leads to a JPush call, while MSG_SET_TAGS is
     * only logged.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    /**
     * Builds the two pages and binds pager and tabs both ways: a swipe checks the matching radio
     * button, and a checked button moves the pager. Index 0 is the in-progress page and index 1
     * the completed page.
     */
    @Override
    protected void initPages() {
        MobclickAgent.onEvent(mContext, "enter_waybill");
        btnRight.setVisibility(View.GONE);
        fragmentList.add(new FragUnderWay05());
        titleList.add("进行中");
        fragmentList.add(new FragCompleted05());
        titleList.add("已完成");

        adapter = new MyPagerAdapter(getSupportFragmentManager(), fragmentList, titleList);

        pager.setAdapter(adapter);
        // With a limit of 2 and only two pages, both fragments stay alive while the user switches
        // between them.
        pager.setOffscreenPageLimit(2);
        // The "tab" extra picks the starting page and defaults to 0; the same value later picks
        // the radio child to check.
        int tab = getIntent().getIntExtra("tab", 0);
        pager.setCurrentItem(tab);
        // Converts 1.1 dp to pixels and truncates; for example, at a density of 2.0 that is 2.2,
        // stored as 2 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.1f, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Checking the child at the selected position fires onCheckedChanged, which sets
                // the pager to the page it already shows.
                tabs.check(tabs.getChildAt(pos).getId());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The page index comes from the button's position in the group, not from its id;
                // for example, tab1 as the second child gives index 1.
                int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                // The switch only logs the analytics event and swaps the two background drawables;
                // moving the pager is shared by both cases below it.
                switch (checkedId) {
                    case R.id.tab0:
                        MobclickAgent.onEvent(mContext, "click_underway_waybill");// 点击进行中的运单
                        tab0.setBackgroundResource(R.drawable.bg_title_rb_left);
                        tab1.setBackgroundResource(R.drawable.bg_title_rb_right_unclick);
                        break;
                    case R.id.tab1:
                        MobclickAgent.onEvent(mContext, "click_completed_waybill");// 点击已完成的运单
                        tab1.setBackgroundResource(R.drawable.bg_title_rb_right);
                        tab0.setBackgroundResource(R.drawable.bg_title_rb_left_unclick);
                        break;
                }
                pager.setCurrentItem(index);
            }
        });
        // Checked once the listener is attached, so the tab backgrounds follow the "tab" extra.
        tabs.check(tabs.getChildAt(tab).getId());

        // Paired with unregisterReceiver in onDestroy.
        registerWaybillReceiver(); // 注册绑定信息广播
    }

    /**
     * 去掉Fragment的状态存储，Activity重建时不再恢复旧的Fragment。
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without the saved fragment state, a recreated activity builds fresh fragments in
        // initPages instead of getting restored copies next to them.
        if (outState != null) {
            // 在基类中存储Fragment的状态标签，用于Activity、Fragment的重建恢复。
            String FRAGMENTS_TAG = "Android:support:fragments";
            outState.remove(FRAGMENTS_TAG);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public String getName() {
        return "WaybillManageActivity";
    }

    /**
     * 注册绑定信息广播
     */
    private void registerWaybillReceiver() {
        waybillReceiver = new WaybillReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only affects the order of delivery for ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ACTION_REFRESH_BIND);
        mContext.registerReceiver(waybillReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so stopped services are restarted and pending log rows are
        // uploaded each time the screen comes back.
        checkServerIsRun();
        //恢复推送
        JPushInterface.resumePush(getApplicationContext());
        // Only posts a message; the JPush call happens in mHandler and its result arrives in
        // mAliasCallback.
        setAlias();// 设置jpush别名
    }

    /**
     * 判断服务是否挂掉，如果挂了，再启动
     */
    private void checkServerIsRun() {
        // The timer service check and the log upload wait 4000 ms, while the GPS collection check
        // below runs at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //判断更新定时上传gps服务是否挂掉
                if (!Utils.isServiceRunning(getApplicationContext(), TimerTaskService.class)) {
                    startService(new Intent(getApplicationContext(), TimerTaskService.class));
                }
                // 提交日志
                summitDailyLog();
            }
        }, 4000);//延时4秒
        //判断采集上传GPS服务是否挂掉
        if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.UUID)) && !Utils.isServiceRunning(getApplicationContext(), GPSSpeedService.class)) {
            // 根据report_type判断是否需要上传轨迹
            if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.REPORT_TYPE)) && !mgr.getVal(UniqueKey.REPORT_TYPE).equals("2900")) {
                startService(new Intent(getApplicationContext(), GPSSpeedService.class));
            }
        }
    }

    /**
     * 提交日志
     */
    private void summitDailyLog() {
        // Reads every stored LogBean row, turns each into a JSON object with nine fields, and
        // posts them as one JSON array. When the table is empty, no request is sent.
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(HttpConstant.TIME_OUT);//设置链接超时

            String url = new HttpConstant().getLogSvrAddr() + "v1/log";

            //请求参数json数组
            JSONArray ja = new JSONArray();

            //查询未上传的数据日志记录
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
                    // An empty or null coordinate is sent as an empty string.
                    jo.put("lon", TextUtils.isEmpty(bean.getLon()) ? "" : bean.getLon());
                    jo.put("lat", TextUtils.isEmpty(bean.getLat()) ? "" : bean.getLat());
                    jo.put("trans_number", bean.getTrans_number());
                    jo.put("app_ver", bean.getApp_ver());

                    ja.add(jo);
                }

                // The array is sent as a UTF-8 JSON body, not as form parameters.
                StringEntity se = new StringEntity(ja.toString(), "UTF-8");
                se.setContentType("application/json");
                client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(org.json.JSONObject jsonObject) {
                        try {
                            SimpleResponse lb = JSON.parseObject(jsonObject.toString(), SimpleResponse.class);
                            // The rows sent in this request are deleted only when the server
                            // answers code "1000"; rows stored meanwhile stay. Any other code, a
                            // parse error or a failed request keeps the rows for the next attempt,
                            // so they may be sent more than once.
                            if (lb.code.equals("1000")) {//上传成功情况下，删除已上传的数据日志记录
                                for (LogBean sent : mbList) {
                                    sent.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Passes the response on to the base handler after the rows have been
                        // handled.
                        super.onSuccess(jsonObject);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        super.onFailure(throwable, s);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // jpush之alias
    private void setAlias() {
        // The alias comes from stored settings; an empty or badly formatted alias shows a toast,
        // and this repeats on every resume until it is valid.
        String alias = mgr.getVal(UniqueKey.JPUSH_ALIAS);
        if (TextUtils.isEmpty(alias)) {
            toast("alias不能为空");
            return;
        }
        if (!Utils.isValidTagAndAlias(alias)) {
            toast("格式不对");
            return;
        }

        // 调用 Handler 来异步设置别名
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    // jpush之mAliasCallback
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        // Code 0 means success and 6002 means a timeout; any other code is left without a retry.
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    // 延迟 60 秒来调用 Handler 设置别名
                    if (Utils.isConnected(getApplicationContext())) {
                        // Posts the same alias again after 60000 ms, but only while connected;
                        // each further 6002 answer schedules another try, so the retry repeats
                        // until another code comes back.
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

    // jpush之mHandler
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case MSG_SET_ALIAS:
                        Log.d(TAG, "Set alias in handler.");
                        // 调用 JPush 接口来设置别名。
                        JPushInterface.setAliasAndTags(getApplicationContext(),
                                (String) msg.obj,
                                null,
                                mAliasCallback);
                        break;

                    case MSG_SET_TAGS:
                        Log.d(TAG, "Set tags in handler.");
                        break;

                    default:
                        Log.i(TAG, "Unhandled msg - " + msg.what);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Serves the activity's own fragment and title lists. FragmentPagerAdapter asks getItem only
     * for positions it has not yet added to the FragmentManager.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList;
        private List<String> titleList;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titleList = titleList;
        }

        /**
         * Changes the shared title list in place and notifies no one, so the new text shows only
         * when a title is next read through getPageTitle.
         */
        public void updateTabText(int idx, String text) {
            titleList.set(idx, text);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title for a position beyond the title list instead of throwing.
            return titleList.size() > position ? titleList.get(position) : "";
        }

        @Override
        public Fragment getItem(int position) {
            // With an empty or null list, getCount returns 0, so this null result is not normally
            // asked for.
            if (null == fragmentList || 0 == fragmentList.size()) {
                return null;
            }
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList == null ? 0 : fragmentList.size();
        }
    }

    /**
     * 判断是否已绑定车辆
     */
    private void checkIsBind() {
        // Sends the stored token to "v2/trucks/id" and turns the answer into the banner state and
        // isBind. In the shown code it runs only from WaybillReceiver.
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        ApiCaller.call(mContext, "v2/trucks/id", params, false, false, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    CaptureResponse response = JSON.parseObject(data, CaptureResponse.class);
                    // Code "1000" with a plate means bound, and "1000" with an empty plate means
                    // unbound. "1701" gets the same unbound banner. "1101" and "1103" show a
                    // dialog whose button exits. Any other code shows errmsg.
                    if (response.code.equals("1000")) {
                        // For example, a plate value of "A12345" stores it, sets isBind, and shows
                        // "已绑定：A12345" with the car icon and without the bind link.
                        if (!TextUtils.isEmpty(response.data.plate)) {
                            mgr.putString(UniqueKey.PLATE, response.data.plate);
                            isBind = true;
                            rela_bind.setVisibility(View.VISIBLE);
                            iv_car.setVisibility(View.VISIBLE);
                            tv_content.setText("已绑定：" + response.data.plate);
                            tv_bindVehicle.setVisibility(View.GONE);
                        } else {
                            // 车辆解绑定时返回车牌号为空，提示是否绑定车辆
                            mgr.putString(UniqueKey.PLATE, "");
                            isBind = false;
                            rela_bind.setVisibility(View.VISIBLE);
                            iv_car.setVisibility(View.GONE);
                            tv_content.setText("绑定车辆查看更多运单");
                            tv_bindVehicle.setVisibility(View.VISIBLE);
                        }
                    } else if (response.code.equals("1701")) {
                        // 提示是否绑定车辆
                        mgr.putString(UniqueKey.PLATE, "");
                        isBind = false;
                        rela_bind.setVisibility(View.VISIBLE);
                        iv_car.setVisibility(View.GONE);
                        tv_content.setText("绑定车辆查看更多运单");
                        tv_bindVehicle.setVisibility(View.VISIBLE);
                    } else if (response.code.equals("1101")) {//账号过期
                        DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else if (response.code.equals("1103")) {//下线通知
                        DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else {
                        // A parse error or missing field in any branch ends up in the catch below,
                        // which leaves the banner as it was.
                        DialogUtil.inform(mContext, response.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                rela_bind.setVisibility(View.GONE);
            }
        });
    }

    /**
     * xUtils binds this one method to the clicks of four views by id.
     */
    @Event({R.id.back, R.id.rela_bind, R.id.tv_bindVehicle, R.id.btnRight})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btnRight:
                // This toggle saves the system brightness settings and later restores them. The
                // values in screenMode and screenBright exist only after the "on" branch has run.
                // lightOpen starts false (the button starts off), so the first tap saves them before
                // any restore. Writing these settings needs system write permission; when it is
                // refused, the exception is caught and only keep-screen-on changes.
                if (lightOpen) {
                    btnRight.setKeepScreenOn(false);
                    btnRight.setImageResource(R.drawable.btn_no_brigtness);
                    lightOpen = false;
                    // 恢复到之前保存的屏幕亮度
                    try {
                        // Writes the mode back first, so an automatic mode saved earlier takes
                        // over again from the restored value.
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBright);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    btnRight.setKeepScreenOn(true);
                    btnRight.setImageResource(R.drawable.btn_brigtness);
                    lightOpen = true;
                    // 最大亮度BRIGHTNESS=255，最小亮度BRIGHTNESS=0，中等亮度BRIGHTNESS=150

                    try {
                        // Both current values are read before being overwritten; if reading fails,
                        // nothing is written.
                        screenMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                        screenBright = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        // Manual mode is set first so that the fixed brightness value is not
                        // overridden by automatic adjustment.
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Constant.SCREEN_BRIGHT_DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.rela_bind:
                HashMap<String, String> map = new HashMap<>();
                map.put("name", "rela_bind");
                MobclickAgent.onEvent(mContext, "rela_bind", map);
                // When unbound, a tap only logs the event; the bind link tv_bindVehicle is the way
                // to bind.
                if (isBind) {// 屏蔽没绑定车辆点击进入车辆详情界面
                    Intent i = new Intent(this, ViewBindVehicleActivity.class);
                    // The two extras tell the details screen it was opened from this screen in
                    // view mode.
                    i.putExtra(UniqueKey.BIND.toString(), "FROM_VIEW");
                    i.putExtra("from", "FROM_WAYBILLMANAGE");
                    startActivity(i);
                }
                break;
            case R.id.tv_bindVehicle:
                MobclickAgent.onEvent(mContext, "enter_qr_code");
                // Opens the code scanner, marked as started from this screen.
                Intent i = new Intent(this, CaptureV2Activity.class);
                i.putExtra(UniqueKey.SCAN.toString(), "FROM_WAYBILLMANAGE");
                startActivity(i);
                break;
        }
    }

    /**
     * 重写系统返回键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed on key down. Every key returns false, and none
        // is passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           onBackPressed();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in initPages, so no refresh broadcast reaches a
        // destroyed activity.
        unregisterReceiver(waybillReceiver);
    }

    /**
     * 刷新绑定信息的广播
     */
    public class WaybillReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (ACTION_REFRESH_BIND.equals(intent.getAction())) {
                // 判断是否已绑定车辆
                checkIsBind();
            }
        }
    }
}
