/*
 * Common base for the app's screens that hooks each activity into push, analytics and local event
 * logging as it moves through its lifecycle. onCreate caches the context, the application object
 * and an AccountMgr, then calls the subclass's initPages and getName. onResume and onPause pair
 * the JPushInterface and MobclickAgent calls around the page name, while onResume and onStop write
 * LogBean rows through saveLogToLocal for certain screens. The static isActive flag is shared by
 * all instances, set true on every resume and false on every stop. Toasts go through a Handler,
 * and exit clears the stored login and returns to LoginActivity.
 */
package com.talnelin.camel.ui.common;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.ui.v05.MessageActivity;
import com.talnelin.camel.ui.v05.WaybillManageActivity;
import com.talnelin.camel.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.litepal.tablemanager.Connector;
import org.xutils.x;

public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    protected AccountMgr mgr;
    protected Context mContext;
    protected CamelApplication app;
    protected String name;
    public static boolean isActive;
    /**
     * Per instance; saveLogToLocal uses it to stamp create_time in local time.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * normally the main thread, so toast and toastCenter can be called from a worker thread and
     * the Toast is still shown here. what 1 shows a plain long toast, what 2 centers it, and any
     * other code is ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast t = Toast.makeText(mContext,
                                (String) msg.obj, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        app = (CamelApplication) getApplicationContext();
        // requestFeature must run before any setContentView; subclasses that set their layout
        // after super.onCreate, such as ActivityWithTitleBar, keep this order.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        x.view().inject(this);
        mgr = new AccountMgr(getApplicationContext());
        // initPages runs here, inside super.onCreate, before a subclass that sets its layout
        // afterwards has inflated it, so views found by that subclass are not available yet.
        initPages();
        // name is the analytics page name used by onResume and onPause; unless a subclass
        // overrides getName, every screen reports "BaseActivity".
        name = getName();
    }

    public String getName() {
        return "BaseActivity";
    }

    protected abstract void initPages();

    /**
     * Logs the user out: stops push, opens LoginActivity, stops the trace and TimerTaskService,
     * writes a 1_1_3 log row and blanks the stored credentials before finishing this screen.
     */
    protected void exit() {
        JPushInterface.stopPush(app);
        Intent i = new Intent(mContext, LoginActivity.class);
        // The user name is read here, before it is blanked further down, so the login screen still
        // receives it as the user_name extra.
        i.putExtra("user_name", mgr.getVal(UniqueKey.APP_USER_NAME));
        // With CLEAR_TOP, an existing LoginActivity in the task has the activities above it
        // finished and is brought forward instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        try {
            if(getApplicationContext() != null){
                app.stopTrace(null);
            }
        } catch (Exception e) {
        }
        // The log row is saved before APP_USER_NAME is cleared, because saveLogToLocal reads the
        // mobile field from that key.
        saveLogToLocal("1_1_3");
        mgr.putString(UniqueKey.APP_MOBILE, "");
        mgr.putString(UniqueKey.APP_USER_NAME, "");
        mgr.putString(UniqueKey.TOKEN, "");
        mgr.putString(UniqueKey.PHOTO_URL, "");
        mgr.putString(UniqueKey.FULL_NAME, "");
        try {
            stopService(new Intent(mContext, TimerTaskService.class));
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * 设置全应用字体大小不变
     */
    @Override
    public Resources getResources() {
        // Resetting to a default Configuration on every lookup puts fontScale back to its default,
        // so the system font-size setting does not change text size.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @TargetApi(11)
    protected void startNotification(String title, String content, int notificationId) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(getApplicationContext());
        notifyBuilder.setContentTitle(title);
        notifyBuilder.setContentText(content);
        notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notifyBuilder.setAutoCancel(true);
        Intent intent = new Intent(this, MessageActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notifyBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null && notifyBuilder != null) {
            // notify with an id already shown replaces that notification instead of adding
            // another.
            mNotificationManager.notify(notificationId, notifyBuilder.build());
        }

    }

    protected void toast(String text) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = text;
        // Posting through the handler moves the toast onto the handler's thread whatever thread
        // calls this.
        handler.sendMessage(msg);
    }

    protected void toastCenter(String text) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    protected void phoneTo(String phone_no) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone_no);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * 判断某一个应用程序是否前台进程
     *
     * @return boolean
     */
    public boolean isAppOnForeground() {
        // Only a process whose name equals the package name counts, so a sub-process with a
        // suffixed name such as ":remote" never matches, and its importance must be exactly
        // IMPORTANCE_FOREGROUND.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; that case is treated as background.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one LogBean row through LitePal; any exception, for instance from reading the IMEI,
     * is printed and swallowed so logging does not interrupt the caller.
     */
    public void saveLogToLocal(String type) {
        try {
            // Opens or creates the LitePal database so the table exists before save.
            Connector.getDatabase();
            LogBean bean = new LogBean();
            bean.setCreate_time(sdf.format(new Date()));
            bean.setDevice_id(Utils.getImei(getApplicationContext()));
            bean.setMobile(mgr.getVal(UniqueKey.APP_USER_NAME));
            // Null or empty coordinates are stored as ""; otherwise these are the million-scaled
            // integer strings set by CamelApplication's location listener.
            bean.setLon(TextUtils.isEmpty(app.getLoc_lon()) ? "" : app.getLoc_lon());
            bean.setLat(TextUtils.isEmpty(app.getLoc_lat()) ? "" : app.getLoc_lat());
            bean.setDevice_model(Build.MODEL);
            bean.setLog_type(type);
            // A missing transport number is likewise stored as "" rather than null.
            bean.setTrans_number(TextUtils.isEmpty(mgr.getVal(UniqueKey.TRANS_NUMBER)) ? "" : mgr.getVal(UniqueKey.TRANS_NUMBER));
            // The version name gets an "A" prefix, e.g. 1.2 is stored as A1.2.
            bean.setApp_ver("A" + Utils.getVerName(mContext));
            bean.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        JPushInterface.onResume(mContext);
        // isActive is set before the check, so the branch runs on every resume:
        // WaybillManageActivity logs 1_1_2_1, WaybillDetailV04 logs 1_1_2_2, and other screens log
        // nothing.
        isActive = true;
        if (isActive) {
            if (mContext instanceof WaybillManageActivity) {
                saveLogToLocal("1_1_2_1");
            } else if (mContext instanceof WaybillDetailV04) {
                saveLogToLocal("1_1_2_2");
            }
        }
        MobclickAgent.onPageStart(name);
        MobclickAgent.onResume(this);
        super.onResume();
    }

    protected void onPause() {
        JPushInterface.onPause(mContext);
        MobclickAgent.onPageEnd(name);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A 1_1_1 row is written only when the app's process is no longer in the foreground and
        // the stopping screen is MainActivity05, WaybillDetailV04 or WaybillManageActivity.
        isActive = false;
        boolean isForeground = isAppOnForeground();
        if (!isForeground) {
            if (mContext instanceof MainActivity05 || mContext instanceof WaybillDetailV04 || mContext instanceof WaybillManageActivity) {
                saveLogToLocal("1_1_1");
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
