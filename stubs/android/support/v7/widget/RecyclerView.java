// Stand-in for android.support.v7.widget.RecyclerView (support library v7, served by no registry).
// A vertical list that really lays out and recycles its Adapter's views: an inner android.widget.ListView
// does the scrolling and recycling through a bridging ListAdapter. Only the members the project calls.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends FrameLayout {
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    private static final int MAX_VIEW_TYPES = 32;

    final ListView list;
    private Adapter adapter;
    private Bridge bridge;
    private LayoutManager layoutManager;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final Map<View, ViewHolder> holders = new HashMap<>();
    private int scrollState = SCROLL_STATE_IDLE;
    private int lastFirst, lastTop, lastOffset;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(0));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
                    l.onScrollStateChanged(RecyclerView.this, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                dispatchScrolled();
            }
        });
        addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dispatchScrolled() {
        View c = list.getChildAt(0);
        int first = list.getFirstVisiblePosition();
        int top = c == null ? 0 : c.getTop();
        int offset = computeVerticalScrollOffset();
        // dy is exact only while the first visible position stays the same. When that position
        // changes, dy is estimated from computeVerticalScrollOffset: at least 1 pixel, signed by
        // the direction of travel. dx is always 0. RecyclerView instead reports the pixels
        // actually scrolled on both axes.
        int dy = first == lastFirst ? lastTop - top
                : (first > lastFirst ? 1 : -1) * Math.max(1, Math.abs(offset - lastOffset));
        lastFirst = first;
        lastTop = top;
        lastOffset = offset;
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScrolled(this, 0, dy);
        }
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.bridges.remove(bridge);
        }
        this.adapter = adapter;
        holders.clear();
        bridge = adapter == null ? null : new Bridge(adapter);
        if (adapter != null) {
            adapter.bridges.add(bridge);
        }
        list.setAdapter(bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public int getScrollState() {
        return scrollState;
    }

    /** Jumps so that the item at position is shown at the top. */
    public void scrollToPosition(int position) {
        // setSelection puts the item at the top even when it is already on screen. The support
        // library's LinearLayoutManager scrolls only as far as needed to make the item visible.
        list.setSelection(position);
    }

    /** Animated scroll; reports the settling state, then SCROLL_STATE_IDLE when it stops. */
    public void smoothScrollToPosition(int position) {
        list.smoothScrollToPosition(position);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return list.canScrollList(direction);
    }

    /** Approximate pixel offset of the list's content: first position times row height, less the top. */
    @Override
    public int computeVerticalScrollOffset() {
        View c = list.getChildAt(0);
        return c == null ? 0 : Math.max(0, list.getFirstVisiblePosition() * c.getHeight() - c.getTop() + list.getPaddingTop());
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        super.setVerticalScrollBarEnabled(enabled);
        if (list != null) {
            list.setVerticalScrollBarEnabled(enabled);
        }
    }

    /** Hands the adapter's holders to the ListView, one ListView view type per adapter view type. */
    private class Bridge extends BaseAdapter {
        private final Adapter adapter;
        private final Map<Integer, Integer> typeIndex = new HashMap<>();

        Bridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            int type = adapter.getItemViewType(position);
            Integer index = typeIndex.get(type);
            if (index == null) {
                if (typeIndex.size() >= MAX_VIEW_TYPES) {
                    // Once 32 distinct adapter view types have been seen, views of any further
                    // type are never recycled. The support library's RecyclerView has no such cap
                    // on view types.
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                index = typeIndex.size();
                typeIndex.put(type, index);
            }
            return index;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.createViewHolder(RecyclerView.this, type);
                holder.itemViewType = type;
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        private final List<BaseAdapter> bridges = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // No check is made here. The support library's Adapter throws IllegalStateException
            // when this is called while observers are registered, for example once a RecyclerView
            // shows the adapter.
            this.hasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return hasStableIds;
        }

        /** Rebinds the views of every RecyclerView showing this adapter. */
        public final void notifyDataSetChanged() {
            for (BaseAdapter b : new ArrayList<>(bridges)) {
                b.notifyDataSetChanged();
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public static abstract class LayoutManager {
        RecyclerView recyclerView;

        /** Number of item views laid out now. */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.list.getChildCount();
        }

        /** Item count of the adapter the RecyclerView holds. */
        public int getItemCount() {
            Adapter a = recyclerView == null ? null : recyclerView.getAdapter();
            return a == null ? 0 : a.getItemCount();
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public static abstract class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
