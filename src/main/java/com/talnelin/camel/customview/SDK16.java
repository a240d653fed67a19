package com.talnelin.camel.customview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 *
 * SDK16 相关操作
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

    /**
     * Call postOnAnimation(Runnable) on a view.
     *
     * @param view
     *            The view.
     * @param runnable
     *            The runnable.
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        // View.postOnAnimation exists only from API 16, so callers must check the SDK level before
        // calling this.
        view.postOnAnimation(runnable);
    }

}
