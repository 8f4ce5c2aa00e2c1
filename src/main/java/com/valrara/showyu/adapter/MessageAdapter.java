/*
 * Binds message rows from a Cursor into a RecyclerView. Each row shows the content, the
 * description, a relative time from created_at, and an unread marker driven by the "new" column.
 * createMessageHolder inflates the row and MessageHolder caches its views.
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

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.R;
import com.support.libs.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageAdapter extends CursorRecyclerAdapter {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindMessage((MessageHolder) holder, cursor);
    }

    public MessageAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Columns are looked up by name on each bind, so the cursor must carry type, content,
     * description, new and created_at.
     */
    public void bindMessage(MessageHolder h, Cursor cursor) {
        cursor.getInt(cursor.getColumnIndex("type"));
        h.tagText.setText(cursor.getString(cursor.getColumnIndex("content")));
        // When the "new" column is 1 (unread), the description uses the dark colour and the new icon
        // shows. Any other value gives the light colour and hides the icon.
        boolean isUnread = cursor.getInt(cursor.getColumnIndex("new")) == 1;
        h.contentText.setText(cursor.getString(cursor.getColumnIndex("description")));
        h.contentText.setTextColor(context.getResources().getColor(isUnread ? R.color.dark_text_color : R.color.light_text_color));
        // created_at is read as a long and passed to getTimeAgo, which turns it into relative
        // text.
        h.dateText.setText(CommonUtils.getTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at"))));
        h.newIcon.setVisibility(isUnread ? View.VISIBLE : View.GONE);
    }

    public MessageHolder createMessageHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because the
        // RecyclerView attaches holders itself.
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_message_layout, parent, false));
    }

    public class MessageHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        TextView dateText;
        ImageView newIcon;
        TextView tagText;
        ImageView tagIcon;

        /**
         * Finds each view once, so binds only set text, colour and visibility.
         */
        MessageHolder(View view) {
            super(view);
            tagText = (TextView) view.findViewById(R.id.tv_tag);
            tagIcon = (ImageView) view.findViewById(R.id.img_tag);
            contentText = (TextView) view.findViewById(R.id.tv_content);
            dateText = (TextView) view.findViewById(R.id.tv_date);
            newIcon = (ImageView) view.findViewById(R.id.img_new);

        }
    }
}
