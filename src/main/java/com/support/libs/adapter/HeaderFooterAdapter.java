/*
 * Wraps an inner RecyclerView adapter with header views before it and footer views after it,
 * mapping each adapter position to one of the three ranges. Headers and footers get negative view
 * types that encode their index, so onCreateViewHolder can wrap the right view. Inner types are
 * passed through and must be non-negative to stay apart from them. For inner rows the absolute
 * position is stored in the R.id.position tag, and clicks report it to ItemClickListener. A
 * GridAdapter inner adapter instead receives the listener and the header count so its cells report
 * the same numbering.
 */
package com.support.libs.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.R;

import java.util.ArrayList;

public class HeaderFooterAdapter extends RecyclerView.Adapter implements
        View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Shared empty list used when no headers or footers are given.
     */
    static final ArrayList<View> EMPTY_VIEWS = new ArrayList<>();
    private ArrayList<View> headerViews;
    private ArrayList<View> footerViews;
    private RecyclerView.Adapter innerAdapter;

    private int lastPosition;

    private static class WrapperHolder extends RecyclerView.ViewHolder {
        public WrapperHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);
    }

    public ItemClickListener listener = null;

    public HeaderFooterAdapter(ArrayList<View> headerViews, ArrayList<View> footerViews, RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
        if (headerViews == null) {
            this.headerViews = EMPTY_VIEWS;
        } else {
            this.headerViews = headerViews;
        }
        if (footerViews == null) {
            this.footerViews = EMPTY_VIEWS;
        } else {
            this.footerViews = footerViews;
        }
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        RecyclerView.ViewHolder vh;
        int offset = getHeaderCount();
        // Footer types start just below the last header type: e.g. with 2 headers, types -1 and -2
        // are headers 0 and 1, while -3 is footer 0 and -4 is footer 1.
        if (viewType <= (-1 - offset)) {
            vh = new WrapperHolder(footerViews.get((-1 - offset) - viewType));
        } else if (viewType <= -1) {
            vh = new WrapperHolder(headerViews.get(-1 - viewType));
        } else {
            vh = innerAdapter.onCreateViewHolder(container, viewType);
            // The grid receives the listener current at holder creation, so the listener should be
            // set before the list is laid out; plain inner views read it at click time instead.
            if(innerAdapter instanceof GridAdapter){
                ((GridAdapter)innerAdapter).setListener(listener, getHeaderCount());
            } else {
                vh.itemView.setOnClickListener(this);
                vh.itemView.setOnLongClickListener(this);
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int offset = getHeaderCount();
        // Header views are neither bound nor tagged; footers get the tag but are not passed to the
        // inner adapter.
        if (position >= offset) {
            holder.itemView.setTag(R.id.position, position);
            position -= offset;
            if (innerAdapter != null && position < innerAdapter.getItemCount()) {
                innerAdapter.onBindViewHolder(holder, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return  innerAdapter != null ? getHeaderCount() + getFooterCount() + innerAdapter.getItemCount() : getHeaderCount() + getFooterCount();
    }

    // Headers use view types -1 .. -headerCount, footers the negative types below them.
    @Override
    public int getItemViewType(int position) {
        lastPosition = position;
        int offset = getHeaderCount();
        if (position < offset) {
            return -1 - position;
        } else {
            int innerPosition = position - offset;
            int itemCount = 0;
            if (innerAdapter != null && (innerPosition < (itemCount = innerAdapter.getItemCount()))) {
                return innerAdapter.getItemViewType(innerPosition);
            } else {
                // Footer k sits at position headerCount + itemCount + k, so this yields -1 -
                // headerCount - k, the type onCreateViewHolder decodes; e.g. 2 headers, 5 items
                // and position 7 give 5 - 8 = -3.
                return itemCount + (-1 - position);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        int offset = getHeaderCount();
        if (innerAdapter != null && position >= offset) {
            position -= offset;
            if (position < innerAdapter.getItemCount()) {
                return innerAdapter.getItemId(position);
            }
        }
        // Headers and footers report id -1.
        return -1;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag(R.id.position);
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag(R.id.position);
        if (listener != null) {
            listener.onItemLongClick(v, position);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
