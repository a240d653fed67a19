/*
 * Splits photo_url on ';' into server file names and gives the ViewPager one Picasso-loaded
 * ImageView per name, made when the pager asks for it and removed when the pager drops the page.
 * The title shows the 1-based page and the total, set for the start position and again on each
 * change.
 */
package com.talnelin.camel.ui.v03;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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
 * Full-screen, swipeable photos of a waybill event ("photo_url" is a ';'-joined list of server
 * file names), opened at "position".
 */
@ContentView(R.layout.activity_preview)
public class PreviewActivity extends BaseActivity {
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.pager)
    private ViewPager pager;

    private String[] urls;

    @Override
    protected void initPages() {
        // String.split drops trailing empties: "a;b;" gives two pages, while an empty extra still
        // gives one page with an empty name.
        urls = getIntent().getStringExtra("photo_url").split(";");
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, as returned from instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(PreviewActivity.this);
                Picasso.with(PreviewActivity.this).load(new HttpConstant().getAppSvrAddr() + "v2/media/photo?file="
                        + urls[position] + "&token=" + mgr.getVal(UniqueKey.TOKEN))
                        .placeholder(R.drawable.timeline_img_default)
                        .error(R.drawable.timeline_img_default)
                        .into(iv);
                // The pager does not add pages itself; this addView pairs with removeView in
                // destroyItem.
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                title.setText((position + 1) + "/" + urls.length);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        pager.setCurrentItem(position);
        // Set directly as well, so the title is right even if no page-change callback fires for
        // the start position; e.g. position 0 of 3 shows 1/3.
        title.setText((position + 1) + "/" + urls.length);
    }

    @Event(R.id.back)
    private void onClick(View v) {
        finish();
    }
}
