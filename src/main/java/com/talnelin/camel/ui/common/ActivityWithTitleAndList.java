/*
 * Runs a pull-to-refresh list screen whose items come from an API request made through ApiCaller.
 * A load can start from the first resume, a swipe, an activity result, scrolling to the end or a
 * footer tap. Every one of these paths reaches loadNextPage behind the isLoading flag, so only one
 * request runs at a time. The response goes to the subclass through onDataHandle, and the list
 * only changes when parsed items are handed to onPageLoaded, which replaces or appends them and
 * sets the footer. While the swipe spinner shows refreshing, the current load is treated as a
 * first-page load.
 */
package com.talnelin.camel.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the endpoint, parameters, request mode, response parsing and the adapter;
 * T_ITEM is the row type that the adapter holds.
 */
public abstract class ActivityWithTitleAndList<T_ITEM> extends ActivityWithTitleBar implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	private SwipeRefreshLayout mSwipeLayout;
	protected TextView emptyText;
	protected MyAdapter<T_ITEM> adapter;
	protected AccountMgr mgr;
	/**
	 * Counts resumes since onCreate. onResume only distinguishes the first resume (value 1) from
	 * all later ones.
	 */
	private long onResumeCounter;
	protected ListView lv;

	/**
	 * Footer states passed to updateFooterStatus: MORE shows a tappable "more" label, LOADING
	 * shows the spinner, and NO_MORE removes the footer.
	 */
	protected final int MORE = 0;
	protected final int LOADING = 1;
	protected final int NO_MORE = 2;
	/**
	 * Set by onPageLoaded when the last page has arrived, and cleared on failure. While it is
	 * true, neither scrolling nor a footer tap starts a load.
	 */
	private boolean noMore = false;
	private TextView footer_tv;
	private ProgressBar footer_progress;
	private View footView;
	private LinearLayout emptyView;
	/**
	 * Single-flight guard. It is set before a request starts and cleared only in the success and
	 * failure callbacks.
	 */
	private boolean isLoading = false;

	protected int lastFirstVisibleItem = 0;
	protected int maxVisibleItemCount = 0;
	/**
	 * Cleared once the user has scrolled about five screens down, so the next tap on the to-top
	 * button jumps instead of animating.
	 */
	protected boolean moveWithFlash = true;
	protected Button btn_to_top;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The views used below are assigned in findViews, so they must be set by the time
		// super.onCreate returns.
		super.onCreate(savedInstanceState);
		onResumeCounter = 0l;
		mgr = new AccountMgr(this);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		changeLv(lv);
		emptyText.setText("正在加载");
		lv.setEmptyView(emptyView);
		// The footer is added before setAdapter so the list already has it when the adapter is
		// attached.
		lv.addFooterView(footView);

		adapter = newAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers the last end position that triggered a load, so repeated scroll events at
			// the same end do not start the same request again.
			private int preLast;

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 当滑动ListView时，控制下拉刷新的显示与隐藏
				int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv
						.getChildAt(0).getTop();
				// Swiping is only enabled when the first row is at the very top. This keeps a pull
				// gesture in the middle of the list from starting a refresh.
				mSwipeLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
				// 当滑动ListView的item超过两屏的item时，控制回至首位按钮的显示与隐藏
				if (firstVisibleItem + visibleItemCount >= visibleItemCount * 2
						&& firstVisibleItem > lastFirstVisibleItem) {

					if (firstVisibleItem + visibleItemCount >= visibleItemCount * 5) {
						moveWithFlash = false;
					}
					btn_to_top.setVisibility(View.VISIBLE);
				} else if (firstVisibleItem + visibleItemCount < visibleItemCount * 2
						&& firstVisibleItem < lastFirstVisibleItem) {

					btn_to_top.setVisibility(View.GONE);
				}
				lastFirstVisibleItem = firstVisibleItem;

				final int lastItem = firstVisibleItem + visibleItemCount;
				// totalItemCount includes the footer view, so this is true once the last row or
				// the footer is on screen.
				if (lastItem == totalItemCount) {
					if (preLast != lastItem) {
						preLast = lastItem;
						if (!noMore) {
							if (loadByPage()) {
								tryLoadNextPage(true);
							}
						}
					}
				}
			}
		});
		btn_to_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!moveWithFlash) {
					lv.setSelection(0);
					moveWithFlash = true;
				} else {
					lv.smoothScrollToPosition(0);
				}

			}
		});

		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A footer tap loads even when loadByPage is false; in that case onPageLoaded
				// replaces the items instead of appending.
				if (!noMore) {
					tryLoadNextPage(true);
				}
			}
		});
	}

	@Override
	protected void findViews() {
		super.findViews();
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		footView = getLayoutInflater().inflate(R.layout.footer, null);
		footer_tv = (TextView) footView.findViewById(R.id.tv);
		footer_progress = (ProgressBar) footView.findViewById(R.id.progress);
		lv = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.empty_text);
		emptyView = (LinearLayout) findViewById(android.R.id.empty);
		btn_to_top = (Button) findViewById(R.id.btn_to_top);
	}

	protected void changeLv(ListView listView) {

	}

	@Override
	protected int getLayout() {
		return R.layout.activity_with_title_and_list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeCounter++;
		if (1l == onResumeCounter) {
			if (autoRefreshForFirstResume()) {
				pullToRefresh();
			}
		} else {
			if (autoRefreshForSecondAndLaterResume()) {
				pullToRefresh();
			}
		}

	}

	@Override
	public void onRefresh() {
		// By the time this listener fires, the swipe layout already shows refreshing. That means
		// this load counts as a first-page load even though it goes through tryLoadNextPage.
		tryLoadNextPage(false);
	}

	protected String getEmptyText() {
		return "未获取到运单信息";
	}

	protected abstract String api();

	protected abstract RequestParams params();

	protected abstract boolean getRequestMode();

	protected abstract void onDataHandle(String data);

	/**
	 * When false, scrolling to the end never loads, and every completed load removes the footer.
	 */
	protected boolean loadByPage() {
		return false;
	}

	protected abstract MyAdapter<T_ITEM> newAdapter();

	/**
	 * The footer-initiated load. It does not touch the spinner, so unless a swipe is showing,
	 * onPageLoaded appends and nextPageIndex counts from the items already held.
	 */
	protected void tryLoadNextPage(boolean showLoadingOnFooter) {
		if (!isLoading) {
			emptyText.setText("正在加载");
			if (showLoadingOnFooter) {
				updateFooterStatus(LOADING);
			}
			isLoading = true;

			loadNextPage();
		}
	}

	/**
	 * Turning the spinner on first marks this as a first-page load, so nextPageIndex returns 1 and
	 * onPageLoaded clears the old items.
	 */
	public void pullToRefresh() {
		if (!isLoading) {
			mSwipeLayout.setRefreshing(true);
			isLoading = true;
			loadNextPage();
		}
	}

	protected boolean autoRefreshForFirstResume() {
		return true;
	}

	protected boolean autoRefreshForSecondAndLaterResume() {
		return false;
	}

	private boolean isRefreshingFirstPage() {
		return mSwipeLayout.isRefreshing();
	}

	private void loadNextPage() {
		String api = api();
		RequestParams requestParams = params();
		ApiCaller.call(mContext, api, requestParams, getRequestMode(), false, false, new ApiCaller.AHandler(mContext,
				false, null, null) {

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// The spinner and isLoading are cleared only after super.onSuccess. If onOk is
				// reached from there, onPageLoaded still sees the refreshing state.
				mSwipeLayout.setRefreshing(false);
				isLoading = false;
			}

			@Override
			protected void onOk(String data) {
				super.onOk(data);
				emptyText.setText(getEmptyText());
				onDataHandle(data);

			}

			@Override
			public void onFailure(Throwable error, String content) {
				mSwipeLayout.setRefreshing(false);
				isLoading = false;
				emptyText.setText("加载失败");
				// Putting the footer back to MORE with noMore false lets a footer tap retry the
				// request.
				updateFooterStatus(MORE);
				noMore = false;
				toast("网络连接失败，请检查网络" + "");
			}

		});
	}

	protected void onPageLoaded(List<T_ITEM> list) {
		if (loadByPage()) {
			// A short page ends paging. For example, if PAGE_SIZE is 20, a page of 7 items removes
			// the footer, while a page of 20 leaves "more" showing.
			if (list.size() < HttpConstant.PAGE_SIZE) {
				// 加载完成，并全部加载完毕
				updateFooterStatus(NO_MORE);
				noMore = true;
			} else {
				updateFooterStatus(MORE);
				noMore = false;
			}

		} else {
			updateFooterStatus(NO_MORE);

			noMore = true;

		}

		// The adapter is cleared for a first-page refresh and for every load of a list that is not
		// paged (such as a footer tap after a failed refresh). Later pages are appended.
		if (isRefreshingFirstPage() || !loadByPage()) {
			adapter.clear();
		}

		adapter.addMore(list);
		adapter.notifyDataSetChanged();
	}

	// 每页20条
	protected int nextPageIndex() {
		// Derived from the items already held. For example, with 40 items and PAGE_SIZE 20, the
		// next page is 40/20+1 = 3. Integer division gives 3 for 45 items as well.
		return isRefreshingFirstPage() ? 1 : ((adapter.getCount() / HttpConstant.PAGE_SIZE) + 1);
	}

	private void updateFooterStatus(int code) {
		switch (code) {
		case MORE:
			// The count check keeps the same footer view from being added twice.
			if (lv.getFooterViewsCount() == 0) {
				lv.addFooterView(footView);
			}
			footer_tv.setText("更多");
			footer_progress.setVisibility(View.GONE);
			break;
		case LOADING:
			if (lv.getFooterViewsCount() == 0) {
				lv.addFooterView(footView);
			}
			footer_tv.setText("正在加载");
			footer_progress.setVisibility(View.VISIBLE);
			break;
		case NO_MORE:
			if (lv.getFooterViewsCount() > 0) {
				lv.removeFooterView(footView);
			}
			break;
		}
	}

	protected static final int RQ_CHANGE_SOMETHING = 1;

	@Override
	protected void toastCenter(String hint) {
		try {
			// Any exception thrown while building or showing the toast is printed and swallowed,
			// so a failed hint never ends the screen.
			Toast t = Toast.makeText(this, hint, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static abstract class MyAdapter<T> extends BaseAdapter {

		protected Context context;
		protected LayoutInflater inflater;

		protected List<T> data;

		/**
		 * Starts with an empty list. Rows only appear after addMore, followed by
		 * notifyDataSetChanged from the caller.
		 */
		public MyAdapter(Context ctx) {
			this.context = ctx;
			data = new ArrayList<T>();
			inflater = LayoutInflater.from(context);
		}

		public void clear() {
			data.clear();
		}

		public void addMore(List<T> more) {
			data.addAll(more);
		}

		public void remove(T one) {
			data.remove(one);
		}

		/**
		 * Returns the backing list itself, so callers that change it must call
		 * notifyDataSetChanged afterwards.
		 */
		public List<T> getData() {
			return data;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			// The row position is used as the id, so ids are not stable across clear or remove.
			return position;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RQ_CHANGE_SOMETHING with RESULT_OK triggers a refresh. Other request codes and
		// results are ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case RQ_CHANGE_SOMETHING:
				pullToRefresh();
				break;
			}
		}
	}

	protected void hideDivider() {
		lv.setDividerHeight(0);
	}

}
