/*
 * Shows the event timeline of one waybill, whose number arrives as the TRANS_NO intent extra. The
 * overrides give the list base class the endpoint path, the token and trans_number parameters, the
 * layout and the adapter. onDataHandle turns the JSON reply into rows through onPageLoaded, or
 * into a message or dialog. Each time the screen resumes it checks the local LitePal store for
 * ExceptionBean rows with end_time above zero; if any exist it shows a banner that opens
 * DraftBoxActivity. The adapter draws each event as a timeline row with up to three server photos
 * loaded by Picasso.
 */
package com.talnelin.camel.ui.v03;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.WaybillEventResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.ActivityWithTitleAndList;
import com.talnelin.camel.ui.v04.DraftBoxActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.Event;

//运输日志
public class WaybillEventActivity extends ActivityWithTitleAndList {

	public static final String TAG = WaybillEventActivity.class.getSimpleName();
	/**
	 * Intent extra key read in setup; its value is sent to the server as trans_number.
	 */
	public static final String TRANS_NO = "TRANS_NO";

	private String trans_no;
	/**
	 * Banner that is visible only while the local store holds report rows with end_time above
	 * zero.
	 */
	private RelativeLayout rela_warning;

	@Override
	protected void findViews() {
		super.findViews();

		rela_warning = (RelativeLayout) findViewById(R.id.rela_warning);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Makes sure the LitePal database is open before it is queried.
		Connector.getDatabase();
		// This is the same condition DraftBoxActivity uses for its list, so the banner shows
		// exactly when that screen has rows. Running the check in onResume updates the banner
		// after returning from there.
		List<ExceptionBean> lists = DataSupport.where("end_time > ?", "0").find(ExceptionBean.class);
		if (lists != null && lists.size() > 0) {
			rela_warning.setVisibility(View.VISIBLE);
		} else {
			rela_warning.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setup() {
		super.setup();
		trans_no = getIntent().getStringExtra(TRANS_NO);
		initUrlList();
	}

	/**
	 * Three photo-name slots shared by every row the adapter binds; getView resets them with
	 * initUrlList before filling them.
	 */
	private List<String> urlList;

	/**
	 * Creates the list on first use and leaves it at exactly three empty strings, so get(0..2) is
	 * always valid.
	 */
	private void initUrlList() {
		if (urlList == null) {
			urlList = new ArrayList<>();
		}
		urlList.clear();
		for (int i = 0; i < 3; i++) {
			urlList.add(i, "");
		}
	}

	@Override
	protected MyAdapter<WaybillEventResponse.Data> newAdapter() {
		return new MyAdapter<>(this);
	}

	@Override
	protected String api() {
		return "v2/reports";
	}

	@Override
	protected int getLayout() {
		return R.layout.exception_layout;
	}

	@Override
	protected RequestParams params() {
		RequestParams params = new RequestParams();
		params.put("token", mgr.getVal(UniqueKey.TOKEN));
		params.put("trans_number", trans_no);
		return params;
	}

	@Override
	protected boolean getRequestMode() {
		return false;
	}

	@Override
	protected void changeLv(ListView listView) {
		super.changeLv(listView);
		// A divider height of zero draws consecutive timeline rows without a gap between them.
		listView.setDividerHeight(0);
	}

	@Override
	protected void onDataHandle(String data) {
		try {
			// A null code makes equals throw, and that lands in the catch below just like a parse
			// error.
			WaybillEventResponse response = JSON.parseObject(data, WaybillEventResponse.class);
			if (response.code.equals("1000")) {
				// 成功
				if (response.data != null && response.data.size() > 0) {
					onPageLoaded(response.data);
				}
			} else if (response.code.equals("1008")) {
				emptyText.setText("未获取到运单信息");
				toast("未获取到运单信息");
			} else if (response.code.equals("1101")) {
				// 账号过期
				DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
			} else if (response.code.equals("1103")) {
				// 下线通知
				DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
			} else {
				// 其他错误
				DialogUtil.inform(mContext, response.errmsg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			emptyText.setText("加载失败");
			toast("数据解析失败");
		}
	}

	@Override
	protected void initPages() {
		// Only records an analytics event on entry.
		MobclickAgent.onEvent(mContext, "enter_waybill_event");
	}

	@Override
	public String getName() {
		return "WaybillEventActivity";
	}

	@Override
	protected String getTitleText() {
		return "运输日志";
	}

	/**
	 * btn_title_right is bound here, but it falls through to default and does nothing.
	 */
	@Event(value = { R.id.btn_title_right, R.id.back, R.id.rela_warning })
	private void onClick(View v) {
		switch (v.getId()) {
		// Opens the draft box; the banner is checked again in onResume on return.
		case R.id.rela_warning:
			Intent i = new Intent(mContext, DraftBoxActivity.class);
			startActivity(i);
			break;
			
		case R.id.back:
			onBackPressed();
			break;
			
		default:
			break;
		}

	}

	public class MyAdapter<T> extends ActivityWithTitleAndList.MyAdapter<WaybillEventResponse.Data> {

		public MyAdapter(Context ctx) {
			super(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.waybillevent_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final WaybillEventResponse.Data item = data.get(position);

			// The first row is the newest point: it gets the current icon and its upper connecting
			// line is hidden. Every other row shows the line and the plain point icon.
			if (position == 0) {
				holder.line.setVisibility(View.INVISIBLE);
				holder.dot.setImageResource(R.drawable.timeline_ico_current);
			} else {
				holder.line.setVisibility(View.VISIBLE);
				holder.dot.setImageResource(R.drawable.timeline_ico_point);
			}

			// Reset here because a recycled view may still have the time block hidden from an
			// event_type "0" row.
			holder.linear_time.setVisibility(View.VISIBLE);

			holder.time.setText(item.event_time == null ? "" : item.event_time);
			// The label stays even when the value is empty; for example, an empty end_time shows
			// just "结束时间：".
			holder.start_time.setText(TextUtils.isEmpty(item.start_time) ? "开始时间：" : "开始时间：" + item.start_time);
			holder.end_time.setText(TextUtils.isEmpty(item.end_time) ? "结束时间：" : "结束时间：" + item.end_time);
			holder.duration_time.setText(TextUtils.isEmpty(item.duration_time) ? "总计时长：" : "总计时长：" + item.duration_time);
			holder.content.setText(item.content);
			//扫描0， 人工1
			if (item.event_type.equals("0")) {
				holder.linear_time.setVisibility(View.GONE);
				holder.address.setText(item.address);
				if (!TextUtils.isEmpty(item.address)) {
					holder.address.setVisibility(View.VISIBLE);
					holder.loc.setVisibility(View.VISIBLE);
				} else {
					holder.address.setVisibility(View.GONE);
					holder.loc.setVisibility(View.GONE);
				}
			} else if (item.event_type.equals("1")) {
				holder.address.setVisibility(View.VISIBLE);
				holder.loc.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(item.address)) {
					holder.address.setText("无");
				} else {
					holder.address.setText(item.address);
				}
			}
			holder.operator.setText("操作人：" + item.operator);

			// With no photo string, all three image slots are hidden.
			if (TextUtils.isEmpty(item.photo_urls)) {
				for (ImageView iv : holder.ivLists) {
					iv.setVisibility(View.GONE);
				}
			} else {
				try {
					String[] urls = item.photo_urls.split(";");
					if (TextUtils.isEmpty(item.photo_urls)) {
						for (int i = 0; i < urls.length; i++) {
							holder.ivLists.get(i).setVisibility(View.GONE);
						}
					} else {
						initUrlList();
						for (int i = 0; i < 3; i++) {
							try {
								// add inserts rather than replaces, and a missing urls[i] throws
								// and is caught. For "a;b" the slots read a, b, then "" at index 2
								// because urls[2] throws, so images 0 and 1 show and image 2 is
								// hidden. Names past the third are ignored.
								urlList.add(i, urls[i] == null ? "" : urls[i]);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!TextUtils.isEmpty(urlList.get(i))) {

								holder.ivLists.get(i).setVisibility(View.VISIBLE);
								// The tag records the photo name this view is meant to show.
								holder.ivLists.get(i).setTag(urlList.get(i));
								if (holder.ivLists.get(i).getTag() != null && holder.ivLists.get(i).getTag().equals(urlList.get(i))) {
									// The request URL is the app server address plus
									// v2/media/photo?file=<name>&token=<token>. The image is
									// resized to a 50 dp square and centre-cropped, and the
									// default timeline drawable shows while loading and on error.
									Picasso.with(context).load(new HttpConstant().getAppSvrAddr() + "v2/media/photo?file="
											+ urlList.get(i) + "&token=" + mgr.getVal(UniqueKey.TOKEN))
											.resize(Utils.dpToPx(mContext, 50), Utils.dpToPx(mContext, 50))
											.centerCrop()
											.placeholder(R.drawable.timeline_img_default)
											.error(R.drawable.timeline_img_default)
											.into(holder.ivLists.get(i));
								}

								// Copy of i for the listener; the preview receives the full
								// semicolon-separated photo string and the tapped index.
								final int finalI = i;
								holder.ivLists.get(i).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent it = new Intent(WaybillEventActivity.this, PreviewActivity.class);
										it.putExtra("photo_url", item.photo_urls);
										it.putExtra("position", finalI);
										startActivity(it);
									}
								});

							} else {
								holder.ivLists.get(i).setVisibility(View.GONE);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return convertView;
		}

	}

	/**
	 * Caches a row's views; ivLists keeps img0, img1 and img2 in order, so index i in getView is
	 * photo slot i.
	 */
	private static class ViewHolder {
		public ImageView dot, loc;
		public TextView operator, address, content, time, start_time, end_time, duration_time;
		public View line;
		public ImageView img0, img1, img2;
		public List<ImageView> ivLists;
		public LinearLayout linear_time;

		ViewHolder(View view) {
			dot = (ImageView) view.findViewById(R.id.dot);
			img0 = (ImageView) view.findViewById(R.id.img0);
			img1 = (ImageView) view.findViewById(R.id.img1);
			img2 = (ImageView) view.findViewById(R.id.img2);
			loc = (ImageView) view.findViewById(R.id.loc);
			operator = (TextView) view.findViewById(R.id.operator);

			line = view.findViewById(R.id.top_line);
			address = (TextView) view.findViewById(R.id.address);
			content = (TextView) view.findViewById(R.id.content);
			linear_time = (LinearLayout) view.findViewById(R.id.linear_time);
			time = (TextView) view.findViewById(R.id.time);
			start_time = (TextView) view.findViewById(R.id.start_time);
			end_time = (TextView) view.findViewById(R.id.end_time);
			duration_time = (TextView) view.findViewById(R.id.duration_time);
			ivLists = new ArrayList<>();
			ivLists.add(img0);
			ivLists.add(img1);
			ivLists.add(img2);
		}

	}

}
