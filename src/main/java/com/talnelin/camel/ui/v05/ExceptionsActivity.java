/*
 * Shows the disclaimer screen with its back button hidden, so the start button is the only way
 * forward: tapping it saves FIRST_LOGIN as "TRUE" through mgr and opens LoginActivity.
 */
package com.talnelin.camel.ui.v05;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.common.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_exceptions)
public class ExceptionsActivity extends BaseActivity {
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.tv_start)
	private TextView tv_start;

	@Override
	protected void initPages() {
		title.setText("运盟免责声明");
		back.setVisibility(View.GONE);

		tv_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written before login opens, and this screen is not finished, so it
				// stays on the back stack beneath LoginActivity.
				mgr.putString(UniqueKey.FIRST_LOGIN, "TRUE");
				startActivity(new Intent(mContext, LoginActivity.class));
			}
		});
	}
}
