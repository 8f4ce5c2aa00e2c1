/*
 * Shows the user's exchange history from a database cursor. The base CursorRecyclerAdapter moves
 * the cursor to each row and calls bindView, which hands it to bindRecord together with a holder
 * built by createHolder. bindRecord loads the item picture, name and exchange date, then turns the
 * numeric status column into a label, adding the spent amount only for status 1.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.util.CommonUtils;
import com.valrara.showyu.R;

/**
 * 兑换记录
 */
public class ExchangeRecordAdapter extends CursorRecyclerAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because createHolder is the only place holders are built.
        bindRecord((ExchangeRecordHolder) viewHolder, cursor);
    }

    public ExchangeRecordAdapter(Context _context, Cursor cursor) {
        super(_context, cursor);
    }

    public ExchangeRecordHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets the row take the parent's layout params without being added to
        // it here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_duihuan_record_layout, parent, false);
        return new ExchangeRecordHolder(view);
    }

    class ExchangeRecordHolder extends RecyclerView.ViewHolder {
        TextView nameView, scoreView, descView;
        ImageView tagImage;

        ExchangeRecordHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            tagImage = (ImageView) itemView.findViewById(R.id.img_tag);
            scoreView = (TextView) itemView.findViewById(R.id.tv_score);
            descView = (TextView) itemView.findViewById(R.id.tv_description);
        }
    }

    public void bindRecord(ExchangeRecordHolder holder, Cursor cursor) {
        // A null cursor binds nothing, so the recycled row keeps its old content.
        if (cursor != null) {
            ImageLoader.with(context).load(cursor.getString(cursor.getColumnIndex("item_pic"))).into(holder.tagImage);
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("item_name")));
            // created_at is formatted by CommonUtils with the fixed yyyy-MM-dd pattern and
            // prefixed with the label text.
            holder.descView.setText("兑换日期：" + CommonUtils.formatDatePattern(cursor.getLong(cursor.getColumnIndex("created_at")), "yyyy-MM-dd"));
            int score = cursor.getInt(cursor.getColumnIndex("amount"));
            // Example: status 1 with amount 200 shows "200积分已兑换"; statuses 0, 2 and 3 show fixed
            // labels without the amount. Any other value sets no text, so a recycled row keeps the
            // previous record's label.
            switch (cursor.getInt(cursor.getColumnIndex("status"))) {
                case 0:
                    holder.scoreView.setText("未兑换");
                    break;
                case 1:
                    holder.scoreView.setText(score + "积分已兑换");
                    break;
                case 2:
                    holder.scoreView.setText("已发货");
                    break;
                case 3:
                    holder.scoreView.setText("已完成");
                    break;
            }
        }
    }

}
