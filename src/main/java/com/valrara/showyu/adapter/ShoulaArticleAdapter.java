/*
 * Binds article rows from a Cursor into a RecyclerView. Each row shows the title and an optional
 * line of labels parsed from a JSON array. It also shows formatted view, like and reply counts, a
 * relative date from create_time and a cover image from icon_1. createShoulaHolder inflates the
 * row and ShoulaHolder caches its views for reuse.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.R;
import com.support.libs.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ShoulaArticleAdapter extends CursorRecyclerAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShoulaHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindShoula((ShoulaHolder) holder, cursor);
    }

    public ShoulaArticleAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public ShoulaHolder createShoulaHolder(ViewGroup parent, int viewType) {
        return new ShoulaHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_shoula_layout, parent, false));
    }

    /**
     * Columns are looked up by name on each bind. A null cursor leaves the holder unchanged.
     */
    public void bindShoula(ShoulaHolder h, Cursor cursor) {
        // Index into the label array, advanced by the loop below.
        int i = 0;
        if (cursor != null) {
            h.titleText.setText(cursor.getString(cursor.getColumnIndex("title")));
            String view_size = cursor.getString(cursor.getColumnIndex("view_size"));
            String praise_size = cursor.getString(cursor.getColumnIndex("praise_size"));
            String reply_size = cursor.getString(cursor.getColumnIndex("reply_size"));
            String label = cursor.getString(cursor.getColumnIndex("label"));
            h.labelContainer.setVisibility(View.GONE);
            // label holds JSON array text. An empty value skips parsing, and the container stays
            // hidden.
            if (!TextUtils.isEmpty(label)) {
                try {
                    JSONArray arr = new JSONArray(label);
                    if (arr.length() > 0) {
                        // The container is hidden above first, so a reused holder shows it only
                        // for a row that has labels.
                        h.labelContainer.setVisibility(View.VISIBLE);
                        String labels = "";
                        while (i < arr.length()) {
                            // Each element is followed by two spaces, so ["a","b"] becomes "a  b
                            // " with trailing spaces.
                            labels = new StringBuilder(labels).append(arr.get(i).toString()).append("  ").toString();
                            i++;
                        }
                        h.labelText.setText(labels);
                    }
                } catch (JSONException e) {
                    // Text that does not parse as a JSON array is only logged, and the container
                    // stays hidden.
                    e.printStackTrace();
                }
            }
            // Each count string is parsed with toInt and then shaped for display by formatCount.
            h.viewCountText.setText(CommonUtils.formatCount(CommonUtils.toInt(view_size)));
            h.likeCountText.setText(CommonUtils.formatCount(CommonUtils.toInt(praise_size)));
            h.replyCountText.setText(CommonUtils.formatCount(CommonUtils.toInt(reply_size)));
            // create_time is read as a long and shown as relative time.
            h.dateText.setText(CommonUtils.getTimeAgo(cursor.getLong(cursor.getColumnIndex("create_time"))));
            ImageLoader.with(this.context).load(cursor.getString(cursor.getColumnIndex("icon_1"))).into(h.coverImage);
        }
    }

    class ShoulaHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView labelText;
        LinearLayout labelContainer;
        TextView likeCountText;
        TextView replyCountText;
        ImageView coverImage;
        TextView titleText;
        TextView viewCountText;

        /**
         * Views are found once per holder and reused on every bind.
         */
        ShoulaHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.beauty_topic_title);
            coverImage = (ImageView) view.findViewById(R.id.beauty_topic_image);
            viewCountText = (TextView) view.findViewById(R.id.tv_view_num);
            labelText = (TextView) view.findViewById(R.id.tv_label);
            likeCountText = (TextView) view.findViewById(R.id.tv_like_num);
            replyCountText = (TextView) view.findViewById(R.id.tv_reply_num);
            labelContainer = (LinearLayout) view.findViewById(R.id.ll_label);
            dateText = (TextView) view.findViewById(R.id.beauty_topic_date);
        }
    }
}
