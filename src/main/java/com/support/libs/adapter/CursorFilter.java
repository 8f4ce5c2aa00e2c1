/*
 * Adapts android.widget.Filter to a cursor-backed client: performFiltering runs the client's query
 * on the filter's worker thread, and publishResults, on the main thread, swaps the new cursor in.
 */
package com.support.libs.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter that runs a cursor query off the main thread and hands the new cursor to its client.
 */
public class CursorFilter extends Filter {

    /**
     * The client supplies the query, the current cursor and the cursor swap; convertToString gives
     * the text for a chosen row.
     */
    public interface CursorFilterClient {
        CharSequence convertToString(Cursor cursor);

        Cursor runFilterQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    private final CursorFilterClient client;

    public CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = client.runFilterQuery(constraint);
        FilterResults results = new FilterResults();
        // A null cursor becomes an empty result with count 0.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = client.getCursor();
        // A null result leaves the current cursor in place, and the same cursor is never swapped
        // onto itself.
        if (results.values != null && results.values != oldCursor) {
            client.changeCursor((Cursor) results.values);
        }
    }
}
