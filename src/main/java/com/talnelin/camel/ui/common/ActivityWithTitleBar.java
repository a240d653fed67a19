/*
 * Base screen that gives subclasses a shared title bar made of a title text, a left back image and
 * a right text button. onCreate sets the subclass layout, looks up the three bar views, then fills
 * them from the overridable getters. Clicks on the right button reach onBtnRightClick and clicks
 * on back reach onBackPressed. Subclasses supply getLayout and getTitleText, and the layout must
 * contain the title, back and btn_title_right ids, or findViews leaves nulls that setup then
 * dereferences.
 */
package com.talnelin.camel.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnelin.camel.R;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public abstract class ActivityWithTitleBar extends BaseActivity {
    private static final String TAG = ActivityWithTitleBar.class.getSimpleName();
    /**
     * Package-private, like btnLeft, and assigned only by findViews, so both are null until
     * onCreate has run it.
     */
    TextView title;

    ImageView btnLeft;

    protected TextView btnRight;


    protected void findViews() {
        title = (TextView) findViewById(R.id.title);
        btnLeft = (ImageView) findViewById(R.id.back);
        btnRight = (TextView) findViewById(R.id.btn_title_right);
    }

    protected void setup() {
        title.setText(getTitleText());
        // INVISIBLE keeps the back button's space in the layout, so hiding it does not collapse
        // the bar.
        btnLeft.setVisibility(showBtnLeft() ? View.VISIBLE : View.INVISIBLE);
        String btnRightText = getBtnRightText();
        btnRight.setText(btnRightText);
    }

    /**
     * 是否显示左边的返回按钮, 默认为显示
     */
    protected boolean showBtnLeft() {
        return true;
    }

    /**
     * 隐藏右按钮
     */
    protected void hideBtnRight() {
        // Like the other right-button helpers, this is only callable after onCreate has run
        // findViews; before that btnRight is null.
        btnRight.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示右按钮
     */
    protected void showBtnRight() {
        btnRight.setVisibility(View.VISIBLE);
    }

    /**
     * 设置右按钮 text
     */
    protected void setBtnRightText(String txt) {
        btnRight.setText(txt);
    }

    protected abstract String getTitleText();

    /**
     * 获取右按钮文本，默认为 "", 但不会隐藏
     * 如果默认不显示右按钮, app 设置隐藏即可
     */
    protected String getBtnRightText() {
        return "";
    }

    /**
     * Empty by default, so tapping the right button does nothing unless a subclass overrides this.
     */
    protected void onBtnRightClick(View v) {

    }

    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews, because findViewById only sees inflated
        // content. BaseActivity.onCreate, run just above, has already requested the no-title
        // feature, which Android requires before setContentView.
        setContentView(getLayout());
        findViews();
        x.view().inject(this);
        // setup dereferences the three bar fields, so it must follow findViews.
        setup();
    }

    protected void toastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Clicks are dispatched by view id: btn_title_right (the right button bound by findViews())
     * goes to onBtnRightClick and back to onBackPressed.
     */
    @Event({R.id.btn_title_right, R.id.back})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_title_right:
                onBtnRightClick(view);
                break;
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
    /** 关闭软键盘*/
    protected void doHideSoftInput() {
        // getCurrentFocus returns null when no view has focus; the catch turns the resulting
        // exception into a log line instead of a crash.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            Log.e(TAG, "隐藏软键盘发生错误：", ex);
        }
    }
}
