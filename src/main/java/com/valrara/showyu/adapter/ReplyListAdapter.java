/*
 * Shows the replies to an article from a database cursor. The base CursorRecyclerAdapter moves the
 * cursor to each row and calls bindView, which passes it to bindReply to fill the holder that
 * createHolder inflated. Each row gets the reply content as a Spannable from SpanUtils, a relative
 * time from CommonUtils, the replier's name and a center-cropped avatar.
 */
package com.valrara.showyu.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.SpanUtils;
import com.valrara.showyu.R;
import com.support.libs.util.CommonUtils;

/**
 * 回复列表
 */
public class ReplyListAdapter extends CursorRecyclerAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because createHolder only ever builds a ReplyHolder.
        bindReply((ReplyHolder) viewHolder, cursor);
    }

    public ReplyListAdapter(Activity _context, Cursor cursor) {
        super(_context, cursor);
    }

    public ReplyHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets the row take the parent's layout params while leaving the adding
        // of the row to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_article_reply_layout, parent, false);
        return new ReplyHolder(view);
    }

    public void bindReply(ReplyHolder holder, Cursor cursor) {
        // A null cursor binds nothing, so the recycled row keeps its previous reply.
        if (cursor != null) {
            String content = cursor.getString(cursor.getColumnIndex("content"));
            // create_time becomes relative "time ago" text rather than a fixed date.
            String time = CommonUtils.getTimeAgo(cursor.getLong(cursor.getColumnIndex("create_time")));
            String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
            String user_header = cursor.getString(cursor.getColumnIndex("user_head"));
            // The content is set as the Spannable returned by SpanUtils.toSpannable rather than as
            // the raw string.
            holder.questionContent.setText(SpanUtils.toSpannable(context, content));
            holder.questionTime.setText(time);
            holder.questionName.setText(user_name);
            // default_head shows until the avatar loads; centerCrop fills the view and trims what
            // overflows.
            ImageLoader.with(context).load(user_header).centerCrop().placeholder(R.drawable.default_head).into(holder.headerImage);
        }
    }

    public class ReplyHolder extends RecyclerView.ViewHolder {

        TextView questionContent;
        TextView questionName;
        TextView questionTime;
        ImageView headerImage;

        public ReplyHolder(View itemView) {
            super(itemView);
            questionName = (TextView) itemView.findViewById(R.id.question_name);
            questionTime = (TextView) itemView.findViewById(R.id.question_time);
            questionContent = (TextView) itemView.findViewById(R.id.question_content);
            headerImage = (ImageView) itemView.findViewById(R.id.header_image);
        }
    }
}
