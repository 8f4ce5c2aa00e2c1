/*
 * List fragment backed by an in-memory list of items of type T. newInstance puts the load id, tag
 * id and layout into the arguments. After the activity is created, the subclass's loadItems fills
 * items and the adapter is told to redraw. Clicks are mapped from adapter positions to list
 * indices by removing header rows, and positions outside the list are ignored.
 */
package com.support.libs.fragment;

import android.os.Bundle;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public abstract class ItemListFragment<T> extends BaseListFragment {
    /**
     * Iterators of a CopyOnWriteArrayList work on a snapshot, so changing the list while iterating
     * does not throw.
     */
    protected CopyOnWriteArrayList<T> items;
    protected String tagId;

    public static ItemListFragment newInstance(int loadId, String tagId,
            int layoutResId, ItemListFragment fragment) {
        if (fragment != null) {
            Bundle bundle = new Bundle(3);
            bundle.putString("tagId", tagId);
            bundle.putInt("load_id", loadId);
            bundle.putInt("layoutResId", layoutResId);
            fragment.setArguments(bundle);
        }
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagId = getArguments().getString("tagId");
        items = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadItems();
        // Errors from the redraw, such as no adapter being set, are ignored.
        try {
            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    protected abstract void loadItems();

    @Override
    protected boolean hasData() {
        return items != null && items.size() > 0;
    }

    @Override
    protected boolean isValidResponse(JSONObject resObj) {
        // Always false, so onDataReceived never stores the request time or page for item lists.
        return false;
    }

    @Override
    public void onItemClick(View view, int position) {
        position = toDataPosition(position, recyclerView.getHeaderSize());
        if (position != -1) {
            onItemClicked(position, items.get(position));
        }
    }

    protected abstract void onItemClicked(int pos, T item);

    @Override
    public void onItemLongClick(View view, int position) {
        position = toDataPosition(position, recyclerView.getHeaderSize());
        if (position != -1) {
            onItemLongClicked(position, items.get(position));
        }
    }

    protected void onItemLongClicked(int position, T item) {
    }

    /**
     * Example: with one header and 10 items, adapter position 3 maps to index 2, while position 0
     * (the header) and position 11 give -1.
     */
    protected int toDataPosition(int position, int headerCount) {
        position -= headerCount;
        if (items == null || position < 0 || position > items.size() - 1) {
            position = -1;
        }
        return position;
    }
}
