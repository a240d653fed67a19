/*
 * Fills a ListView from a bundled JSON file and shows up to three thumbnails per row. initPages
 * parses test_list.json into Response and hands its data list to ImageAdapter. For each row,
 * getView splits the row's semicolon-separated urls into the shared urlList and tags each
 * ImageView with its URL or the row position. It then loads the URL-tagged views through Picasso,
 * hiding any image that fails to load.
 */
package com.talnelin.camel.test;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.squareup.picasso.Picasso;
import com.talnelin.camel.R;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.FileUtils;
import com.talnelin.camel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_listview_test)
public class ListViewTest extends BaseActivity {
    /**
     * Scratch list shared by every getView call; initUrlList refills it per row, so it only
     * describes the row being bound.
     */
    private List<String> urlList;

    @ViewInject(R.id.list_view)
    private ListView list_view;

    /**
     * Keeps the three image views in order, so split URL i is shown in imgs.get(i).
     */
    private static class ViewHolder {
        public ImageView img0, img1, img2;
        public List<ImageView> imgs;
        ViewHolder(View view) {
            img0 = (ImageView) view.findViewById(R.id.image0);
            img1 = (ImageView) view.findViewById(R.id.image1);
            img2 = (ImageView) view.findViewById(R.id.image2);
            imgs = new ArrayList<>();
            imgs.clear();
            imgs.add(img0);
            imgs.add(img1);
            imgs.add(img2);
        }
    }

    private ImageAdapter adapter;

    @Override
    protected void initPages() {
        Response response = JSON.parseObject(FileUtils.readTestJson(mContext, "test_list.json"), Response.class);
        adapter = new ImageAdapter(response.data);
        list_view.setAdapter(adapter);
    }

    /**
     * Resets urlList to three empty strings, which serve as padding for rows with fewer than three
     * URLs.
     */
    private void initUrlList() {
        if (urlList == null) {
            urlList = new ArrayList<String>();
        }
        urlList.clear();
        for (int i = 0; i < 3; i++) {
            urlList.add(i, "");
        }
    }

    class ImageAdapter extends BaseAdapter {
        private ListView mListView;
        private List<Response.Data> urls;
        public ImageAdapter(List<Response.Data> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(mListView == null) {
                mListView = (ListView)parent;
            }
            View view = getLayoutInflater().inflate(R.layout.activity_listview_test_item, null);
            final ViewHolder holder = new ViewHolder(view);

            Response.Data item = urls.get(position);
            String[] urlsplit = item.urls.split(";");
            initUrlList();
            // add inserts rather than replaces: for urls "a;b" the list becomes [a, b, "", "",
            // ""], index 2 throws and is caught, and slots 0 to 2 read a, b and padding.
            for (int i = 0; i < 3; i++) {
                try {
                    urlList.add(i, urlsplit[i] == null ? "" : urlsplit[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each view's tag is its URL when one exists, otherwise the row position.
            for (int i = 0; i < 3; i++) {
                if(!TextUtils.isEmpty(urlList.get(i))) {
                    holder.imgs.get(i).setTag(urlList.get(i));
                } else {
                    holder.imgs.get(i).setTag(position);
                }
            }

            // Empty slots keep their inflated state; a view whose tag matches its URL is loaded at
            // 60 dp square, centre-cropped, with the default image as placeholder and error image.
            for (int i = 0; i < 3; i++) {
                if(TextUtils.isEmpty(urlList.get(i))) {
                } else {
                    if(holder.imgs.get(i).getTag() != null) {
                        if(holder.imgs.get(i).getTag().equals(urlList.get(i))) {
                            final int finalI = i;
                            Picasso.with(mContext)
                                    .load(urlList.get(i))
                                    .resize(Utils.dpToPx(mContext, 60), Utils.dpToPx(mContext, 60))
                                    .centerCrop()
                                    .placeholder(R.drawable.timeline_img_default).error(R.drawable.timeline_img_default)
                                    .into(holder.imgs.get(i), new com.squareup.picasso.Callback() {
                                // A successful load shows the view and a failed one hides it, so
                                // broken links leave no visible placeholder.
                                @Override
                                public void onSuccess() {
                                    holder.imgs.get(finalI).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    holder.imgs.get(finalI).setVisibility(View.GONE);
                                }
                            });
                        } else if(holder.imgs.get(i).getTag().equals(position)) {
                            holder.imgs.get(i).setVisibility(View.GONE);
                        } else {
                            holder.imgs.get(i).setVisibility(View.GONE);
                        }
                    } else {
                        holder.imgs.get(i).setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Shape fastjson parses test_list.json into; each Data's urls holds semicolon-separated image
     * URLs.
     */
    public static class Response {
        public String code, errmsg;
        public List<Data> data;
        public static class Data {
            public String urls;
        }
    }
}
