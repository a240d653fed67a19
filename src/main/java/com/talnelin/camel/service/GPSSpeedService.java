/*
 * Samples location speed on a self-repeating Handler task. It posts an ACTION_CANCEL_EXCEPTION
 * event when the average of the newest samples reaches a configured threshold. onCreate reads the
 * interval, threshold and window size from AccountMgr and starts the task. Each run asks the
 * application for a realtime location, and the listener appends plausible speeds to the shared
 * static speeds list. The run then averages the last required_speed_points entries and drops the
 * oldest. The static speeds and ave_speed are reset on both create and destroy.
 */
package com.talnelin.camel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.model.TraceLocation;
import com.talnelin.camel.bean.EventType;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.CamelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class GPSSpeedService extends Service {

	public static final String ACTION_REPORT_SPEED = "ACTION_REPORT_SPEED";
	public static final String ACTION_CANCEL_EXCEPTION = "ACTION_CANCEL_EXCEPTION";

	private static final String TAG = "GPSSpeedService";

	private CamelApplication appContext = null;
	private OnEntityListener entityListener = null;

	/**
	 * 测试用时速数据
	 */
	float []testSpeeds = {55,55,55,55,55,55,55,55,55,55,
			55,55,55,55,55,55,55,55,54,54,54,54,54,54,54,54,
			54,54,54,
			100,55,55,55,55,55,55,55,55,54, 54,55,55,55,55,55,55,55,55,54,54,55,55,55,
			55,55,55,55,55,54,54,55};

	//采集到的实时时速
	public static List<Float> speeds = Collections.synchronizedList(new LinkedList<Float>());

	//某段时间内时速平均值
	public static float ave_speed = 0f;

	List<Float> temp_speeds = new ArrayList<>();

	Handler handler = new Handler();
	int index = -1;
	float specified_ave_speed = HttpConstant.SPEED;

	//采集时间（未配置时为10秒），单位毫秒
	String strGatherInterval = "";
	/**
	 * Milliseconds. A stored gather interval is in seconds and is multiplied by 1000 in onCreate.
	 */
	int gatherInterval = HttpConstant.GPS_SPEED_WAIT_TIME;
	//每多少个速度采集点进行一次平均速率计算
	int required_speed_points = HttpConstant.MAX_SPEED_POINT;

	String uuid;

	private AccountMgr mgr;

	@Override
	public void onCreate() {

		appContext = (CamelApplication) getApplicationContext();
		mgr = new AccountMgr(appContext);
		initEntityListener();
		speeds.clear();
		ave_speed = 0;

		strGatherInterval = mgr.getVal(UniqueKey.SPEED_GATHER_INTERVAL);
		if (!TextUtils.isEmpty(strGatherInterval)) {
			// Stored values go through Integer.parseInt, so "15" gives 15000 ms. A non-integer
			// value throws NumberFormatException out of onCreate.
			gatherInterval = Integer.parseInt(strGatherInterval)*1000;
		}
		if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.AVERAGE_SPEED))) {
			specified_ave_speed = Integer.parseInt(mgr.getVal(UniqueKey.AVERAGE_SPEED));
		}
		if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.ABNORMAL_OFF_SPEED_GATHER_NUMBER))) {
			required_speed_points = Integer.parseInt(mgr.getVal(UniqueKey.ABNORMAL_OFF_SPEED_GATHER_NUMBER));
		}
		uuid = mgr.getVal(UniqueKey.UUID);

		// Starts the loop on this Handler's looper. Every run, including an early return, posts
		// itself again.
		handler.post(runnable);

		super.onCreate();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// uuid is read again on every run. While it is empty, nothing is queried or averaged
			// and the run just retries after gatherInterval.
			uuid = mgr.getVal(UniqueKey.UUID);
			if(TextUtils.isEmpty(uuid)) {
				handler.postDelayed(this,gatherInterval);
				return;
			}

			// Query failures are printed, so the averaging and rescheduling below still happen.
			try {
				if(appContext != null) {
					appContext.queryRealtimeLoc(entityListener);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			temp_speeds.clear();
			//采集点足够时才计算平均时速
			if (speeds.size() >= required_speed_points) {
				// With 70 samples and a window of 60, i runs from 10 to 69, copying the newest 60.
				// For example, 60 samples of 55 sum to 3300 and average 55, which meets the
				// default threshold of 55.
				for(int i = speeds.size() - required_speed_points; i<speeds.size(); i++) {
					temp_speeds.add(speeds.get(i));
				}
				float temp_speed = 0;
				for(Float f : temp_speeds) {
					temp_speed += f;
				}
				ave_speed = temp_speed/required_speed_points;


				if (ave_speed >= specified_ave_speed) {
						if(!TextUtils.isEmpty(uuid)) {
							EventBus.getDefault().post(new EventType(ACTION_CANCEL_EXCEPTION));
							Log.e(TAG,"发送通知结束异常了");
						}
				}
				// Removes one oldest entry per run that averaged. The list therefore shrinks by at
				// most one per interval, however many samples the listener added.
				speeds.remove(0);
			}

			handler.postDelayed(this, gatherInterval);
		}
	};

	private void initEntityListener() {
		entityListener = new OnEntityListener() {

			@Override
			public void onReceiveLocation(TraceLocation location) {
				// 状态 0 表示定位成功
				if (location.getStatus() == 0) {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					double radius = location.getRadius();
					float speed = location.getSpeed();
					appContext.setLoc_lon(""+Math.round(lon*1E6));
					appContext.setLoc_lat(""+Math.round(lat*1E6));

					// Only speeds in (0, 110] with an accuracy radius of at most 200 are kept.
					// Coordinates are stored as degrees times 1e6, rounded, even when the speed is
					// rejected; for example, 31.2304 becomes 31230400.
					if (speed > 0&&speed<=110&&radius<=200) {
						speeds.add(speed);
					}
				}
				super.onReceiveLocation(location);
			}
		};
    }

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed. Recreation runs
		// onCreate again, which clears the samples.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removing the pending run ends the self-repeating loop. Clearing the static samples
		// afterwards keeps other readers from seeing a stale average.
		handler.removeCallbacks(runnable);
		speeds.clear();
		ave_speed = 0;
		super.onDestroy();
	}
}
