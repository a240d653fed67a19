/*
 * A single eager instance starts the activity from any Context and finishes it through a weak
 * reference that the activity sets when it is created.
 */
package com.talnelin.camel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * 息屏保活：息屏时启动 1 像素的 KeepAliveActivity，亮屏时关闭
 */
public class MonitorManager {

    private static final MonitorManager instance = new MonitorManager();
    private WeakReference<Activity> keepAliveActivity;

    public static MonitorManager getInstance() {
        return instance;
    }

    /** KeepAliveActivity 创建时登记自己 */
    void setKeepAliveActivity(Activity activity) {
        keepAliveActivity = new WeakReference<>(activity);
    }

    public void startKeepAliveActivity(Context context) {
        Intent intent = new Intent(context, KeepAliveActivity.class);
        // NEW_TASK is required when the context is not an Activity, such as a service or a
        // receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void finishKeepAliveActivity() {
        Activity activity = keepAliveActivity != null ? keepAliveActivity.get() : null;
        if (activity != null) {
            activity.finish();
        }
        // Cleared either way, so a repeat call does nothing.
        keepAliveActivity = null;
    }
}
