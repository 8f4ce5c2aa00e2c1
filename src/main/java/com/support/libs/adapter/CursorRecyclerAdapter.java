/*
 * Adapts a database Cursor to RecyclerView, reading row ids from the _id column and calling
 * bindView after moving the cursor to the requested position. dataValid gates item count, ids and
 * binding; it is set when a cursor is attached and updated by two observers registered on that
 * cursor. A content change triggers a requery, and the cursor's data-set callbacks then refresh
 * the attached RecyclerView's adapter. swapCursor moves the observers to the new cursor and
 * returns the old one unclosed, while changeCursor closes it.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.CursorFilterClient {

    protected int imageWidth;
    protected int imageHeight;
    protected boolean dataValid;
    /**
     * Must be set through setRecyclerView for data-set changes to reach the list; the observers
     * notify its current adapter, which may be a wrapper around this one.
     */
    protected RecyclerView recyclerView;
    protected Cursor cursor;
    protected Context context;
    protected int rowIdColumn;

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Mirrors the cursor's validity into dataValid and refreshes the RecyclerView's adapter; any
     * exception from the refresh, such as with no RecyclerView set, is dropped.
     */
    private class DataChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataValid = true;
            try {
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            try {
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    private class SelfChangeObserver extends ContentObserver {
        /**
         * The Handler binds callbacks to the looper of the thread that builds the adapter, so
         * onChange runs there.
         */
        public SelfChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        /**
         * The requery result becomes dataValid; a successful requery also fires the data-set
         * observer, which performs the refresh.
         */
        @Override
        public void onChange(boolean selfChange) {
            requeryCursor();
        }
    }

    protected CursorRecyclerAdapter<VH>.SelfChangeObserver changeObserver;
    protected DataSetObserver dataSetObserver;
    protected CursorFilter filter;
    protected FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        init(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    void init(Context context, Cursor c, int flags) {
        boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        this.context = context;
        // Throws if the cursor lacks an _id column; -1 marks that no cursor is attached.
        rowIdColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        // flag bit 2 enables the cursor observers
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) == CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            changeObserver = new SelfChangeObserver();
            dataSetObserver = new DataChangeObserver();
        } else {
            changeObserver = null;
            dataSetObserver = null;
        }

        if (cursorPresent) {
            if (changeObserver != null) c.registerContentObserver(changeObserver);
            if (dataSetObserver != null) c.registerDataSetObserver(dataSetObserver);
        }
        // Stable ids are backed by the _id values returned from getItemId.
        setHasStableIds(true);
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }


    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Moves the cursor as a side effect; returns 0 when data is invalid or the position cannot
        // be reached.
        return dataValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(rowIdColumn) : 0;
    }


    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding while the cursor is invalid is an error; a position the cursor cannot move to is
        // skipped without binding.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            return;
        }
        bindView(holder, cursor);
    }

    public abstract void bindView(VH holder, Cursor cursor);

    @Override
    public void changeCursor(Cursor cursor) {
        // Closes the old cursor only when one was actually replaced; swapping in the same cursor
        // returns null, so it is not closed here.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // The same cursor needs no work, and null tells changeCursor not to close it.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) newCursor.registerDataSetObserver(dataSetObserver);
            // Throws if the new cursor has no _id column, after the observers are already
            // registered on it.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }


    @Override
    public Cursor runFilterQuery(CharSequence constraint) {
        // Without a provider, the current cursor is returned as the filter result.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }

        return cursor;
    }


    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;

    }

    /**
     * A closed or absent cursor is left alone, and dataValid keeps its value.
     */
    protected void requeryCursor() {
        if (cursor != null && !cursor.isClosed()) {
            dataValid = cursor.requery();
        }
    }
}
