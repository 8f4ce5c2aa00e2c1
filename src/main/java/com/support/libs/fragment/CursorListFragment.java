/*
 * List fragment whose rows come from a Cursor loaded through the support LoaderManager.
 * newInstance stores the load id, tag id and layout in the arguments, and onCreate combines load
 * id and tag id into loaderId. After the activity is created the cursor adapter is built and the
 * loader started. Results for loaderId go through showCursorData, which swaps the cursor in and
 * switches between list, empty and loading views, while other loader ids are kept in cursorMap and
 * passed to onAuxCursorLoaded. Clicks move the cursor to the tapped row, after the header rows,
 * before calling the subclass.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.CommonUtils;
import com.support.libs.widgets.EmptyView;

import java.util.Map;

public abstract class CursorListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Same object as adapter; assigned in createAdapter.
     */
    protected CursorRecyclerAdapter cursorAdapter;

    protected int loadId;

    protected Cursor cursor;

    protected String tagId;
    /**
     * Cursors from loaders other than loaderId, keyed by loader id; created only when
     * usesCursorMap() returns true.
     */
    protected Map<Integer, Cursor> cursorMap;

    /**
     * Adapters for those other loaders, looked up in onLoaderReset; also created only when
     * usesCursorMap() is true.
     */
    protected Map<Integer, CursorRecyclerAdapter> adapterMap;

    /**
     * Returns the fragment passed in, or null when null is passed, after attaching the three
     * arguments that onCreate reads back.
     */
    public static CursorListFragment newInstance(int loadId, String tagId,
            int layoutResId, CursorListFragment fragment) {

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
        loadId = getArguments().getInt("load_id");
        layoutResId = getArguments().getInt("layoutResId");
        tagId = getArguments().getString("tagId");
        // The tag id is converted by CommonUtils.toInt and added to the load id, so each tag under
        // one load id gets its own loader and its own stored page and request time.
        loaderId = loadId + CommonUtils.toInt(tagId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        if (usesCursorMap()) {
            cursorMap = new ArrayMap<>();
            adapterMap = new ArrayMap<>();
        }
        // Runs after super.initAdapter(), which calls createAdapter() and so assigns cursorAdapter;
        // reversing the order would leave cursorAdapter null here.
        cursorAdapter.setRecyclerView(recyclerView);
        initLoader();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        cursorAdapter = newCursorAdapter();
        return cursorAdapter;
    }

    protected boolean usesCursorMap() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
    }

    protected abstract CursorRecyclerAdapter newCursorAdapter();

    @Override
    public void onItemClick(View view, int position) {
        if (moveCursorToPosition(cursor, position, recyclerView.getHeaderSize())) {
            onItemClicked(cursor);
        }
    }

    protected abstract void onItemClicked(Cursor cursor);

    @Override
    public void onItemLongClick(View view, int position) {
        if (moveCursorToPosition(cursor, position, recyclerView.getHeaderSize())) {
            onItemLongClicked(cursor);
        }
    }

    protected void onItemLongClicked(Cursor cursor) {
    }

    @Override
    protected boolean hasData() {
        return cursor != null && cursor.getCount() > 0;
    }

    protected void showCursorData(Cursor cursor) {
        if (cursor != null) {
            cursorAdapter.swapCursor(cursor);
            // An empty cursor shows the empty view only once a request has finished; while one is
            // pending, or before any, the loading state is shown.
            if (cursor.getCount() == 0) {
                if (AppConfig.debugEnabled) {
                    Log.d("Lib.Fragment", "loadFinish count is 0, mLoading:" + loading + ",mInitialize:" + initialized);
                }
                if (!loading && initialized) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    onNoData();
                } else {
                    showEmptyState(EmptyView.State.LOADING, false);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                // A non-empty cursor decides from its size whether more pages exist.
                updateCanLoadMore();
            }
            try {
                // Any exception from the redraw is printed and ignored.
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopRefreshing();
        }
    }

    protected boolean moveCursorToPosition(Cursor cursor, int pos, int headerCount) {
        // Positions above the data, in the header rows, become negative, so the cursor does not
        // move and clicking a header acts on no item.
        pos = pos - headerCount;
        return cursor != null && cursor.moveToPosition(pos);
    }

    protected void initLoader() {
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        android.support.v4.content.CursorLoader loader = (android.support.v4.content.CursorLoader) createLoader(id, args);
        if (loader != null) {
            loader.setUpdateThrottle(300);
        }
        return loader;
    }

    protected abstract Loader<Cursor> createLoader(int id,
            Bundle arguments);

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Any id other than loaderId counts as auxiliary, and cursorMap must exist then, which
        // needs usesCursorMap() to return true.
        if (cursorLoader.getId() != loaderId) {
            cursorMap.put(cursorLoader.getId(), cursor);
            onAuxCursorLoaded(cursorLoader.getId(), cursor);
        } else if (cursor != null) {
            this.cursor = cursor;
            showCursorData(cursor);
        }
    }

    protected void onAuxCursorLoaded(int id, Cursor cursor) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // For an auxiliary loader with a stored adapter only that adapter is cleared; otherwise
        // the main cursor adapter is.
        if (cursorLoader.getId() != loaderId) {
            CursorRecyclerAdapter adapter = adapterMap
                    .get(cursorLoader.getId());
            if (adapter != null) {
                adapter.swapCursor(null);
                return;
            }
        }
        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
    }
}
