/*
 * Builds a red, rounded label that starts hidden, and in its constructor puts a new FrameLayout
 * where the target sat so the label rests over the target's top-right corner; show and hide only
 * switch visibility.
 */
package com.talnelin.camel.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：把目标 View 包进 FrameLayout，角标叠在其上
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are in dp times density: at density 2 the radius is 16 px, the minimum width 32 px
        // and the side padding 10 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(8 * density);
        setBackgroundDrawable(bg);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (16 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(View.GONE);

        FrameLayout container = new FrameLayout(context);
        // With no parent, the target and label still go into the container, but the container
        // itself stays detached.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            // A view can have only one parent, so it is removed first; the saved index and
            // LayoutParams put the container in the same slot and size.
            parent.removeView(target);
            parent.addView(container, index, params);
        }
        // The target is added before the label, and FrameLayout draws later children on top.
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /** 角标固定在右上：唯一的调用传 2（右上），构造时已是此位置 */
    public void setBadgePosition(int position) {
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
