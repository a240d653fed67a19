/*
 * Shows a fixed title and a version line made of "V" plus the name from Utils.getVerName, and
 * closes on back.
 */
package com.talnelin.camel.ui.v03;

import android.view.View;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.Utils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * "About us": the app name and its version.
 */
@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.tv)
    private TextView tv;

    @Override
    protected void initPages() {
        title.setText("关于我们");
        // E.g. a version name of 2.1 shows 版本号：V2.1.
        tv.setText("版本号：V" + Utils.getVerName(this));
    }

    @Event(R.id.back)
    private void onClick(View v) {
        finish();
    }
}
