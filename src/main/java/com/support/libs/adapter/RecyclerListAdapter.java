/*
 * Base RecyclerView adapter over a CopyOnWriteArrayList, whose size is the item count and whose
 * index is the item id.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RecyclerListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected CopyOnWriteArrayList<T> items;

    public RecyclerListAdapter(Context context, CopyOnWriteArrayList<T> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public T getItem(int position) {
        // Returns null for a null list, an index past the end, or -1, the value RecyclerView uses
        // for no position.
        return items != null && position < items.size() && position != -1 ? items.get(position) : null;
    }
}
