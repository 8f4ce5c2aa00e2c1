/*
 * Binds the rows of a cursor of quiz records into a RecyclerView, one text line per row: the
 * record's creation date followed by its answered, correct and wrong counts. onCreateViewHolder
 * and bindView delegate to typed helpers that inflate the row layout and fill its single text
 * view.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TopRecordAdapter extends CursorRecyclerAdapter {

    /**
     * Formats the date only, with Chinese year, month and day markers; the time of day is dropped.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);

    public TopRecordAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public TopRecordHolder createRecordHolder(ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_zhishi_top_record_layout, parent, false);
        return new TopRecordHolder(holderView);
    }

    public void bindRecord(TopRecordHolder holder, Cursor cursor) {
        if (cursor != null) {
            // The column is read as a double, truncated to long, and then formatted as epoch
            // milliseconds.
            long createTime = (long) cursor.getDouble(cursor.getColumnIndex("created_at"));
            int total = cursor.getInt(cursor.getColumnIndex("total"));
            int rightCount = cursor.getInt(cursor.getColumnIndex("right_count"));
            // The wrong count is derived rather than read, e.g. total 10 and right_count 7 shows 7
            // correct and 3 wrong.
            String summary = dateFormat.format(Long.valueOf(createTime)) + " 已答" + String.valueOf(total)
                    + "题，正确：" + String.valueOf(rightCount) + "题 错误："
                    + String.valueOf(total - rightCount) + "题";
            holder.contentView.setText(summary);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecordHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The cast holds because onCreateViewHolder only ever creates TopRecordHolder.
        bindRecord((TopRecordHolder) holder, cursor);
    }

    /**
     * Keeps the row's text view, looked up once when the holder is created.
     */
    class TopRecordHolder extends RecyclerView.ViewHolder {

        TextView contentView;

        TopRecordHolder(View convertView) {
            super(convertView);
            contentView = (TextView) convertView.findViewById(R.id.tv_content);

        }
    }
}
