/*
 * Base for paged RecyclerView lists with swipe-to-refresh, an empty/loading view and an optional
 * back-to-top view. When a scroll settles on the last item, loadMoreData raises pageNo and goes
 * through requestData; refreshData resets pageNo to 1 the same way. requestData asks
 * shouldRequestData, which throttles plain first loads by a request time stored in preferences per
 * loaderId, and then calls the subclass's loadData. Replies come back through onDataReceived,
 * which stores the time and page when isValidResponse accepts them, or through showError, which
 * steps the page back and shows the error state.
 */
package com.support.libs.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.R;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.storage.AppConfig;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.NetworkUtil;
import com.support.libs.util.ToastUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.MyImageSwitcher;
import com.support.libs.widgets.MyRecyclerView;

import org.json.JSONObject;

public abstract class BaseListFragment extends BaseFragment implements
        HeaderFooterAdapter.ItemClickListener {

    protected RecyclerView.Adapter adapter;

    protected MyRecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    protected SwipeRefreshLayout refreshLayout;

    protected EmptyView emptyView;

    /**
     * Suffix of the per-list preference keys; read from the "load_id" argument.
     */
    protected int loaderId;

    /**
     * Page currently requested: 1 after a refresh, raised by one on each load more.
     */
    protected int pageNo = 1;

    /**
     * Items per page, used by updateCanLoadMore: a list whose size is an exact multiple of this is
     * assumed to have more pages. Static, so one value is shared by every list fragment.
     */
    public static int pageSize = 20;

    /**
     * Lowest page that showError will step back to.
     */
    protected int startPage = 1;

    protected View topView;
    protected MyImageSwitcher loadingSwitcher;
    /**
     * True from the start of loadData until a reply or error arrives; blocks a second load more
     * meanwhile.
     */
    protected boolean loading;
    /**
     * Set by the first requestData, so only the first onResume triggers a load.
     */
    protected boolean initialized;

    private int lastVisiblePosition = 0;
    /**
     * Direction of the last scroll step from onScrolled; reset to false when a drag starts and
     * used to detect reaching the top.
     */
    private boolean scrollingDown;

    protected boolean showTopView = false;

    /**
     * Result of the last updateCanLoadMore; the scroll listener checks this and the overridable
     * canLoadMore() together.
     */
    protected boolean canLoadMore = true;

    private int noDataImageRes;
    private int networkErrorImageRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the layout chosen by BaseFragment with the argument value, so arguments must
        // be set on this fragment.
        layoutResId = getArguments().getInt("layoutResId");
        loaderId = getArguments().getInt("load_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // BaseFragment returns null when there is no container; no widgets are wired then.
        if (view == null) {
            return null;
        }

        recyclerView = (MyRecyclerView) view.findViewById(R.id.my_list);
        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.my_refresh_layout);

        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(this.layoutManager);

        topView = view.findViewById(R.id.top_view);

        if (topView != null) {
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        if (emptyView != null) {

            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while loading or when there is simply no data; other
                    // states, such as a network error, retry, and only when the network is up.
                    if (emptyView != null
                            && (emptyView.getState() == EmptyView.State.LOADING || emptyView
                                    .getState() == EmptyView.State.NO_DATA)) {
                        return;
                    }
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        showEmptyState(EmptyView.State.LOADING, true);
                        requestData(true, false);
                    }
                }
            });
        }

        if (refreshLayout != null) {
            refreshLayout
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshData();
                        }
                    });
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView v, int newState) {
                super.onScrollStateChanged(v, newState);
                // Both positions count only fully visible items, so load more fires only when the
                // last item is entirely on screen.
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollingDown = false;
                }

                // Top is reported only when the list settles with item 0 fully visible and the
                // last step since the drag began was not downward.
                if (!v.canScrollVertically(-1) && firstVisibleItem == 0 && newState == RecyclerView.SCROLL_STATE_IDLE && !scrollingDown) {
                    onTopReached();
                    Log.d("baseactivity", "canScrollVertically");
                }

                // Example: with 20 items, a last fully visible position of 19 gives 19 + 1 == 20,
                // so load more starts unless a request is already in flight.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && canLoadMore && canLoadMore() && (lastVisiblePosition + 1 == recyclerView.getAdapter().getItemCount())) {
                    if (!loading) {
                        loadMoreData();
                    }
                } else if (v.computeVerticalScrollOffset() > 0
                        && !v.canScrollVertically(1)
                        && newState == MyRecyclerView.SCROLL_STATE_IDLE
                        && (lastVisiblePosition + 1 == recyclerView.getAdapter().getItemCount())
                        && !canLoadMore) {

                    // Otherwise, at the real bottom of a scrolled list with no further pages, a
                    // toast says there is nothing more.
                    ToastUtils.showToast(activity, "没有更多了");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A step of zero counts as downward.
                scrollingDown = dy >= 0;
                if (showTopView) {
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    // The back-to-top view shows once the list is scrolled past its first three items.
                    topView.setVisibility(firstVisiblePosition > 2 ? View.VISIBLE : View.INVISIBLE);
                }
                // Uses partly visible items here; onScrollStateChanged recomputes it from fully
                // visible items before the load-more check.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                onListScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setOnItemClickListener(this);

        initViews(inflater, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaches the adapter once the view exists, since initAdapter uses recyclerView.
        initAdapter();
    }

    protected void onTopReached() {

    }

    protected void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    protected LinearLayoutManager createLayoutManager() {
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        return lm;
    }

    protected void onListScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(recyclerView != null) {
            // Detaches the adapter from the RecyclerView of the view being destroyed.
            recyclerView.setAdapter(null);
        }
    }

    protected void initAdapter() {
        if (adapter == null) {
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setOnItemClickListener(this);
        }
    }

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Refresh and load more always request; a plain load requests only if nothing is recorded for
     * this loaderId or the last request is older than minDelay. Example: duration 0 on mobile data
     * gives 12 hours, so a list fetched 3 hours ago is not fetched again.
     */
    protected boolean shouldRequestData(boolean bRefresh, boolean bMore,
            long duration) {
        if (bRefresh || bMore) {
            return true;
        }

        long lastRequest = PrefsStore.getLong(activity, "prefs_topic_list_last_request_" + loaderId, 0L);
        long minDelay;
        if (duration == 0) {
            if (NetworkUtil.isWifiConnected(activity)) {
                minDelay = DateUtils.HOUR_IN_MILLIS;
            } else {
                minDelay = DateUtils.HOUR_IN_MILLIS * 12;
            }
        } else {
            minDelay = duration;
        }
        // Math.abs makes a stored time later than now count by its distance, so it can also pass
        // the delay.
        return lastRequest == 0 || Math.abs(System.currentTimeMillis() - lastRequest) > minDelay;
    }

    protected void updateCanLoadMore() {
        // Example: 40 items with pageSize 20 gives 40 % 20 == 0, so more pages are assumed; 35
        // items means the last page was short and loading stops, as does an empty list.
        if ((adapter.getItemCount() == 0) || (adapter.getItemCount() % pageSize != 0) || !canLoadMore()) {
            canLoadMore = false;
        } else {
            canLoadMore = true;
        }
        if (AppConfig.debugEnabled) {
            Log.i("Lib.Fragment", "Footer visible: , mPageNo:" + pageNo
                    + ", size:" + recyclerView.getAdapter().getItemCount() + ",mCanLoadMore:" + canLoadMore());
        }
    }

    protected boolean canLoadMore() {
        return true;
    }

    protected void loadMoreData() {
        requestData(false, true);
    }

    protected void refreshData() {
        requestData(true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes keep the current list instead of reloading.
        if (!initialized) {
            requestData(false, false);
        }
        if (loadingSwitcher != null) {
            loadingSwitcher.startAutoSlide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingSwitcher != null) {
            loadingSwitcher.stopAutoSlide();
        }
    }

    /**
     * Fragment.onHiddenChanged passes true when the fragment is hidden, so true stops the
     * slideshow and false restarts it.
     */
    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
        if (loadingSwitcher != null) {
            if (visible) {
                loadingSwitcher.stopAutoSlide();
            } else {
                loadingSwitcher.startAutoSlide();
            }
        }
    }

    protected void requestData(boolean bRefresh, boolean bMore) {
        // pageNo changes before the throttle check, so a load more always goes out with the next
        // page number.
        if (bRefresh) {
            pageNo = 1;
        }
        if (bMore) {
            pageNo++;
        }

        if (AppConfig.debugEnabled) {
            Log.d("Lib.Fragment", "refresh:" + bRefresh + ",loadMore:" + bMore + "mLoaderId:"
                    + loaderId);
        }

        // A duration of 0 selects the network-dependent default delay.
        boolean toRequest = shouldRequestData(bRefresh, bMore, 0);
        initialized = true;
        // When skipped, the page saved in preferences is restored (1 if none, or after a refresh),
        // and onNoData runs if the list is empty.
        if (!toRequest) {
            pageNo = PrefsStore.getRequestTimePrefs(activity).getInt(
                    "prefs_topic_list_current_page_" + loaderId, 1);
            if (bRefresh) {
                pageNo = 1;
            }
            if (!hasData()) {
                onNoData();
            }
        } else {
            // Only has an effect while the list holds no items beyond header rows; see
            // showEmptyState.
            showEmptyState(EmptyView.State.LOADING, false);
        }

        if (toRequest) {
            loading = true;
            loadData();
        }
    }

    protected abstract void loadData();

    /**
     * If the empty view is not found yet and a delay is allowed, tries once more after 2 seconds
     * with no further delay.
     */
    protected void showEmptyState(final EmptyView.State state, boolean delayed) {
        if (emptyView == null && delayed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmptyState(state, false);
                }
            }, 2000);
            return;
        }

        if (emptyView != null) {
            try {
                // Nothing changes while the list has more items than header rows; a missing
                // adapter raises NullPointerException, which is caught so the state is still
                // applied.
                if (recyclerView != null
                        && recyclerView.getAdapter().getItemCount() > recyclerView.getHeaderSize()) {
                    return;
                }
            } catch (NullPointerException e) {

            }

            // A no-data state with the network down is shown as a network error instead, and that
            // branch leaves both views' visibility as it is.
            if (EmptyView.State.NO_DATA == state && !NetworkUtil.isNetworkAvailable(getActivity())) {
                emptyView.setState(EmptyView.State.NETWORK_ERROR, networkErrorImageRes);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setState(state, null);
                recyclerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void showEmptyMessage(String msg) {
        if (emptyView != null) {
            if (TextUtils.isEmpty(msg)) {
                // An empty or null message is replaced by a fixed default text.
                msg = "这里什么都没有";
            }

            // Without a network the message is shown as a network error.
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                emptyView.setState(EmptyView.State.NETWORK_ERROR, msg, networkErrorImageRes);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setState(EmptyView.State.NO_DATA, msg, noDataImageRes);
            }

        }
    }

    protected abstract void onNoData();

    protected abstract boolean hasData();

    protected void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void showError(String error) {
        super.showError(error);
        // A failed load more steps the page back, so the next one asks for the same page again.
        if (loading && pageNo > startPage) {
            pageNo--;
        }
        // Cleared only after the page check above, which depends on it.
        loading = false;
        stopRefreshing();
        showEmptyState(EmptyView.State.NETWORK_ERROR, false);
    }

    protected abstract void initViews(LayoutInflater inflater, View view);

    /**
     * Every reply ends refreshing and loading; only replies accepted by isValidResponse store the
     * time and page that shouldRequestData and requestData read back.
     */
    @Override
    protected void onDataReceived(JSONObject response) {
        stopRefreshing();
        loading = false;
        if (activity == null) {
            return;
        }

        if (isValidResponse(response)) {
            SharedPreferences prefs = PrefsStore.getRequestTimePrefs(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("prefs_topic_list_last_request_" + loaderId, System.currentTimeMillis());
            editor.putInt("prefs_topic_list_current_page_" + loaderId, pageNo);
            // commit writes synchronously, so the values are saved before this method returns.
            editor.commit();
        }
    }

    protected abstract boolean isValidResponse(JSONObject response);
}
