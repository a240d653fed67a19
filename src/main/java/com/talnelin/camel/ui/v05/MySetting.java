/*
 * Profile hub screen: shows the stored full name and, on each resume, loads the avatar and the
 * vehicle-binding status. Taps route to the profile editor, QR code, vehicle-binding and about
 * screens. MobclickAgent records an event on entering and on opening the QR code.
 */
package com.talnelin.camel.ui.v05;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.customview.CircleImageView;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v03.AboutUsActivity;
import com.talnelin.camel.ui.v03.CaptureV2Activity;
import com.talnelin.camel.ui.v03.MyAccountActivity;
import com.talnelin.camel.ui.v03.ViewBindVehicleActivity;
import com.talnelin.camel.util.Utils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_myinfo)
public class MySetting extends BaseActivity {
	@ViewInject(R.id.head)
	private CircleImageView head;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.name)
	private TextView name;
	@ViewInject(R.id.tv_bindStatus)
	private TextView tv_bindStatus;
	/**
	 * Reused by both vehicle-binding intents in onClick.
	 */
	Intent i;

	@Override
	protected void initPages() {
		MobclickAgent.onEvent(mContext, "enter_setting");
		title.setText("我的");
		name.setText(mgr.getVal(UniqueKey.FULL_NAME));

	}

	@Override
	public String getName() {
		return "MySetting";
	}

	@Override
	public void onResume() {
		super.onResume();
		HttpConstant hc = new HttpConstant();
		Picasso.with(this)
				.load(hc.getAppSvrAddr()
						+ "v2/media/photo?file="
						+ mgr.getVal(UniqueKey.PHOTO_URL, "") + "&token="
						+ mgr.getVal(UniqueKey.TOKEN)).placeholder(R.drawable.head)
				.error(R.drawable.head).into(head);
		// Recomputed on every resume, so a plate stored while another screen was open shows on
		// return.
		checkIsBind();
	}

	/**
	 * Whether mgr holds a non-empty PLATE, as last set by checkIsBind; decides which binding
	 * screen onClick opens.
	 */
	private boolean isBind = false;

	private void checkIsBind() {
		// TextUtils.isEmpty treats null and "" alike, so a missing plate counts as unbound.
		if (!TextUtils.isEmpty(mgr.getVal(UniqueKey.PLATE))) {
			isBind = true;
			tv_bindStatus.setText("已绑定车辆" + mgr.getVal(UniqueKey.PLATE));
		} else {
			isBind = false;
			tv_bindStatus.setText("未绑定");
		}
	}

	@Event(value = { R.id.back, R.id.rela_edit_myinfo, R.id.rela_bindVehicle,
			R.id.rela_aboutus, R.id.rela_my_qrcode, R.id.rela_good_before })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rela_edit_myinfo:
			// 编辑我的信息
			startActivity(new Intent(MySetting.this, MyAccountActivity.class));
			break;
		case R.id.rela_my_qrcode:
			// 我的二维码
			MobclickAgent.onEvent(mContext, "enter_qr_code");
			startActivity(new Intent(MySetting.this, MyQRCodeActivity.class));
			break;

		case R.id.rela_bindVehicle:
			// 绑定车辆
			if (Utils.isConnected(mContext)) {
				// Bound users open ViewBindVehicleActivity with BIND=FROM_VIEW, unbound users open
				// CaptureV2Activity with SCAN=FROM_MINE, and both also pass from=FROM_MINE.
				if (isBind) {
					// 已经绑定车辆，浏览该车辆信息
					i = new Intent(MySetting.this, ViewBindVehicleActivity.class);
					i.putExtra(UniqueKey.BIND.toString(), "FROM_VIEW");
					i.putExtra("from", "FROM_MINE");
					startActivity(i);
				} else {
					// 尚未绑定车辆，去扫码绑定车辆
					i = new Intent(MySetting.this, CaptureV2Activity.class);
					i.putExtra(UniqueKey.SCAN.toString(), "FROM_MINE");
					i.putExtra("from", "FROM_MINE");
					startActivity(i);
				}
			} else {
				toastCenter("当前网络不可用，请检查你的网络");
			}
			break;

		case R.id.rela_aboutus:
			// 关于我们
			startActivity(new Intent(MySetting.this, AboutUsActivity.class));
			break;
		}
	}
}
