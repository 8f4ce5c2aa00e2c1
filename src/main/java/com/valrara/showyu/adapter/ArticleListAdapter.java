/*
 * Shows a list of articles from a database cursor in a RecyclerView. onCreateViewHolder delegates
 * to createHolder, which inflates the row layout and keeps its four views in an ArticleHolder. The
 * base CursorRecyclerAdapter moves the cursor to each row and calls bindView, and bindArticle
 * copies the icon, title, view count and creation time columns into those views.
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
import com.valrara.showyu.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 文章列表
 */
public class ArticleListAdapter extends CursorRecyclerAdapter {
    /**
     * One formatter per adapter, reused for every row; the pattern is digits only, so the locale
     * changes no month or day names here.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds only because createHolder always builds an ArticleHolder.
        bindArticle((ArticleHolder) viewHolder, cursor);
    }

    public ArticleListAdapter(Context _context, Cursor cursor) {
        super(_context, cursor);
    }

    public ArticleHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params while leaving the adding of the row to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_list_layout, parent, false);
        return new ArticleHolder(view);
    }

    class ArticleHolder extends RecyclerView.ViewHolder {
        TextView titleView, timeView, numView;
        ImageView picView;

        ArticleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            picView = (ImageView) itemView.findViewById(R.id.img_pic);
            numView = (TextView) itemView.findViewById(R.id.tv_num);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    public void bindArticle(ArticleHolder holder, Cursor cursor) {
        // A null cursor binds nothing, so a recycled row keeps whatever it last displayed.
        if (cursor != null) {
            ImageLoader.with(context).load(cursor.getString(cursor.getColumnIndex("icon_1"))).into(holder.picView);
            holder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
            holder.numView.setText(cursor.getString(cursor.getColumnIndex("view_size")));
            // create_time is passed as a long, which SimpleDateFormat reads as epoch milliseconds
            // in the device's default time zone.
            holder.timeView.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndex("create_time"))));
        }
    }

}
