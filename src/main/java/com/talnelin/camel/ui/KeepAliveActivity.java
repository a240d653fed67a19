/*
 * Shrinks its own window to one pixel at the top-left corner, then registers itself with the
 * MonitorManager singleton so it can be finished from outside.
 */
package com.talnelin.camel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 息屏时保活用的 1 像素透明界面，由 MonitorManager 启动和关闭
 */
public class KeepAliveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // Registration happens only once onCreate runs, so a finish request made earlier finds
        // nothing.
        MonitorManager.getInstance().setKeepAliveActivity(this);
    }
}
