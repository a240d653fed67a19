/*
 * Full-screen splash that waits 3000 ms and then routes the user: to MainActivity05 when logged
 * in, to ExceptionsActivity when no FIRST_LOGIN value is stored, and to LoginActivity otherwise.
 * It finishes itself after routing. A duplicate launcher start is closed before any routing is
 * scheduled, and an "enter_app" event is sent to Umeng analytics.
 */
package com.talnelin.camel.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v05.ExceptionsActivity;
import com.talnelin.camel.ui.v05.MainActivity05;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.splash_activity)
public class SplashActivity extends BaseActivity {
	@Override
	protected void initPages() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hackRestartProblem();
		// hackRestartProblem may have called finish; returning here keeps a closing instance from
		// scheduling its own routing.
		if (isFinishing()) {
			return;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mgr.isLogin()) {
					startActivity(new Intent(mContext, MainActivity05.class));
				} else {
					if (TextUtils.isEmpty(mgr.getVal(UniqueKey.FIRST_LOGIN))){
						startActivity(new Intent(mContext, ExceptionsActivity.class));
					}else {
						startActivity(new Intent(mContext, LoginActivity.class));
					}
				}
				finish();
			}
		}, 3000);
		MobclickAgent.onEvent(mContext, "enter_app");
	}

	@Override
	public String getName() {
		return "SplashActivity";
	}

	//非任务根且由桌面图标启动时直接结束，避免出现双实例
	private void hackRestartProblem() {
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
			}
		}
	}
}
