/*
 * Sets the view's layout height on each frame from the interpolated time, either growing from 0 to
 * a height measured up front or shrinking from its current height, and sets WRAP_CONTENT at the
 * end.
 */
package com.talnelin.camel.customview;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 布局展开/收起动画：高度在 0 与内容高度之间变化
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final boolean expand;
    private final int fullHeight;

    public ExpandAnimation(View view, int duration, boolean expand) {
        this.view = view;
        this.expand = expand;
        setDuration(duration);
        if (expand) {
            // 收起时未布局，按父布局宽度测量内容高度
            View parent = (View) view.getParent();
            // The parent must already be laid out; its inner width fixes the width, and an
            // UNSPECIFIED height lets the content report its natural height.
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
            // The height is zeroed before the view becomes VISIBLE, so the first frame does not
            // show it at full size.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            fullHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (interpolatedTime >= 1f) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            float ratio = expand ? interpolatedTime : 1f - interpolatedTime;
            // E.g. collapsing from 300 at time 0.25 gives 225.
            params.height = (int) (fullHeight * ratio);
        }
        view.requestLayout();
    }
}
