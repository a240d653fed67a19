/*
 * Handles screen and tracking-status broadcasts. On screen off it acquires the given wake lock if
 * it is not held and starts MonitorManager's keep-alive activity. On screen on or user present it
 * releases the lock and finishes that activity. GPS status broadcasts are printed and their error
 * number is compared with the last one stored.
 */
package com.talnelin.camel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.talnelin.camel.ui.MonitorManager;

/**
 * 广播接收器 ： 息屏 开屏 用户在线，以及定位状态广播
 * */

public class PowerReceiver extends BroadcastReceiver {

	private int lastErrorNo = 0;
	private int speakTime = 2;

	private PowerManager.WakeLock wakeLock = null;
	
	public PowerReceiver(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			MonitorManager.getInstance().startKeepAliveActivity(context);
		} else if (Intent.ACTION_SCREEN_ON.equals(intentAction) || Intent.ACTION_USER_PRESENT.equals(intentAction)) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			MonitorManager.getInstance().finishKeepAliveActivity();
		} else if("com.baidu.trace.action.GPS_STATUS".equals(intentAction)) {
            int errorNo = intent.getIntExtra("errorNo", 0);
            String message = intent.getStringExtra("message");

			System.out.println("errorNo : " + errorNo + " , message : " + message);
			// Each errorNo that differs from lastErrorNo decrements speakTime (2→1, then 1→0). The
			// third such broadcast finds 0, stores its errorNo and leaves speakTime at -1. Later
			// differing values are then stored at once, until a matching errorNo resets the count
			// to 2.
			if(errorNo != lastErrorNo){
				if(speakTime-- <= 0){
					lastErrorNo = errorNo;
				}
			}else{
				speakTime = 2;
			}
        }
	}
}
