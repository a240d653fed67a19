/*
 * Wraps AlertDialog.Builder in overloads that each build and show one message dialog at once. They
 * differ only in title, button labels, button listeners and whether the dialog can be cancelled;
 * OK and CANCEL are the default Chinese labels.
 */
package com.talnelin.camel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

/**
 * 提示对话框
 */
public class DialogUtil {

    private static final String OK = "确定";
    private static final String CANCEL = "取消";

    /** 只有一个“确定”按钮，点击关闭 */
    public static void inform(Context ctx, String msg) {
        // A null listener leaves the button to just dismiss the dialog.
        inform(ctx, msg, null);
    }

    /** “确定”按钮执行 onOk */
    public static void inform(Context ctx, String msg, OnClickListener onOk) {
        new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(OK, onOk).show();
    }

    /** “确定”执行 onOk，“取消”执行 onCancel */
    public static void inform(Context ctx, String msg, OnClickListener onOk, OnClickListener onCancel) {
        // Either listener may be null; that button then only dismisses.
        new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(OK, onOk)
                .setNegativeButton(CANCEL, onCancel).show();
    }

    /** 带标题，“确定”执行 onOk */
    public static void inform(Context ctx, String title, String msg, OnClickListener onOk) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(OK, onOk).show();
    }

    /** 带标题和一个自定义按钮，不可取消（如账号过期后返回登录） */
    public static void inform(Context ctx, String title, String msg, String buttonText, OnClickListener onClick) {
        // With setCancelable(false) neither back nor an outside tap closes it, so the button and
        // its listener are the only way out.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(buttonText, onClick).show();
    }

    /** 带标题和两个自定义按钮 */
    public static void inform(Context ctx, String title, String msg, String positiveText, String negativeText,
                              OnClickListener onPositive, OnClickListener onNegative) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(positiveText, onPositive)
                .setNegativeButton(negativeText, onNegative).show();
    }
}
