/*
 * Shows a paged list of waybills fetched from the v2/transports API and lets the user open a
 * waybill's detail or its scan screen. The base list fragment calls params() to build each page
 * request and hands the response text to onDataHandle, which passes the parsed items to
 * onPageLoaded for MyAdapter to render. Loading is lazy: initView registers the refresh receiver,
 * marks the view prepared and calls lazyLoad, which pulls at most once per created view. An
 * ACTION_REFRESH broadcast triggers a fresh pull while the view exists.
 */
package com.talnelin.camel.ui.v05;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.adapter.MyBaseAdapter;
import com.talnelin.camel.bean.FragListResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.FragWithList;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v06.ScanSignActivity;
import com.talnelin.camel.util.DialogUtil;

public class FragCompleted05 extends FragWithList {
	/**
	 * Binds one FragListResponse.Item per row, using the inherited inflater and data list; each
	 * row's scan button captures the item bound to that row.
	 */
	public class MyAdapter<T> extends MyBaseAdapter<FragListResponse.Item> {
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder h = null;
			// A null convertView means there is no recycled row, so a new row is inflated and its
			// holder is stored in the tag; otherwise the stored holder is reused.
			if (v == null) {
				v = inflater.inflate(R.layout.waybill_list_item_v04, null);
				h = new ViewHolder(v);
				v.setTag(h);
			} else {
				h = (ViewHolder) v.getTag();
			}
			final FragListResponse.Item item = data.get(position);
			h.waybill_no.setText("运单号：" + item.trans_number);
			h.tv_vehicle_sign_no.setText("车签号：" + item.cq_number);
			h.dispatch_time.setText("派车时间：" + item.sent_time);

			// Recycled rows still hold the previous item's stop views, so the container is cleared
			// before one stops_item view is added per relay location. With three relay names the
			// container ends with exactly three children. relay_location_name must be non-null.
			h.linear_container.removeAllViews();
			for (int i = 0; i < item.relay_location_name.size(); i++) {
				View stopView = inflater.inflate(R.layout.stops_item, null);
				TextView address = (TextView) stopView.findViewById(R.id.tv_address);
				address.setText(item.relay_location_name.get(i));
				h.linear_container.addView(stopView);
			}
			h.from_city.setText(item.start_location_name);
			h.to_city.setText(item.end_location_name);
			// An empty or null time leaves only the label, so a recycled row never keeps an
			// earlier item's time.
			if (TextUtils.isEmpty(item.expected_start_time)) {
				h.from_time.setText("预计发车时间：");
			} else {
				h.from_time.setText("预计发车时间：" + item.expected_start_time);
			}
			if (TextUtils.isEmpty(item.expected_end_time)) {
				h.to_time.setText("预计到车时间：");
			} else {
				h.to_time.setText("预计到车时间：" + item.expected_end_time);
			}
			// A new listener is set on every bind, so the button scans the item currently shown
			// and not the one the row was first inflated for.
			h.tv_scan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switchToScan(item.trans_number);

				}
			});
			// Only status codes 503, 504 and 501 choose a badge here, any other clears the recycled
			// row's badge; this call fails if tp_status is null.
			if (item.tp_status.equals("503")) {
				h.status.setImageResource(R.drawable.lable_bg_status10);
			} else if (item.tp_status.equals("504")) {
				h.status.setImageResource(R.drawable.lable_bg_status9);
			} else if (item.tp_status.equals("501")) {
				h.status.setImageResource(R.drawable.lable_bg_status6);
			} else {
				h.status.setImageDrawable(null);
			}
			return v;
		}

		public MyAdapter(FragWithList f) {
			super(f);
		}

		private class ViewHolder {

			public ImageView status;
			public TextView waybill_no;
			public TextView tv_vehicle_sign_no;
			public TextView dispatch_time;
			public LinearLayout linear_container;
			public TextView from_city;
			public TextView to_city;
			public TextView from_time;
			public TextView to_time;
			public TextView remark;
			public TextView btn_left;
			public TextView btn_right;
			public TextView tv_scan;

			ViewHolder(View v) {

				status = (ImageView) v.findViewById(R.id.iv_status);
				dispatch_time = (TextView) v
						.findViewById(R.id.tv_dispatch_time);
				waybill_no = (TextView) v.findViewById(R.id.tv_waybillno);
				tv_vehicle_sign_no = (TextView) v
						.findViewById(R.id.tv_vehicle_sign_no);
				linear_container = (LinearLayout) v
						.findViewById(R.id.linear_container);
				from_city = (TextView) v.findViewById(R.id.tv_start_address);
				to_city = (TextView) v.findViewById(R.id.tv_end_address);
				from_time = (TextView) v.findViewById(R.id.tv_from_time);
				to_time = (TextView) v.findViewById(R.id.tv_to_time);
				remark = (TextView) v.findViewById(R.id.tv_remark);
				btn_left = (TextView) v.findViewById(R.id.btn_left);
				btn_right = (TextView) v.findViewById(R.id.btn_right);
				tv_scan = (TextView) v.findViewById(R.id.tv_scan);
			}
		}
	}

	public static final String TAG = FragCompleted05.class.getSimpleName();
	public static final String ACTION_REFRESH = "com.talnelin.camel.ACTION_REFRESH";
	public static final String ACTION_REFRESH_BIND = "ACTION_REFRESH_BIND";
	/**
	 * isPrepared is true only between initView and onDestroyView; hasLoaded records that lazyLoad
	 * has already pulled once for the current view.
	 */
	private boolean isPrepared;
	private boolean hasLoaded = false;

	/**
	 * The receiver lives from initView until onDestroyView, which unregisters it, so a recreated
	 * view registers only one; both must stay paired.
	 */
	private void registerReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(ACTION_REFRESH);
		this.getActivity().registerReceiver(mMessageReceiver, filter);
	}

	private MessageReceiver mMessageReceiver;

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_REFRESH is registered, but the action is still checked before the list
			// is refreshed.
			if (ACTION_REFRESH.equals(intent.getAction())) {
				pullToRefresh();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void check() {
		super.check();
		try {
			final Intent intent = new Intent();
			intent.setAction(ACTION_REFRESH_BIND);
			this.getActivity().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected MyAdapter newAdapter() {
		return new MyAdapter(this);
	}

	@Override
	protected int getLayout() {
		return R.layout.waybill_list;
	}

	@Override
	protected String api() {
		return "v2/transports";
	}

	/**
	 * Tells the base list to request page after page, with params() supplying the page index.
	 */
	@Override
	protected boolean loadByPage() {
		return true;
	}

	@Override
	protected void initView() {
		super.initView();
		registerReceiver();
		isPrepared = true;
		lazyLoad();
	}

	@Override
	protected RequestParams params() {
		RequestParams params = new RequestParams();
		params.put("token", this.mgr.getVal(UniqueKey.TOKEN));
		params.put("username", this.mgr.getVal(UniqueKey.APP_USER_NAME));
		params.put("group_status", "2");
		params.put("page_index", nextPageIndex() + "");
		params.put("page_size", HttpConstant.PAGE_SIZE + "");
		return params;
	}

	@Override
	protected boolean getRequestMode() {
		return false;
	}

	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible || hasLoaded) {
			return;
		}
		pullToRefresh();
		// 标记为已加载，避免重复加载
		hasLoaded = true;
	}

	@Override
	public void onDestroyView() {
		// Unregisters the receiver created in initView and clears both flags, so the next created
		// view loads again on its first visible lazyLoad.
		super.onDestroyView();
		this.getActivity().unregisterReceiver(mMessageReceiver);
		isPrepared = false;
		hasLoaded = false;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		// The item comes from the adapter view at the clicked position, and its waybill number
		// goes to the detail screen as TRANS_NO.
		final String trans_no = ((FragListResponse.Item) parent
				.getItemAtPosition(position)).trans_number;
		final Intent intent = new Intent(FragCompleted05.this.getActivity(),
				WaybillDetailV04.class);
		intent.putExtra("TRANS_NO", trans_no);
		this.startActivity(intent);
	}

	@Override
	protected void onDataHandle(final String data, Boolean isClick) {
		// Code 1000 hands the page data and isClick to the base list; any other code is shown in a
		// dialog. A parse failure or a null code lands in the catch and is only printed, leaving
		// the list as it was.
		try {
			final FragListResponse response = JSON.parseObject(data,
					FragListResponse.class);
			if (response.code.equals("1000")) {

				onPageLoaded(response.data, isClick);
			} else {
				DialogUtil.inform(FragCompleted05.this.getActivity(),
						response.code);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the scan screen for one waybill and tags the origin as waybillList_1.
	 */
	private void switchToScan(String trans_number) {
		final Intent i = new Intent(getActivity(), ScanSignActivity.class);
		i.putExtra("trans_number", trans_number);
		i.putExtra("from", "waybillList_1");
		this.startActivity(i);
	}
}
