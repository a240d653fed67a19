/*
 * Keeps the latest battery broadcast as a whole-number percentage string in a static field.
 */
package com.talnelin.camel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电量广播：记下当前电量百分比，心跳时上报
 */
public class BatteryReceiver extends BroadcastReceiver {

    /** 电量百分比，如 "85" */
    public static String battery;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division truncates: level 57 on scale 70 gives 5700 / 70 = 81.
        battery = String.valueOf(level * 100 / scale);
    }
}
