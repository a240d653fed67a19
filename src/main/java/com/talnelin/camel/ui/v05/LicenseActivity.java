/*
 * Shows the user registration agreement: a fixed title and a bundled HTML page from the app's
 * assets in a WebView. The xUtils annotations bind the layout and the title and web views, which
 * initPages then fills; tapping back closes the screen.
 */
package com.talnelin.camel.ui.v05;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.ui.common.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.license_activity)
public class LicenseActivity extends BaseActivity {
    @ViewInject(R.id.title)private TextView title;
    @ViewInject(R.id.webview)private WebView webview;

    @Override
    public void initPages() {
        title.setText("用户注册协议");
        webview.loadUrl("file:///android_asset/user_protocol.html");
    }

    /**
     * Only the back view is bound here, so the switch has one case.
     */
    @Event(R.id.back)
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
