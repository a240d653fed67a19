/*
 * Lists reports saved in the local LitePal store as ExceptionBean rows and resubmits them to the
 * v2/reports/id endpoint. initPages loads every stored row into mAllEBList and the rows with
 * end_time above zero into mEndEBList, which the adapter shows. A row's resend button, or the
 * title button for every stored row, goes through reSummit. reSummit sends the bean's fields plus
 * any photo files that exist as a multipart request. When the server answers 1000 or 1308, the row
 * is deleted by uuid, and refreshList reloads both lists and has the adapter redraw.
 */
package com.talnelin.camel.ui.v04;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.Bimp;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.ImagesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

//草稿箱
@ContentView(R.layout.activity_draftbox)
public class DraftBoxActivity extends BaseActivity {

	public static final String TAG = DraftBoxActivity.class.getSimpleName();

	@ViewInject(R.id.emptyView)
	private LinearLayout emptyView;

	@ViewInject(R.id.title)
	private TextView title;

	@ViewInject(R.id.btn_title_right)
	private TextView btn_title_right;

	@ViewInject(R.id.list)
	private ListView listview;

	@ViewInject(R.id.img)
	private ImageView img;

	private MyAdapter myAdapter;

	/**
	 * mAllEBList holds every stored row and feeds the title-button resend; mEndEBList holds only
	 * rows with end_time above zero and is what the list shows.
	 */
	List<ExceptionBean> mAllEBList, mEndEBList;
	
	/**
	 * Formats millisecond timestamps both for the request fields and for each row's time label.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void initPages() {

		title.setText("草稿箱");
		// The title button is hidden, though it is still styled as the "一键重传" resend-all button
		// and handled in onClick.
		btn_title_right.setVisibility(View.GONE);
		btn_title_right.setText("一键重传");
		btn_title_right.setTextSize(16);
		btn_title_right.setPadding(20, 12, 20, 12);
		btn_title_right.setBackgroundResource(R.drawable.bg_orange_radius);
		btn_title_right.setTextColor(getResources().getColor(R.color.text));
		// The ListView shows emptyView while it has no adapter or the adapter is empty.
		listview.setEmptyView(emptyView);

		Connector.getDatabase();
		mAllEBList = DataSupport.findAll(ExceptionBean.class);
		mEndEBList = DataSupport.where("end_time > ?", "0").find(ExceptionBean.class);
		// The adapter is created only when such rows exist; otherwise no adapter is set and the
		// empty view stays.
		if (mEndEBList != null && mEndEBList.size() > 0) {
			myAdapter = new MyAdapter(mEndEBList);
			listview.setAdapter(myAdapter);
		}

	}

	@Event(value = { R.id.back, R.id.btn_title_right })
	private void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			// Clears the static Bimp.tempSelectBitmaps list before closing the screen.
			Bimp.tempSelectBitmaps.clear();
			finish();
			break;

		case R.id.btn_title_right:
			// Sends one request per stored row, including rows without an end time, all at once. A
			// null button means no icon changes, and each success shows its own dialog.
			for (int i = 0; i < mAllEBList.size(); i++) {
				reSummit(mAllEBList.get(i), null);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * btn_resend is the row's button, whose icon is restored on failure; it is null when the call
	 * comes from the title button.
	 */
	private void reSummit(ExceptionBean item, final ImageView btn_resend) {
		RequestParams params = new RequestParams();
		try {
			params.put("token", mgr.getVal(UniqueKey.TOKEN));
			params.put("trans_number", item.getTrans_number());
			params.put("content", item.getContent());
			// Missing coordinates are sent as empty strings, and both address fields are always
			// sent empty.
			params.put("start_lon", (TextUtils.isEmpty(item.getS_lon()) ? "" : item.getS_lon()));
			params.put("start_lat", (TextUtils.isEmpty(item.getS_lat()) ? "" : item.getS_lat()));
			params.put("start_address", "");
			params.put("switch_type", item.getSwitch_type());
			params.put("start_time", TextUtils.isEmpty(item.getStart_time() + "") ? "" : sdf.format(new Date(item.getStart_time())));
			params.put("uuid", item.getUuid());

			params.put("end_lon", (TextUtils.isEmpty(item.getE_lon()) ? "" : item.getE_lon()));
			params.put("end_lat", (TextUtils.isEmpty(item.getE_lat()) ? "" : item.getE_lat()));
			params.put("end_address", "");

			params.put("end_time", TextUtils.isEmpty(item.getEnd_time() + "") ? "" : sdf.format(new Date(item.getEnd_time())));
			params.put("report_type", item.getReport_type());
			// Each semicolon-separated local path that names a file becomes a multipart field
			// file0, file1, and so on; a missing file is skipped, so the others still go.
			if (!TextUtils.isEmpty(item.getUrls())) {
				String[] temp_urls = item.getUrls().split(";");
				for (int i = 0; i < temp_urls.length; i++) {
					File file = new File(temp_urls[i]);
					if (file.exists()) {
						params.put("file" + i, file);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		ApiCaller.call(mContext, "v2/reports/id", params, true, false, true, new ApiCaller.AHandler(mContext, true, null, null) {
			@Override
			protected void onOk(String data) {
				super.onOk(data);
				try {

					SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
					// On success, the row is deleted and the button icon restored only when the
					// dialog's button is clicked.
					if (response.code.equals("1000")) {

						DialogUtil.inform(DraftBoxActivity.this.mContext, "提交成功！", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clearData(item);
								if (btn_resend != null) {
									btn_resend.setImageResource(R.drawable.btn_resend);
								}
							}
						});

					} else if (response.code.equals("1308")) {

						// Code 1308 deletes the local row at once, with no dialog.
						clearData(item);

					} else if (response.code.equals("1101")) {
						// 账号过期
						DialogUtil.inform(DraftBoxActivity.this, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DraftBoxActivity.this.exit();
							}
						});
					} else if (response.code.equals("1103")) {
						// 下线通知
						DialogUtil.inform(DraftBoxActivity.this, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DraftBoxActivity.this.exit();
							}
						});
					} else {
						// Any other code restores the icon, shows errmsg and reloads the list when
						// the dialog's button is clicked.
						if (btn_resend != null) {
							btn_resend.setImageResource(R.drawable.btn_resend);
						}
						DialogUtil.inform(DraftBoxActivity.this.mContext, response.errmsg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								refreshList();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				DraftBoxActivity.this.toast("网络连接失败，请检查网络");
				if (btn_resend != null) {
					btn_resend.setImageResource(R.drawable.btn_resend);
				}
			}
		});
	}

	/**
	 * Deletes every stored row with the bean's uuid, clears the static bitmap list, then reloads
	 * both lists.
	 */
	private void clearData(ExceptionBean item) {
		Connector.getDatabase();
		DataSupport.deleteAll(ExceptionBean.class, "uuid = ?", item.getUuid());
		Bimp.tempSelectBitmaps.clear();
		refreshList();
	}

	/**
	 * Reloads both lists, so the title-button resend also stops seeing deleted rows, and hands the
	 * shown list to the adapter.
	 */
	private void refreshList() {
		Connector.getDatabase();
		mEndEBList = DataSupport.where("end_time > ?", "0").find(ExceptionBean.class);
		mAllEBList = DataSupport.findAll(ExceptionBean.class);
		myAdapter.refreshData(mEndEBList);
	}

	/**
	 * Photo-path slots used by getView. add(i, …) inserts, and get(i) right after returns that
	 * same path, so older entries never reach a view. For example, after "a;b" the list is [a, b],
	 * and binding "c" next gives [c, a, b] with get(0) = "c".
	 */
	private List<String> urlList = new ArrayList<String>();

	class MyAdapter extends BaseAdapter {
		private List<ExceptionBean> list;

		public MyAdapter(List<ExceptionBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps in the newly loaded list and asks the list view to redraw; myAdapter is this same
		 * instance.
		 */
		public void refreshData(List<ExceptionBean> list) {
			this.list = list;
			myAdapter.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.draftbox_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ExceptionBean item = list.get(position);

			// The time label uses start_time, and the address label shows the start latitude and
			// longitude rather than a place name.
			holder.time.setText(sdf.format(new Date(item.getStart_time())));
			holder.content.setText(item.getContent());
			holder.address.setText(item.getS_lat() + "," + item.getS_lon());

			final ViewHolder resendHolder = holder;
			// Every bind resets the icon, so a recycled row never keeps another row's loading
			// state.
			holder.resend.setImageResource(R.drawable.btn_resend);
			holder.resend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loading icon stays until the request's callback restores it or the row
					// is bound again.
					resendHolder.resend.setImageResource(R.drawable.abnormal_loading);
					reSummit(item, resendHolder.resend);
				}
			});

			// An empty or missing urls value gives no paths. The isEmpty check below is what
			// hides all images in that case.
			String[] urls = TextUtils.isEmpty(item.getUrls()) ? new String[0] : item.getUrls().split(";");

			if (TextUtils.isEmpty(item.getUrls())) {
				for (int i = 0; i < 3; i++) {
					holder.ivLists.get(i).setVisibility(View.GONE);
				}
			} else {

				for (int i = 0; i < 3; i++) {

					try {
						// Slots past the number of paths are hidden, and paths past the third are
						// ignored; for example, "a;b" shows img0 and img1 and hides img2.
						if (i < urls.length) {
							urlList.add(i, urls[i] == null ? "" : urls[i]);
							holder.ivLists.get(i).setVisibility(View.VISIBLE);
							holder.ivLists.get(i).setTag(urlList.get(i));
							if (holder.ivLists.get(i).getTag() != null && holder.ivLists.get(i).getTag().equals(urlList.get(i))) {
								// The bitmap is read from the local file path through ImagesUtils
								// rather than fetched from the server.
								holder.ivLists.get(i).setImageBitmap(ImagesUtils.getLocalBitmap(urlList.get(i)));
								holder.ivLists.get(i).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								});
							}

						} else {
							holder.ivLists.get(i).setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's views; ivLists keeps img0, img1 and img2 in order, so index i matches path i.
	 */
	private static class ViewHolder {
		public TextView address;
		public TextView content;
		public TextView time;
		public ImageView img0, img1, img2;
		public ImageView resend;
		public List<ImageView> ivLists;

		ViewHolder(View view) {
			img0 = (ImageView) view.findViewById(R.id.img0);
			img1 = (ImageView) view.findViewById(R.id.img1);
			img2 = (ImageView) view.findViewById(R.id.img2);
			address = (TextView) view.findViewById(R.id.address);
			content = (TextView) view.findViewById(R.id.content);
			time = (TextView) view.findViewById(R.id.time);
			resend = (ImageView) view.findViewById(R.id.btn_resend);
			ivLists = new ArrayList<>();
			ivLists.add(img0);
			ivLists.add(img1);
			ivLists.add(img2);
		}
	}

}
