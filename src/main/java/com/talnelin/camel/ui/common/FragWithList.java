/*
 * Abstract fragment that shows one list fed by an HTTP API, with pull-down refresh, page-by-page
 * loading from the footer or by scrolling to the bottom, an empty view and a back-to-top button.
 * Subclasses supply the adapter, api(), params(), getRequestMode() and onDataHandle(). Every load
 * (lazyLoad on becoming visible, the swipe gesture, pullToRefresh, a footer tap or a scroll) ends
 * in loadNextPage, and the isLoading flag drops any request made while one is in flight. The raw
 * response goes to onDataHandle, and onPageLoaded, given parsed rows, sets noMore and the footer
 * and either replaces or appends the adapter contents. Toasts are posted through a Handler, and
 * saveLogToLocal writes a LogBean row with LitePal.
 */
package com.talnelin.camel.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.adapter.MyBaseAdapter;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.logic.AccountMgr;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.litepal.tablemanager.Connector;
import org.xutils.x;

/**
 * 包含一个Listview 
 * 通用的刷新、分页加载等 已经实现，不需要调用者重复实现的在此实现
 */

public abstract class FragWithList<T_ITEM> extends
        Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnCreateContextMenuListener

{

    public static final String TAG = "FragWithList";
    protected CamelApplication app;
    protected ListView lv;
    protected Button btn_to_top;
    protected MyBaseAdapter<T_ITEM> adapter;
    private LinearLayout emptyView;
    private TextView emptyText;
    private ImageView emptyIcon;
    private View footView;

    protected AccountMgr mgr;
    /**
     * Footer states for updateFooterStatus: MORE shows "更多", LOADING shows the progress bar and
     * NO_MORE removes the footer.
     */
    protected final int MORE = 0;
    protected final int LOADING = 1;
    protected final int NO_MORE = 2;
    /**
     * Mirrors the last value given to setUserVisibleHint.
     */
    protected boolean isVisible;
    private boolean noMore = false; //保存加载后的分页信息，是否加载完
    private boolean isLoading = false; //是否正在加载
    private int preLast; //滚动加载时上一次的总项数
    protected int lastFirstVisibleItem = 0; //listview的上一次的firstVisibleIterm位置
    protected int maxVisibleItemCount = 0; //listview的一页能够显示的最大项数
    protected boolean moveWithFlash = true; //listview滚动时是否使用动画
    private TextView footer_tv;
    private ProgressBar footer_progress;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Result code checked in onActivityResult; a screen that returns RESULT_OK under this request
     * code triggers pullToRefresh.
     */
    protected static final int RQ_CHANGE_SOMETHING = 1;
    /**
     * Gives create_time in saved logs as year-month-day and 24-hour time to the second.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // saveLogToLocal uses both of these; the cast throws if the application object is not a
        // CamelApplication.
        mgr = new AccountMgr(getActivity());
        app = (CamelApplication) getActivity().getApplication();
    }

    /**
     * @param isVisibleToUser 是否显示出来了
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every call with true runs lazyLoad again, so each return to this page reloads unless the
        // subclass's lazyLoad guards against it.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected void onInvisible() {
    }

    protected abstract void lazyLoad();

    protected int getLayout() {
        return R.layout.frag_base;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout from getLayout() must contain swipe_container, android.R.id.list,
        // android.R.id.empty, empty_text, empty_icon and btn_to_top, because each is dereferenced
        // below without a null check.
        View view = inflater.inflate(getLayout(), container, false);
        // Fills the subclass's xUtils-annotated view fields from the inflated view.
        x.view().inject(this, view);
        //新增下拉刷新组件
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        footView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);
        footer_tv = (TextView) footView.findViewById(R.id.tv);
        footer_progress = (ProgressBar) footView.findViewById(R.id.progress);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        lv = (ListView) view.findViewById(android.R.id.list);
        changeLv(lv);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyIcon = (ImageView) view.findViewById(R.id.empty_icon);
        emptyView = (LinearLayout) view.findViewById(android.R.id.empty);
        btn_to_top = (Button) view.findViewById(R.id.btn_to_top);
        emptyText.setText("正在加载");
        emptyIcon.setImageResource(getIcon());
        lv.setEmptyView(emptyView);
        // The footer is added before setAdapter, so the ListView wraps the adapter and
        // totalItemCount in onScroll counts the footer as one extra row.
        lv.addFooterView(footView);
        adapter = newAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        lv.setOnCreateContextMenuListener(this);
        /**
         * 滚动加载更多
         */
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                /**ScrollView中的第一个child的top肯定为0，但是Listview中的第一个child就不一样了，
                 *它会随着滚动位置的改变而改变，在滚动到Listview中的内容的最初的位置时，
                 * Listview中的第一个child的top也为0，但是再往上滚动，就变成负数了。
                 */
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ?
                        0 : lv.getChildAt(0).getTop();
                // The pull-down gesture is only enabled when the list is at its very top, so
                // swiping down mid-list scrolls instead of refreshing.
                mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                // Shows the back-to-top button while scrolling down past the first screen and
                // hides it again when scrolling back up within the first two screens. Once
                // the bottom visible row reaches five screens, for example first 40 plus 10
                // visible with 10 per screen, the next jump to top skips the animation.
                if (firstVisibleItem + visibleItemCount >= (visibleItemCount * 2) &&
                        firstVisibleItem > lastFirstVisibleItem) {   // 如果向下滑动
                    if (firstVisibleItem + visibleItemCount >= visibleItemCount * 5) {
                        moveWithFlash = false;
                    }
                    btn_to_top.setVisibility(View.VISIBLE);
                } else {
                    if (firstVisibleItem + visibleItemCount < (visibleItemCount * 2) &&
                            firstVisibleItem < lastFirstVisibleItem) {
                        btn_to_top.setVisibility(View.GONE);
                    }
                }
                lastFirstVisibleItem = firstVisibleItem;
                /**
                 * 加载更多
                 */
                final int lastItem = firstVisibleItem + visibleItemCount;
                // Fires when the last row, which includes the footer view, becomes visible.
                // preLast stops the same total from loading twice while the user keeps scrolling
                // at the bottom; it changes after rows are added, and a reload that replaces the
                // rows resets it.
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) {  //to avoid multiple calls for last item
                        preLast = lastItem;
                        if (!noMore) {//如果当前加载没有完，还能继续加载
                            // With loadByPage false, scrolling never loads, but a footer tap still
                            // can until NO_MORE removes the footer.
                            if (loadByPage()) { // 子类需要分页加载时重写返回true
                                tryLoadNextPage(true);
                            }
                        }
                    }
                }
            }
        });
        /**
         * 返回到顶部
         */
        btn_to_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a deep scroll, the list jumps to the top at once and the flag is restored
                // so the next tap animates.
                if (!moveWithFlash) {
                    lv.setSelection(0);
                    moveWithFlash = true;
                } else {
                    lv.smoothScrollToPosition(0);
                }
            }
        });

        // 查看更多
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries after a failure, when onFailure has reset the footer to MORE; scrolling
                // cannot retry then because preLast still equals the same total.
                if (!noMore) {
                    tryLoadNextPage(true);
                }
            }
        });
        // Hook for subclasses, run after all views and listeners above are set.
        initView();
        return view;
    }


    protected int getIcon() {
        return R.drawable.icon_no_waybill;
    }

    protected void initView(){}

    /**
     * 改变ListView，如设置顶部空白view等
     *
     * @param listView
     */
    protected void changeLv(ListView listView) {

    }

    protected abstract MyBaseAdapter<T_ITEM> newAdapter();


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // The swipe layout is already showing its spinner, so this load counts as a first-page
        // refresh: check() runs, the footer stays as it is, and onPageLoaded replaces the rows.
        tryLoadNextPage(false);
    }


    protected String getEmptyText() {
        return "您还没有相关运单";
    }

    /**
     * 列表控件是否支持分页加载，默认为false,需要分页加载则将其重写返回true
     * 如果item的值为obj时.loadByPage要重写返回false
     * 如果item的值为list时,loadByPage要重写返回true
     */
    protected boolean loadByPage() {
        return false;
    }

    /**
     * 加载下一页
     */
    private void tryLoadNextPage(boolean showLoadingOnFooter) {
        // A request made while a load is running is dropped; a spinner started by the gesture then
        // stays until that running load's onPageLoaded or onFailure turns it off.
        if (!isLoading) {
            // Text shown by the empty view while the list has no rows.
            emptyText.setText("正在加载");
            if (showLoadingOnFooter) {// 点击查看更多时
                updateFooterStatus(LOADING);
            }else {
                check();
            }
            isLoading = true;
            loadNextPage();
        }
    }
    protected void check(){}
    /**
     * 手动刷新
     * 下拉刷新不能调此方法，可以应用在其他地方，如刷新单据数据后
     */
    public void pullToRefresh() {
        if (!isLoading) {
            // Turning the spinner on first is what makes isRefreshingFirstPage true, so
            // nextPageIndex returns 1 and onPageLoaded clears the old rows.
            mSwipeLayout.setRefreshing(true);
            isLoading = true;
            check();
            loadNextPage();
        }
    }

    private boolean isRefreshingFirstPage() {
        // Refresh state is read from the spinner, which only onPageLoaded and onFailure switch
        // off.
        return mSwipeLayout.isRefreshing();
    }
    /**
     * 加载数据
     */

    private void loadNextPage() {
        // Both are read when the request is built, while the spinner still shows whether this is a
        // refresh, so a nextPageIndex call from params() yields page 1 for a refresh.
        String api = api();
        RequestParams requestParams = params();
        ApiCaller.call(getActivity(), api, requestParams, getRequestMode(), false, false, new ApiCaller.AHandler(getActivity(), false, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                // isLoading is reset before the subclass handles data, so a new load may start
                // from inside onDataHandle.
                isLoading = false;
                // isClick is true only for a load without the spinner (a footer or scroll load);
                // the spinner is turned off in onPageLoaded, not here.
                onDataHandle(data, !isRefreshingFirstPage());
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Resets all loading state so the user can retry: footer back to MORE, noMore
                // false and the empty view showing the failure text.
                mSwipeLayout.setRefreshing(false);
                isLoading = false;
                emptyText.setText("加载失败");
                updateFooterStatus(MORE);
                noMore = false;
                toast("网络连接失败，请检查网络" + "");
            }
        });
    }

    /**
     * @param isClick 是否点击加载更多
     */
    protected abstract void onDataHandle(String data, Boolean isClick);

    protected abstract RequestParams params();

    protected abstract boolean getRequestMode();

    protected abstract String api();

    /**
     * Takes the rows parsed from one response and the isClick flag from onDataHandle.
     */
    protected void onPageLoaded(List<T_ITEM> list, boolean isClick) {
        if (loadByPage()) {
            // Fewer than 20 rows means the server has nothing after this page, so the footer is
            // removed and scroll and footer taps stop requesting. This must match the page size
            // used in nextPageIndex.
            if (list.size() < HttpConstant.PAGE_SIZE) {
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
        // Both checks clear the adapter: a running pull-down refresh replaces the list, and a load
        // that did not come from the footer or scroll (isClick false) also replaces it, as does
        // every load of a list that is not paged (a footer tap after a failed refresh). Only a
        // footer or scroll load of a paged list with no refresh spinner appends.
        if (isRefreshingFirstPage()) {
            // A refresh drops the old rows before the new page is added.
            adapter.clear();
        }
        if (!isClick || !loadByPage()) {
            adapter.clear();
            // Reset so that the first bottom reach on the replaced list can trigger a load, even
            // if the total row count happens to equal the old one.
            preLast = 0;
        }
        // Appends to whatever is left, which is nothing unless this is a paged footer or scroll
        // load.
        adapter.addMore(list);
        adapter.notifyDataSetChanged();
        mSwipeLayout.setRefreshing(false);
    }

    protected int nextPageIndex() {

        // Example with a page size of 20: 40 rows loaded gives 40 / 20 + 1 = 3, and a refresh
        // always asks for page 1.
        return isRefreshingFirstPage() ? 1 : (adapter.getCount() / HttpConstant.PAGE_SIZE + 1);
    }


    /**
     * MORE and LOADING re-add the footer if NO_MORE removed it, so a later refresh that returns a
     * full page restores it.
     */
    private void updateFooterStatus(int status) {
        switch (status) {
            case MORE:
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
                // Once nothing more will load, an empty list shows getEmptyText() instead of the
                // loading text.
                emptyText.setText(getEmptyText());
                break;
        }
    }

    /**
     * Posted to the handler, so it can be called from any thread; message 1 is a normal toast and
     * message 2 a centred one.
     */
    protected void toast(String val) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = val;
        handler.sendMessage(msg);
    }

    protected void toastCenter(String val) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = val;
        handler.sendMessage(msg);
    }


    /**
     * Created in a field initializer with no Looper argument, so messages run on the thread that
     * constructed the fragment.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // getActivity() returns null once the fragment is detached, and the exception
                    // that makeText then throws is caught and printed.
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast toast = Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Does nothing by default; subclasses override it to react to a row tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Returning false leaves the long press unhandled, so the context-menu listener set in
        // onCreateView can still open its menu.
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, Intent data) {
        // Any other result or request code is ignored.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case RQ_CHANGE_SOMETHING:
                    pullToRefresh();
                    break;
            }
        }
    }
    /**把添加驻点日志到本地数据库
     */
    public void saveLogToLocal(String log_type) {
        try {
            // Makes sure the LitePal database and its tables exist before the bean is saved.
            Connector.getDatabase();
            LogBean bean = new LogBean();
            bean.setCreate_time(sdf.format(new Date()));
            bean.setDevice_id(Utils.getImei(getActivity()));
            bean.setMobile(mgr.getVal(UniqueKey.APP_USER_NAME));
            bean.setLon(app.getLoc_lon());
            bean.setLat(app.getLoc_lat());
            bean.setDevice_model(Build.MODEL);
            bean.setLog_type(log_type);
            // A missing or empty TRANS_NUMBER is stored as an empty string.
            bean.setTrans_number(TextUtils.isEmpty(mgr.getVal(UniqueKey.TRANS_NUMBER)) ? "":mgr.getVal(UniqueKey.TRANS_NUMBER));
            // The stored version is the version name with "A" in front.
            bean.setApp_ver("A"+Utils.getVerName(getActivity()));
            bean.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
