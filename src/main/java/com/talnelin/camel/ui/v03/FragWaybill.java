/*
 * Hosts a two-page pager of waybill lists, in progress and then completed, under a radio-button
 * tab strip with a sliding cursor image, and shows whether a vehicle is bound. initView builds the
 * pages and links tabs and pager both ways: a tap on a tab turns the page, and a page change
 * checks the tab and slides the cursor. Each onResume asks the server for the bound plate,
 * switches the header between the plate and a bind prompt, and stores the plate in mgr. A reply of
 * code 1101 leads, once its dialog is dismissed, to exit, which signs the user out and finishes
 * the host activity.
 */
package com.talnelin.camel.ui.v03;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.CaptureResponse;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.TimerTaskService;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.common.BaseFragment;
import com.talnelin.camel.ui.common.CamelApplication;
import com.talnelin.camel.ui.v05.FragCompleted05;
import com.talnelin.camel.ui.v05.FragUnderWay05;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FragWaybill extends BaseFragment {
	public static final String TAG = FragWaybill.class.getSimpleName();
	@ViewInject(R.id.iv_car)
	private ImageView iv_car;
	@ViewInject(R.id.tv_bindVehicle)
	private TextView tv_bindVehicle;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.tabs)
	private RadioGroup tabs;
	@ViewInject(R.id.tv_content)
	private TextView tv_content;

	private MyPagerAdapter adapter;
	/**
	 * Filled in initView, afresh each time the view is created; the adapter keeps these same list
	 * instances, so any change here changes what the pager shows.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	public List<String> titleList = new ArrayList<String>();
	private ImageView image;
	/**
	 * Width in pixels of the cursor drawable, set in initImage.
	 */
	private int bmpW;
	/**
	 * Page the cursor was last moved to; each slide starts from here.
	 */
	private int currIndex = 0;
	/**
	 * Left inset of the cursor inside its half of the screen, set in initImage before the page
	 * listener reads it.
	 */
	private int offset = 0;
	/**
	 * Set only by checkIsBind; decides whether a click on rela_bind opens anything.
	 */
	private boolean isBind = false;
	Context appContext;
	CamelApplication app;

	@Override
	protected int getLayout() {
		return R.layout.frag_waybill;
	}

	@Override
	protected void initView(View v) {
		appContext = getActivity().getApplicationContext();
		app = (CamelApplication) getActivity().getApplication();
		// Cleared first because these fields outlive the view: without this a recreated view would
		// append a second pair of pages.
		fragmentList.clear();
		titleList.clear();
		fragmentList.add(new FragUnderWay05());
		titleList.add("进行中");
		fragmentList.add(new FragCompleted05());
		titleList.add("已完成");
		// The pages are this fragment's children, so they follow its view when it is recreated.
		adapter = new MyPagerAdapter(getChildFragmentManager(), fragmentList, titleList);
		pager.setAdapter(adapter);
		// A limit of 2 covers both pages, so neither is torn down while the other is shown.
		pager.setOffscreenPageLimit(2);

		// Must run before the page listener below is built, because that listener reads offset and
		// bmpW when it is created.
		initImage(v);
		// The extra must index an existing child of tabs; with no extra the first tab (0) is used.
		int tab = getActivity().getIntent().getIntExtra("tab", 0);
		// The tab check is set before the listener is attached below, so this initial selection
		// does not trigger a setCurrentItem of its own.
		tabs.check(tabs.getChildAt(tab).getId());
		// One point one dp in pixels, truncated by the cast: at a density of 3.0 this is 3.3,
		// which becomes 3.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1.1f, this.getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's position among the group's children is used directly as the
				// page index.
				int idx = group.indexOfChild(group.findViewById(checkedId));
				pager.setCurrentItem(idx);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Distance between neighbouring cursor positions, fixed when the listener is made.
			// With a 1080 px screen and a 60 px cursor, offset is (540 - 60) / 2 = 240 and one =
			// 240 * 2 + 60 = 540, half the screen width.
			private int one = offset * 2 + bmpW;

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab in step with swipes; the radio listener then asks the pager for
				// the page it already shows.
				tabs.check(tabs.getChildAt(position).getId());
				// Slides from the previous position to the new one, e.g. from 0 to 540 px when
				// going from page 0 to page 1 with one = 540; fill-after keeps the cursor where it
				// lands.
				Animation animation = new TranslateAnimation(currIndex * one,
						one * position, 0, 0);
				currIndex = position;
				animation.setFillAfter(true);
				animation.setDuration(200);
				image.startAnimation(animation);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Selected after the page listener is attached, so the cursor moves to the starting tab.
		pager.setCurrentItem(tab);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a vehicle bound on another screen shows up on return.
		checkIsBind();
	}

	/**
	 * 查看车辆是否已绑定
	 */
	private void checkIsBind() {
		RequestParams params = new RequestParams();
		// The stored login token identifies the user; the reply carries the bound plate, if any.
		params.put("token", mgr.getVal(UniqueKey.TOKEN));
		ApiCaller.call(getActivity(), "v2/trucks/id", params, false, false,
				true, new ApiCaller.AHandler(getActivity(), true, null, null) {
					@Override
					protected void onOk(String data) {
						super.onOk(data);
						try {
							CaptureResponse captureResponse = JSON
									.parseObject(data, CaptureResponse.class);
							// Code 1000 with an empty plate and code 1701 lead to the same unbound
							// state: bind prompt shown, car icon hidden and the stored plate
							// emptied.
							if (captureResponse.code.equals("1000")) {
								if (!TextUtils
										.isEmpty(captureResponse.data.plate)) {
									isBind = true;
									iv_car.setVisibility(View.VISIBLE);
									tv_content.setText("已绑定："
											+ captureResponse.data.plate);
									tv_bindVehicle.setVisibility(View.GONE);
									mgr.putString(UniqueKey.PLATE, captureResponse.data.plate);
								}else{
									isBind = false;
									iv_car.setVisibility(View.GONE);
									tv_content.setText("绑定车辆查看更多运单");
									tv_bindVehicle.setVisibility(View.VISIBLE);
									mgr.putString(UniqueKey.PLATE, "");
								}
							} else if (captureResponse.code.equals("1701")) {
								isBind = false;
								iv_car.setVisibility(View.GONE);
								tv_content.setText("绑定车辆查看更多运单");
								tv_bindVehicle.setVisibility(View.VISIBLE);
								mgr.putString(UniqueKey.PLATE, "");
							} else if (captureResponse.code.equals("1101")) {
								// For 1101 the user is signed out only when the dialog's button is
								// pressed; any other code just shows the text Constant maps it to.
								DialogUtil.inform(
										getActivity(),
										new Constant().getResult(captureResponse.code),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int whichButton) {
												exit();
											}
										});
							} else {
								DialogUtil.inform(getActivity(),
										new Constant().getResult(captureResponse.code));
							}
						} catch (Exception e) {
							// A parse failure or missing field is only printed; the header keeps
							// whatever state it had before.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Signs the user out: stops push, opens the login screen with the last user name, stops
	 * tracing and the timer service, empties the stored credentials, writes a local log row and
	 * finishes the host activity.
	 */
	private void exit() {
		JPushInterface.stopPush(appContext);
		Intent entry_login = new Intent(getActivity(), LoginActivity.class);
		// Read before the stored values are cleared below, so the login screen still receives the
		// name.
		entry_login.putExtra("user_name", mgr.getVal(UniqueKey.APP_USER_NAME));
		// With CLEAR_TOP, if a login screen is already in the task, the activities above it are
		// closed rather than a new one being stacked.
		entry_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(entry_login);

		if (app != null) {
			app.stopTrace(null);
		}
		// A failure to stop the service is swallowed so the rest of the sign-out still runs.
		try {
			getActivity().stopService(
					new Intent(getActivity(), TimerTaskService.class));
		} catch (Exception e) {
		}
		mgr.putString(UniqueKey.APP_MOBILE, "");
		mgr.putString(UniqueKey.APP_USER_NAME, "");
		mgr.putString(UniqueKey.TOKEN, "");
		mgr.putString(UniqueKey.PHOTO_URL, "");
		mgr.putString(UniqueKey.FULL_NAME, "");
		mgr.putString(UniqueKey.TELEPHONE, "");
		try {
			// Opens the LitePal database, creating it if needed, before the log row is saved.
			Connector.getDatabase();
			LogBean bean = new LogBean();
			bean.setCreate_time(sdf.format(new Date()));
			bean.setDevice_id(Utils.getImei(getActivity()));
			// The name was already cleared above; the one read for the login screen is recorded.
			bean.setMobile(entry_login.getStringExtra("user_name"));
			bean.setLon(app.getLoc_lon());
			bean.setLat(app.getLoc_lat());
			bean.setDevice_model(android.os.Build.MODEL);
			bean.setLog_type("1_1_3");// 退出登录
			bean.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when logging fails, since that failure is caught above.
		getActivity().finish();
	}

	@Event(value = { R.id.rela_bind, R.id.tv_bindVehicle })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_bind:
			// 若当前车辆已绑定，则进入查看绑定车辆页面；否则无跳转
			if (isBind) {
				Intent intent = new Intent(getActivity(), ViewBindVehicleActivity.class);
				intent.putExtra(UniqueKey.BIND.toString(), "FROM_VIEW");
				startActivity(intent);
			}
			break;
		// This button is visible only while no vehicle is bound, as set by checkIsBind.
		case R.id.tv_bindVehicle:
			Intent intent = new Intent(getActivity(), CaptureV2Activity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 初始化ViewPager切换时的动画
	 */
	private void initImage(View v) {
		image = (ImageView) v.findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor)
				.getWidth();
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the cursor within half the screen width; a cursor wider than half the screen
		// gives a negative offset.
		offset = (screenW / 2 - bmpW) / 2;

		// The inset is applied through the image matrix, so the view keeps its bounds while its
		// content shifts right.
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		image.setImageMatrix(matrix);
	}

	/**
	 * ViewPager适配器
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The same list instances the fragment owns, so its clears and adds in initView show up
		 * here.
		 */
		private List<Fragment> fragmentList;
		private List<String> titleList;

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList) {
			super(fm);
			this.fragmentList = fragmentList;
			this.titleList = titleList;
		}

		/**
		 * Replaces a title in the shared list; pos must be an existing index, or set throws.
		 */
		public void updateTabText(int pos, String title) {
			titleList.set(pos, title);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// An index past the titles gives an empty title instead of an exception.
			return titleList.size() > position ? titleList.get(position) : "";
		}

		@Override
		public Fragment getItem(int position) {
			// With no fragments this returns null instead of reading index 0 of an empty list.
			return fragmentList == null || fragmentList.size() == 0 ? null :
					fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}
	}

}
