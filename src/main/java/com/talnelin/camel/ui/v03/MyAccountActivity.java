/*
 * Fills the title, name and phone from stored account values and loads the avatar with Picasso
 * from the server's photo endpoint, showing the default head image while it loads or if it fails.
 */
package com.talnelin.camel.ui.v03;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The driver's account as stored at login: avatar, name and phone.
 */
@ContentView(R.layout.activity_my_account)
public class MyAccountActivity extends BaseActivity {
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.head)
    private ImageView head;
    @ViewInject(R.id.name)
    private TextView name;
    @ViewInject(R.id.tv_mobile)
    private TextView tv_mobile;

    @Override
    protected void initPages() {
        title.setText("我的账户");
        // getVal returns "" for unset keys, so missing values leave the fields blank.
        name.setText(mgr.getVal(UniqueKey.FULL_NAME));
        tv_mobile.setText(mgr.getVal(UniqueKey.APP_MOBILE));
        // E.g. a stored file a.jpg gives a URL ending in v2/media/photo?file=a.jpg&token= followed
        // by the stored token.
        Picasso.with(this)
                .load(new HttpConstant().getAppSvrAddr() + "v2/media/photo?file="
                        + mgr.getVal(UniqueKey.PHOTO_URL, "") + "&token=" + mgr.getVal(UniqueKey.TOKEN))
                .placeholder(R.drawable.head).error(R.drawable.head).into(head);
    }

    @Event(R.id.back)
    private void onClick(View v) {
        finish();
    }
}
