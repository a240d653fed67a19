/*
 * Runs an ExpandAnimation over a LinearLayout with a duration argument of 200 and the flag !bHide.
 * When the animation ends, it sets the layout to GONE if bHide is true and to VISIBLE otherwise.
 */
package com.talnelin.camel.customview;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 *
 * 布局展开/收起动画
 */
public class ViewHelper {
    public static void showOpLayout(final LinearLayout layout, final boolean bHide) {

        Animation.AnimationListener listener = null;

        //闭合动画
        final ExpandAnimation expandAni = new ExpandAnimation(layout, 200, !bHide);

        listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Visibility changes only in onAnimationEnd. A hide call therefore leaves the
                // layout visible while its animation runs.
                if(bHide)
                    layout.setVisibility(View.GONE);
                else
                    layout.setVisibility(View.VISIBLE);
            }
        };

        //Animation listener to expand/hide
        expandAni.setAnimationListener(listener);

        layout.startAnimation(expandAni);
    }
}
