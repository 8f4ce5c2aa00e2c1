/*
 * Binds article rows from a Cursor into a RecyclerView as a wide background image with a title and
 * an optional read count. The constructor sizes the image to the screen width minus padding at a
 * 2:1 ratio, and each TopicHolder applies that size once when it is created. bindTopic then sets
 * the title, the read count and the image through ImageLoader for each row.
 */
package com.valrara.showyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.R;
import com.support.libs.util.CommonUtils;

public class ValraraArticleAdapter extends CursorRecyclerAdapter {
    /**
     * The Activity given to the constructor, which supplies resources and the ImageLoader context.
     */
    public Context activityContext;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTopicHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindTopic((TopicHolder) holder, cursor);
    }

    public ValraraArticleAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.activityContext = context;
        Resources resources = this.activityContext.getResources();
        // Width is the screen width less the padding on both sides, and height is half of it; for
        // example, 1080 with 30 padding gives 1020 by 510.
        this.imageWidth = resources.getDisplayMetrics().widthPixels - (resources.getDimensionPixelOffset(R.dimen.main_item_padding) * 2);
        this.imageHeight = this.imageWidth / 2;
    }

    public TopicHolder createTopicHolder(ViewGroup parent, int viewType) {
        return new TopicHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_valrara_article_layout, parent, false));
    }

    public void bindTopic(TopicHolder holder, Cursor cursor) {
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int viewcount = cursor.getInt(cursor.getColumnIndex("view_size"));
            // Hidden first so a reused holder shows a count only for rows whose view_size is above
            // zero.
            holder.readCountText.setVisibility(View.GONE);
            if (viewcount > 0) {
                holder.readCountText.setVisibility(View.VISIBLE);
                // Counts from 1 to 999 show as the number followed by the read suffix, so 250
                // shows "250人阅读". Counts of 1000 or more are replaced just below with "1k+人阅读".
                holder.readCountText.setText(viewcount + "人阅读");
                if (viewcount >= 1000) {
                    holder.readCountText.setText("1k+人阅读");
                }
            }
            if (!TextUtils.isEmpty(title)) {
                // Newlines are removed before stripBracketTags runs. An empty title leaves the
                // text view as it was.
                holder.titleText.setText(CommonUtils.stripBracketTags(title.replaceAll("\n", "")));
            }
            // The content view is hidden on every bind, and no text is set on it here.
            holder.contentText.setVisibility(View.GONE);
            String url = cursor.getString(cursor.getColumnIndex("icon_1"));
            // An empty URL or the literal text "null" shows the default drawable instead of
            // loading an image.
            if (TextUtils.isEmpty(url) || url.equals("null")) {
                holder.backgroundImage.setImageResource(R.drawable.default_loading);
            } else if (url.contains(".gif")) {
                ImageLoader.with(this.activityContext).load(url).centerCrop().placeholder(R.drawable.default_loading).into(holder.backgroundImage);
            } else {
                ImageLoader.with(this.activityContext).load(url).centerCrop().placeholder(R.drawable.default_loading).into(holder.backgroundImage);
            }
        }
    }

    public class TopicHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        TextView contentText;
        FrameLayout itemFrame;
        TextView readCountText;
        TextView titleText;

        public TopicHolder(View view) {
            super(view);
            this.itemFrame = (FrameLayout) view.findViewById(R.id.topic_item);
            this.titleText = (TextView) view.findViewById(R.id.topic_title);
            this.backgroundImage = (ImageView) view.findViewById(R.id.topic_background);
            this.contentText = (TextView) view.findViewById(R.id.topic_content);
            this.readCountText = (TextView) view.findViewById(R.id.main_read_number);
            // Sizing happens once per holder. This depends on the constructor having set imageWidth
            // and imageHeight before any holder is created.
            ViewGroup.LayoutParams lp = this.backgroundImage.getLayoutParams();
            lp.width = ValraraArticleAdapter.this.imageWidth;
            lp.height = ValraraArticleAdapter.this.imageHeight;
            this.backgroundImage.setLayoutParams(lp);
        }
    }
}
