/*
 * Shows the remarks for one waybill. initPages reads the waybill number from the intent. onResume
 * installs a pull-to-refresh handler and also loads at once, and each load posts the stored token
 * and that number to the notes endpoint. On code 1000 the parsed response goes to paint, which
 * clears four containers and rebuilds one row per entry from a shared item layout, alongside the
 * linked-waybill, trailer-plate and vehicle-type fields. Other codes lead to a dialog or toast,
 * with 1101 and 1103 offering a route to exit.
 */
package com.talnelin.camel.ui.v05;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.WayBillRemarkResponse;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/***
 * 运单备注
 * 
 */
@ContentView(R.layout.activity_waybill_remark)
public class WaybillRemarkActivity extends BaseActivity {
	public static final String TAG = WaybillRemarkActivity.class
			.getSimpleName();

	/**
	 * Holds the three text views of one inflated remark row; paint makes a fresh holder for every
	 * row it builds, so no holder is shared between rows.
	 */
	private static class ViewHolder {
		public TextView content;
		public TextView time;
		public TextView location;

		ViewHolder(View v) {
			content = (TextView) v.findViewById(R.id.content);
			time = (TextView) v.findViewById(R.id.time);
			location = (TextView) v.findViewById(R.id.location);
		}
	}

	@Override
	protected void initPages() {
		// The intent key here is trans_no, while the request sends the same value under
		// trans_number.
		trans_no = getIntent().getStringExtra("trans_no");
		title.setText("运单备注");
	}

	@ViewInject(R.id.title)
	private TextView title;

	private String trans_no;

	@ViewInject(R.id.ptr_main)
	private PtrClassicFrameLayout ptr_main;

	@Override
	protected void onResume() {
		super.onResume();

		// The handler is replaced on every resume, so a pull runs the same loadData, and the
		// direct call below reloads each time the screen comes back to the foreground.
		ptr_main.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				loadData();
			}
		});

		loadData();

	}

	private void loadData() {

		RequestParams params = new RequestParams();
		params.put("token", mgr.getVal(UniqueKey.TOKEN));
		params.put("trans_number", trans_no);

		// Parsed responses go to onOk and transport errors to onFailure; both call refreshComplete
		// so the pull header stops spinning whatever the outcome.
		ApiCaller.call(mContext, "v2/transports/notes", params, false, true, true,
				new ApiCaller.AHandler(mContext, true, null, null) {
					@Override
					protected void onOk(String response) {
						super.onOk(response);
						ptr_main.refreshComplete();
						try {
							WayBillRemarkResponse remark = JSON.parseObject(
									response, WayBillRemarkResponse.class);
							// A null parse result or missing code throws here and lands in the
							// catch, which shows the parse-failure toast instead of a dialog.
							if (remark.code.equals("1000")) {
								paint(remark);
							} else {
								// Codes 1101 and 1103 both show a dialog whose button calls exit;
								// 1008 gets a fixed toast; any other code shows the server's
								// errmsg.
								if (remark.code.equals("1101")) {
									DialogUtil.inform(mContext, "账号过期",
											remark.errmsg, "返回登录",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													exit();
												}
											});

								} else if (remark.code.equals("1103")) {
									DialogUtil.inform(mContext, "下线通知",
											remark.errmsg, "返回登录",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													exit();
												}
											});
								} else if (remark.code.equals("1008")) {
									toast("未获取到运单信息");
								} else {
									DialogUtil.inform(mContext, remark.errmsg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							toastCenter("数据解析失败");
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						ptr_main.refreshComplete();
						// The check compares the exact class name as a string, so only that class
						// gets the timeout message and every other error, subclasses included,
						// gets the generic one.
						if (error.getClass().getName()
								.equals("org.apache.http.conn.ConnectTimeoutException")) {
							toast("连接超时，请检查网络或稍后重试");
						} else {
							toast("网络连接失败，请检查网络");
						}
					}

				});
	}

	@ViewInject(R.id.ll_waybill_no)
	private LinearLayout ll_waybill_no;
	@ViewInject(R.id.tv_waybill_no)
	private TextView tv_waybill_no;

	@ViewInject(R.id.tv_guache)
	private TextView tv_guache;
	@ViewInject(R.id.tv_vehicle_type)
	private TextView tv_vehicle_type;

	@ViewInject(R.id.ll_remark_seal_no)
	private LinearLayout ll_remark_seal_no;
	@ViewInject(R.id.ll_remark_car_sign)
	private LinearLayout ll_remark_car_sign;
	@ViewInject(R.id.ll_remark_remark)
	private LinearLayout ll_remark_remark;
	@ViewInject(R.id.ll_line_all)
	private LinearLayout ll_line_all;

	@ViewInject(R.id.iv_vehicle_type)
	private ImageView iv_vehicle_type;

	/**
	 * Scratch fields for the loops in paint; each iteration overwrites them, so after paint they
	 * refer only to the last row of each section.
	 */
	ViewHolder holder;
	View view;
	ViewHolder qfholder;
	View qfview;
	ViewHolder cqholder;
	View cqview;
	ViewHolder lineholder;
	View lineview;

	private void paint(WayBillRemarkResponse remark) {
		if (null != remark) {
			try {
				// Clearing all four containers first keeps a refresh from appending a second copy
				// of every row.
				ll_remark_seal_no.removeAllViews();
				ll_remark_car_sign.removeAllViews();
				ll_remark_remark.removeAllViews();
				ll_line_all.removeAllViews();

				// Only is_link "1" shows the linked-waybill row. A null data or is_link throws
				// into the silent catch at the end, leaving the containers just cleared empty and
				// the text fields unchanged.
				if (remark.data.is_link.equals("1")) {
					tv_waybill_no
							.setText((TextUtils
									.isEmpty(remark.data.link_transport)) ? ""
									: remark.data.link_transport);
					ll_waybill_no.setVisibility(View.VISIBLE);
				} else {
					tv_waybill_no.setText("");
					ll_waybill_no.setVisibility(View.GONE);
				}

				tv_guache.setText((TextUtils.isEmpty(remark.data.guache_plate)) ? ""
						: remark.data.guache_plate);
				tv_vehicle_type.setText(TextUtils
						.isEmpty(remark.data.vehicle_type) ? ""
						: remark.data.vehicle_type);

				// Only trans_property "1" shows the icon; null, empty or any other value hides it.
				if (TextUtils.isEmpty(remark.data.trans_property)) {
					iv_vehicle_type.setVisibility(View.GONE);
				} else if (remark.data.trans_property.equals("1")) {
					iv_vehicle_type.setVisibility(View.VISIBLE);
				} else {
					iv_vehicle_type.setVisibility(View.GONE);
				}

				// Each section is skipped when its list is null or empty, so its container stays
				// empty after the clear.
				if (null != remark.data.line_name
						&& remark.data.line_name.size() > 0) {
					for (WayBillRemarkResponse.Data.LineName line : remark.data.line_name) {
						// Inflating with a null parent drops the item root's layout params;
						// addView then gives the row default ones.
						lineview = getLayoutInflater().inflate(
								R.layout.activity_remark_item, null);
						lineholder = new ViewHolder(lineview);
						lineholder.content.setText(Utils
								.isDataEmpty(line.content));
						lineholder.location.setVisibility(View.GONE);
						lineholder.time
								.setText(Utils.isDataEmpty(line.time));
						ll_line_all.addView(lineview);
					}
				}

				if (null != remark.data.qf_numbers
						&& remark.data.qf_numbers.size() > 0) {
					for (WayBillRemarkResponse.Data.QFNumber qfNumber : remark.data.qf_numbers) {
						qfview = getLayoutInflater().inflate(
								R.layout.activity_remark_item, null);
						qfholder = new ViewHolder(qfview);
						qfholder.content.setText(Utils
								.isDataEmpty(qfNumber.content));
						// Only the qf_numbers rows show a location, prefixed with 网点; the other
						// three sections hide that view.
						qfholder.location.setText("网点："
								+ Utils.isDataEmpty(qfNumber.location));
						qfholder.time.setText(Utils
								.isDataEmpty(qfNumber.time));
						ll_remark_seal_no.addView(qfview);
					}
				}

				if (null != remark.data.cq_numbers
						&& remark.data.cq_numbers.size() > 0) {
					for (WayBillRemarkResponse.Data.CQNumber cqNumber : remark.data.cq_numbers) {
						cqview = getLayoutInflater().inflate(
								R.layout.activity_remark_item, null);
						cqholder = new ViewHolder(cqview);
						cqholder.content.setText(Utils
								.isDataEmpty(cqNumber.content));
						cqholder.time.setText(Utils
								.isDataEmpty(cqNumber.time));
						cqholder.location.setVisibility(View.GONE);
						ll_remark_car_sign.addView(cqview);
					}
				}

				if (null != remark.data.notes && remark.data.notes.size() > 0) {
					for (WayBillRemarkResponse.Data.Note note : remark.data.notes) {
						view = getLayoutInflater().inflate(
								R.layout.activity_remark_item, null);
						holder = new ViewHolder(view);
						holder.content.setText(Utils.isDataEmpty(note.content));
						holder.time.setText(Utils.isDataEmpty(note.time));
						holder.location.setVisibility(View.GONE);
						ll_remark_remark.addView(view);
					}
				}

			} catch (Exception e) {
			}
		}

	}

	@Event({ R.id.back })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
