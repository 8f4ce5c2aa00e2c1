/*
 * Base fragment that loads a Cursor through the support LoaderManager under the id taken from the
 * "loaderId" argument. Loading starts only when the subclass calls initLoader. createLoader must
 * return a support CursorLoader or null for the cast, and updates are throttled to one per 300 ms.
 * Non-null results are kept in cursor and passed to bindData, and a loader reset calls clearData.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class CursorFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    protected int loaderId;

    protected Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderId = getArguments().getInt("loaderId");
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

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            this.cursor = cursor;
            bindData(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        clearData();
    }

    protected abstract Loader<Cursor> createLoader(int id,
            Bundle arguments);

    protected abstract void bindData(Cursor cursor);

    protected abstract void clearData();
}
