/*
 * Confirms a scan sign-in at a transfer center. initPages reads the center name and code, waybill
 * number, scan mode and source tag from the intent and relabels the bind-vehicle layout to show
 * the center. onResume calls app.queryRealtimeLoc, and summit later reads the app's latitude and
 * longitude. Tapping confirm runs summit, which posts a JSON record behind a progress dialog. On
 * code 1000 it reopens the list tab or detail page named by view_from; other codes show session or
 * error dialogs.
 */
package com.talnelin.camel.ui.v06;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.WaybillManageActivity;
import com.talnelin.camel.util.DialogUtil;

import org.apache.http.entity.StringEntity;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * VO6 扫码签到后 结果页面
 * */
@ContentView(R.layout.activity_view_bind_vehicle)
public class ScanSignSummitActivity extends BaseActivity {
	private static final String TAG = ScanSignSummitActivity.class
			.getSimpleName();
	private String location_name;
	private String location_code;
	private String trans_number;
	private String choice_from;
	private String view_from;

	/**
	 * Shown just before the post and dismissed in both response callbacks.
	 */
	ProgressDialog dlg;

	// 标题
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.tv_vehicleNo)
	private TextView tvLocationName;
	@ViewInject(R.id.tv_unbind)
	private TextView tv_unbind;
	@ViewInject(R.id.tv_tip)
	private TextView tv_tip;
	@ViewInject(R.id.img)
	private ImageView img;

	@Override
	protected void initPages() {
		location_name = getIntent().getStringExtra("location_name");
		location_code = getIntent().getStringExtra("location_code");
		trans_number = getIntent().getStringExtra("trans_number");
		choice_from = getIntent().getStringExtra("choice_from");
		view_from = getIntent().getStringExtra("view_from");

		// The layout is shared with the vehicle-binding screen, so the title is blanked and its
		// labels and image are overwritten here.
		title.setText("");
		tv_unbind.setText("确认签到");
		tv_tip.setText("转运中心名称：");
		img.setImageResource(R.drawable.icon_center);
		tvLocationName.setText(location_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.queryRealtimeLoc();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public String getName() {
		return "ScanSignSummitActivity";
	}

	@Event({ R.id.tv_unbind, R.id.back })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_unbind:
			summit();
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	private void summit() {
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(HttpConstant.TIME_OUT);
			String url = new HttpConstant().getAppSvrAddr() + "v2/records/";
			final JSONObject jo = new JSONObject();
			jo.put("token", mgr.getVal(UniqueKey.TOKEN));
			// A null choice_from throws here and the outer catch drops the request; any value
			// other than the two scan modes sends no record_type.
			if (choice_from.equals("FROM_SCAN_CENTER_ARRIVE")) {
				jo.put("record_type", "in");
			} else if (choice_from.equals("FROM_SCAN_CENTER_LEAVE")) {
				jo.put("record_type", "out");
			}
			jo.put("location_code", location_code);
			// An empty or null latitude or longitude from the app is sent as "0", so the request
			// never omits coordinates.
			jo.put("lat", TextUtils.isEmpty(this.app.getLoc_lat()) ? "0"
					: this.app.getLoc_lat());
			jo.put("lon", TextUtils.isEmpty(this.app.getLoc_lon()) ? "0"
					: this.app.getLoc_lon());
			jo.put("trans_number", trans_number);

			// The body is encoded as UTF-8 JSON, and the same content type is passed again to
			// post.
			StringEntity se = new StringEntity(jo.toString(), "UTF-8");
			se.setContentType("application/json");
			dlg = ProgressDialog.show(mContext, "", "请稍等...");

			client.post(mContext, url, se, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(org.json.JSONObject response) {
							try {
								dlg.dismiss();
								SimpleResponse res = JSON.parseObject(
										response.toString(),
										SimpleResponse.class);
								// A null code throws into the catch after the dialog is already
								// dismissed, and super.onSuccess still runs afterwards.
								if (res.code.equals("1000")) {
									toast("您已成功签到：" + location_name);

									// A null view_from throws after the success toast, so the
									// catch skips finish and the screen stays open; any other
									// unmatched value navigates nowhere but still finishes.
									if (view_from.equals("waybillList_0")) {// 运单中心
										Intent i = new Intent(
												ScanSignSummitActivity.this,
												WaybillManageActivity.class);
										i.putExtra("tab", 0);
										// CLEAR_TOP with SINGLE_TOP pops activities above an
										// existing list screen and hands it this intent, whose tab
										// extra selects tab 0 or 1.
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(i);

									} else if (view_from
											.equals("waybillList_1")) {// 运单中心
										Intent i = new Intent(
												ScanSignSummitActivity.this,
												WaybillManageActivity.class);
										i.putExtra("tab", 1);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(i);

									} else if (view_from
											.equals("waybill_detail")) {// 运单详情
										Intent i = new Intent(
												ScanSignSummitActivity.this,
												WaybillDetailV04.class);
										// Unlike the list branches, SINGLE_TOP is not added, so
										// under a standard launch mode an existing detail screen
										// is recreated and reads TRANS_NO afresh.
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.putExtra("TRANS_NO", trans_number);
										startActivity(i);
									}
									finish();
								} else {
									if (res.code.equals("1101")) {
										DialogUtil.inform(mContext, "账号过期",
												res.errmsg, "返回登录",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
														exit();
													}
												});
									} else if (res.code.equals("1103")) {
										DialogUtil.inform(mContext, "下线通知",
												res.errmsg, "返回登录",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
														exit();
													}
												});

									} else {
										DialogUtil.inform(mContext, res.errmsg);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							super.onSuccess(response);
						}

						@Override
						public void onFailure(Throwable throwable, String s) {
							try {
								dlg.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Every transport failure gets the same generic toast; there is no
							// separate timeout message as on the remark screen.
							toast("网络连接失败，请检查网络");
							super.onFailure(throwable, s);
						}
					});
		} catch (Exception e) {
			// An exception before ProgressDialog.show leaves no dialog open and sends nothing,
			// with only a stack trace as trace.
			e.printStackTrace();
		}
	}
}
