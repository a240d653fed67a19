/*
 * Lets the user choose arrival or departure scanning for one waybill. initPages reads the waybill
 * number and a source tag from the intent. Either button then opens CaptureV2Activity with a mode
 * string under the SCAN key plus both values.
 */
package com.talnelin.camel.ui.v06;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v03.CaptureV2Activity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * V06 运单中心扫码 进行到站签到 或离站签到
 * */

@ContentView(R.layout.scan_sign_activity)
public class ScanSignActivity extends BaseActivity {

	// 标题
	@ViewInject(R.id.title)
	private TextView title;

	// 运单编号
	private String trans_number;
	/**
	 * Source tag from the caller, passed on unchanged under the key from_view.
	 */
	private String from;
	/**
	 * Shared by both scan branches and rebuilt on every tap.
	 */
	private Intent intent;

	@Override
	protected void initPages() {
		title.setText("扫码签到");
		trans_number = getIntent().getStringExtra("trans_number");
		from = getIntent().getStringExtra("from");
	}

	@Event({R.id.back,R.id.tv_arrive_scan,R.id.tv_leave_scan})
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_arrive_scan:// 进站扫码
			intent = new Intent(this, CaptureV2Activity.class);
			// These mode strings are the same values ScanSignSummitActivity compares its
			// choice_from extra against to send record_type in or out.
			intent.putExtra(UniqueKey.SCAN.toString(), "FROM_SCAN_CENTER_ARRIVE");
			intent.putExtra("trans_number", trans_number);
			intent.putExtra("from_view", from);
			startActivity(intent);
			break;
		case R.id.tv_leave_scan: // 离站扫码
			intent = new Intent(this, CaptureV2Activity.class);
			intent.putExtra(UniqueKey.SCAN.toString(), "FROM_SCAN_CENTER_LEAVE");
			intent.putExtra("trans_number", trans_number);
			intent.putExtra("from_view", from);
			startActivity(intent);
			break;
		}
	}
}
