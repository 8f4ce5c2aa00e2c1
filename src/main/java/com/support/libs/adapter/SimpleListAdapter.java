/*
 * Base list adapter that splits view handling into createView, called only when no recycled view
 * is offered, and bindView, called on every getView. Subclasses build a view's structure in
 * createView and fill it with data in bindView, so anything set only in createView persists
 * through recycling. itemSize is available to subclasses that size their cells.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {

    protected Context context;

    protected final LayoutInflater inflater;
    protected List<T> items;
    protected int layoutRes;

    protected int itemSize;

    public SimpleListAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null for a null list or an index outside 0 to size - 1.
        return items != null && position < items.size() && position > -1 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(position);
        }
        bindView(view, position);
        return view;
    }

    protected abstract View createView(int position);

    protected abstract void bindView(View view, int position);
}
