/*
 * Runs the same pull-to-refresh list screen as the network version, but onDataHandle fills it
 * locally and synchronously. Every load path passes the isLoading guard, calls the check hook and
 * then onDataHandle. Nothing else clears isLoading or the spinner, so each load has to end in a
 * call to onPageLoaded, or every later load stays blocked. onPageLoaded then updates the empty
 * text, footer and items, using the spinner state to tell a refresh from a further page.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnelin.camel.R;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.HttpConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Same list screen as ActivityWithTitleAndList, but with no network. onDataHandle loads the items
 * locally, and the subclass must call onPageLoaded to finish every load.
 */
public abstract class ActivityWithTitleAndListNotNet<T_ITEM> extends ActivityWithTitleBar implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	private SwipeRefreshLayout mSwipeLayout;
	protected MyAdapter<T_ITEM> adapter;
	protected AccountMgr mgr;
	/**
	 * Counts resumes since onCreate. Only the first resume is treated differently from all later
	 * ones.
	 */
	private long onResumeCounter;
	protected ListView lv;

	protected final int MORE = 0;
	protected final int LOADING = 1;
	protected final int NO_MORE = 2;
	/**
	 * Blocks loads from scrolling and footer taps once onPageLoaded has seen the last page.
	 */
	private boolean noMore = false;
	private TextView footer_tv;
	private ProgressBar footer_progress;
	private View footView;
	private LinearLayout emptyView;
	private TextView emptyText;
	/**
	 * Set when a load starts and cleared only inside onPageLoaded, which makes loading a single
	 * call at a time.
	 */
	private boolean isLoading = false;
	private ImageView emptyImage;

	protected int lastFirstVisibleItem = 0;
	protected int maxVisibleItemCount = 0;
	protected boolean moveWithFlash = true;
	protected Button btn_to_top;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Views assigned in findViews are used right below, so they must be set once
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
		// Subclasses can restyle the empty-state image here before it becomes the list's empty
		// view.
		changeEmptyIcon(emptyImage);
		lv.setEmptyView(emptyView);
		lv.addFooterView(footView);

		adapter = newAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Holds the end position of the last scroll-triggered load, so repeated scroll events
			// at the same end do not reload.
			private int preLast;

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 当滑动ListView时，控制下拉刷新的显示与隐藏
				int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv
						.getChildAt(0).getTop();
				// Pull-to-refresh stays off unless the first row is fully at the top of the list.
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
				// totalItemCount counts the footer too, so reaching it means the end of the list
				// is on screen.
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
				// Footer taps load even when paging is off; that load then replaces the items.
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
		emptyImage = (ImageView) findViewById(R.id.empty_icon);
		emptyView = (LinearLayout) findViewById(android.R.id.empty);
		btn_to_top = (Button) findViewById(R.id.btn_to_top);
	}

	protected void changeLv(ListView listView) {

	}

	protected void changeEmptyIcon(ImageView emptyImage) {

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
		// The swipe layout is already refreshing here, so this load is handled as a refresh of the
		// first page.
		tryLoadNextPage(false);
	}

	protected String getEmptyText() {
		return "还没有接收到消息哦~";
	}

	protected abstract void onDataHandle();

	protected boolean loadByPage() {
		return false;
	}

	protected abstract MyAdapter<T_ITEM> newAdapter();

	protected void tryLoadNextPage(boolean showLoadingOnFooter) {
		if (!isLoading) {
			emptyText.setText("正在加载");
			if (showLoadingOnFooter) {
				updateFooterStatus(LOADING);
			}
			isLoading = true;
			// check runs before onDataHandle on both load paths, giving subclasses one place to
			// prepare before items are loaded.
			check();
			loadNextPage();
		}
	}

	protected void check() {

	}

	/**
	 * Sets the spinner before loading so onPageLoaded knows to clear the old items. For a reload
	 * caused by a returning activity, this path runs instead of tryLoadNextPage.
	 */
	public void pullToRefresh() {
		if (!isLoading) {
			mSwipeLayout.setRefreshing(true);
			isLoading = true;
			check();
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

	// 数据由子类自行加载，不经网络
	private void loadNextPage() {
		// Runs on the calling thread. If onDataHandle calls onPageLoaded directly, the whole load
		// finishes before this returns.
		onDataHandle();

	}

	protected void onPageLoaded(List<T_ITEM> list) {
		// Here, unlike the network version, the loading state is cleared in onPageLoaded itself,
		// so the refresh state is read first and a refresh still replaces the old items.
		boolean refreshing = isRefreshingFirstPage();
		// A non-empty load hides the empty text view. An empty load only changes its text to
		// getEmptyText.
		if (list.size() > 0) {
			mSwipeLayout.setRefreshing(false);
			isLoading = false;
			emptyText.setVisibility(View.GONE);
		} else {
			mSwipeLayout.setRefreshing(false);
			isLoading = false;
			emptyText.setText(getEmptyText());
			noMore = false;
		}
		if (loadByPage()) {
			// For example, with PAGE_SIZE 20, a load of 12 items removes the footer and stops
			// further paging, while 20 items keep "more".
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

		if (refreshing) {
			adapter.clear();
		}

		adapter.addMore(list);
		adapter.notifyDataSetChanged();
	}

	// 每页20条
	protected int nextPageIndex() {
		// Page numbers start at 1. For example, 20 held items with PAGE_SIZE 20 give 20/20+1 = 2.
		return isRefreshingFirstPage() ? 1 : ((adapter.getCount() / HttpConstant.PAGE_SIZE) + 1);
	}

	private void updateFooterStatus(int code) {
		switch (code) {
		case MORE:
			// Checking the footer count first means switching to MORE or LOADING never adds a
			// second footer.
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
			// Errors from showing the centered toast are printed and dropped.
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
		 * The adapter owns a fresh empty list. Subclasses add rows with addMore and render them
		 * using inflater.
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
		 * Hands out the live backing list, not a copy.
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

		/**
		 * The position doubles as the id, so ids shift when items are cleared or removed.
		 */
		public long getItemId(int position) {
			return position;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK reply to RQ_CHANGE_SOMETHING reloads from the first page. Anything else is
		// ignored.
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
