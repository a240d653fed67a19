/*
 * Reuses the parent report form but hides the typed-text input and shows a tappable row that opens
 * a list dialog of six weather kinds. The chosen kind is written into tv_content, and getContent
 * returns that text trimmed instead of the typed input.
 */
package com.talnelin.camel.ui.v04;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Bad-weather report (2100): the same form as ExceptionModelOneActivity, with the weather kind
 * chosen from a list instead of a typed description.
 */
public class ExceptionModelTwoActivity extends ExceptionModelOneActivity {
    private static final CharSequence[] WEATHERS = {"大雨", "大雾", "大雪", "狂风", "滑坡", "结冰"};

    @Override
    protected void initPages() {
        // Runs first so the title, type, tip and view settings below replace whatever the parent's
        // setup assigned.
        super.initPages();
        title.setText("异常天气");
        report_type = "2100";
        emptyTip = "请选择天气状况";
        et_input.setVisibility(View.GONE);
        rela_event.setVisibility(View.VISIBLE);
        rela_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ExceptionModelTwoActivity.this).setItems(WEATHERS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_content.setText(WEATHERS[which]);
                    }
                }).show();
            }
        });
    }

    @Override
    protected String getContent() {
        return tv_content.getText().toString().trim();
    }
}
