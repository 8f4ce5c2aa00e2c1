/*
 * Lays out the items of an inner RecyclerView adapter as a grid: each outer row is a horizontal
 * LinearLayout holding a fixed number of inner view holders. Each row holder creates `columns`
 * inner holders once, sizes them to itemWidth by itemHeight and registers this adapter as their
 * click handler. Binding a row then binds or hides each cell by its flat index. Clicks read the
 * flat index from the cell's R.id.position tag and report it plus positionOffset to the listener.
 * Item size, padding and divider are applied only when rows are created, so they must be set
 * before that.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.support.libs.R;

public class GridAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private RecyclerView.Adapter innerAdapter;
    private int columns;

    private int itemWidth;
    private int itemHeight;
    private int dividerSize;
    private int paddingLeft = 0;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private Context context;
    /**
     * Added to the flat cell index before clicks are reported; HeaderFooterAdapter sets it to its
     * header count so reported positions match its own numbering.
     */
    private int positionOffset;

    public HeaderFooterAdapter.ItemClickListener listener = null;

    public GridAdapter(Context context, int columns, RecyclerView.Adapter innerAdapter) {
        this.context = context;
        this.innerAdapter = innerAdapter;
        this.columns = columns;
    }

    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setPaddingAndDivider(int l, int r, int t, int b, int dividerSize) {
        this.paddingLeft = l;
        this.paddingRight = r;
        this.paddingTop = t;
        this.paddingBottom = b;
        this.dividerSize = dividerSize;
    }

    /**
     * A dividerSize of 0 means no spacing drawable between cells.
     */
    public GridRowHolder createRow(ViewGroup container, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (dividerSize != 0) {
            // transparent spacer between the cells of a row
            GradientDrawable divider = new GradientDrawable();
            divider.setSize(dividerSize, itemHeight);
            divider.setColor(Color.TRANSPARENT);
            row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            row.setDividerDrawable(divider);
        }
        row.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return new GridRowHolder(row, container, viewType);
    }

    public void bindRow(GridRowHolder viewHolder, int position) {
        int length = viewHolder.cells.length;
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < length; i++) {
            holder = viewHolder.cells[i];
            if (holder != null) {
                // Flat index of this cell: e.g. with 3 columns, row 2 covers inner items 6, 7 and
                // 8.
                int index = position * columns + i;
                if (innerAdapter != null && index < innerAdapter.getItemCount()) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.itemView.setTag(R.id.position, index);
                    innerAdapter.onBindViewHolder(holder, index);
                } else {
                    holder.itemView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Row count rounded up: 7 items in 3 columns give ceil(7 / 3) = 3 rows, the last holding
        // one visible cell.
        return innerAdapter != null ? (int) Math.ceil(innerAdapter.getItemCount() * 1.f / columns) : 0;
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter != null ? innerAdapter.getItemId(position) : -1;
    }

    @Override
    public void onClick(View v) {
        // The tag is set in bindRow, so only cells that have been bound carry a position.
        int position = (int) v.getTag(R.id.position);
        if (listener != null) {
            listener.onItemClick(v, position + positionOffset);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag(R.id.position);
        if (listener != null) {
            listener.onItemLongClick(v, position + positionOffset);
        }
        // Returning true consumes the long press.
        return true;
    }

    public void setListener(HeaderFooterAdapter.ItemClickListener listener, int offset) {
        this.listener = listener;
        this.positionOffset = offset;
    }

    public class GridRowHolder extends RecyclerView.ViewHolder {
        /**
         * Holds one inner holder per column, filled in by the constructor below.
         */
        public RecyclerView.ViewHolder[] cells = new RecyclerView.ViewHolder[columns];

        public GridRowHolder(LinearLayout row, ViewGroup parent, int viewType) {
            super(row);
            RecyclerView.ViewHolder holder = null;
            for (int i = 0; i < columns; i++) {
                // Every cell in a row uses the row's view type, passed straight to the inner
                // adapter.
                holder = innerAdapter.createViewHolder(parent, viewType);
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                // Inner item views may come without layout params, so fresh ones are created to
                // carry the fixed size.
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                holder.itemView.setOnClickListener(GridAdapter.this);
                holder.itemView.setOnLongClickListener(GridAdapter.this);
                holder.itemView.setLayoutParams(layoutParams);
                row.addView(holder.itemView);
                cells[i] = holder;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((GridRowHolder) holder, position);
    }
}
