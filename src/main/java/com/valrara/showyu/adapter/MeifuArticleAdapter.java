/*
 * Binds article rows from a Cursor into a RecyclerView: title, content, view and praise counts,
 * and up to three thumbnails from the icon_1, icon_2 and icon_3 columns. The constructor works out
 * the thumbnail size from the screen width before any row exists. bindTopicImages applies that
 * size to each slot while loading images through ImageLoader. The label container is hidden on
 * every bind.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.R;
import com.support.libs.util.CommonUtils;
import com.valrara.showyu.widgets.LabelLayout;

public class MeifuArticleAdapter extends CursorRecyclerAdapter {
    /**
     * The Activity passed to the constructor, used for resources and as the ImageLoader context.
     */
    public Context activityContext;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArticleHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindArticle((ArticleHolder) holder, cursor);
    }

    public MeifuArticleAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.activityContext = context;
        Resources resources = this.activityContext.getResources();
        // imageWidth holds the side of each square thumbnail, a third of the width left after the
        // margin. Example: a width of 1080 and a margin of 60 give 340, and imageHeight becomes (int)
        // (340 / 1.3311689) = 255.
        this.imageWidth = (resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3;
        this.imageHeight = (int) (this.imageWidth / 1.3311689f);
    }

    public ArticleHolder createArticleHolder(ViewGroup parent, int viewType) {
        return new ArticleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meifu_article_layout, parent, false));
    }

    /**
     * Columns are looked up by name on every bind. A null cursor leaves the holder unchanged.
     */
    public void bindArticle(ArticleHolder h, Cursor cursor) {
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String view_size = cursor.getString(cursor.getColumnIndex("view_size"));
            String praise_size = cursor.getString(cursor.getColumnIndex("praise_size"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            h.titleView.setText(title);
            h.contentView.setText(content);
            // Counts of 10000 or more collapse to "10k+"; for example, "12345" shows "10k+" and
            // "9999" shows as read.
            if (CommonUtils.toInt(view_size) >= 10000) {
                h.viewCountView.setText("10k+");
            } else {
                h.viewCountView.setText(view_size);
            }
            if (CommonUtils.toInt(praise_size) >= 10000) {
                h.likeCountView.setText("10k+");
            } else {
                h.likeCountView.setText(praise_size);
            }
            // The three icon columns are passed in order, so the array lines up with the three
            // slots in ArticleHolder.
            bindTopicImages(h, new String[]{cursor.getString(cursor.getColumnIndex("icon_1")), cursor.getString(cursor.getColumnIndex("icon_2")), cursor.getString(cursor.getColumnIndex("icon_3"))});
            h.labelContainer.setVisibility(View.GONE);
        }
    }

    private void bindTopicImages(ArticleHolder h, String[] urls) {
        // Hidden first so a reused holder does not keep the previous row's images when this row
        // has none.
        h.topicLayout.setVisibility(View.GONE);
        // Only the first URL decides whether the section appears. An empty first URL hides all
        // three slots.
        if (!TextUtils.isEmpty(urls[0])) {
            h.topicLayout.setVisibility(View.VISIBLE);
            int index = 0;
            for (String url : urls) {
                ViewGroup.LayoutParams lp = h.topicImages[index].getLayoutParams();
                // Slots are made square at imageWidth the first time, and later only when the width
                // differs.
                if (lp != null && lp.width != this.imageWidth) {
                    lp.width = this.imageWidth;
                    lp.height = this.imageWidth;
                    h.topicImages[index].setLayoutParams(lp);
                }
                h.topicImages[index].setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(url) && url.contains("http://")) {
                    h.topicImages[index].setVisibility(View.VISIBLE);
                    ImageLoader.with(this.activityContext).load(url).placeholder(R.drawable.default_loading).into(h.topicImages[index]);
                }
                index++;
            }
        }
    }

    public class ArticleHolder extends RecyclerView.ViewHolder {
        TextView contentView;
        TextView likeCountView;
        LabelLayout labelWidget;
        LinearLayout labelContainer;
        LinearLayout topicLayout;
        /**
         * Three slots, filled in order by bindTopicImages.
         */
        ImageView[] topicImages = new ImageView[3];
        View dividerLine;
        TextView titleView;
        TextView viewCountView;

        /**
         * Views are looked up once per holder and reused across binds.
         */
        public ArticleHolder(View view) {
            super(view);
            this.topicLayout = (LinearLayout) view.findViewById(R.id.beauty_topic_layout);
            this.topicImages[0] = (ImageView) view.findViewById(R.id.topic_image1);
            this.topicImages[1] = (ImageView) view.findViewById(R.id.topic_image2);
            this.topicImages[2] = (ImageView) view.findViewById(R.id.topic_image3);
            this.titleView = (TextView) view.findViewById(R.id.beauty_topic_title);
            this.contentView = (TextView) view.findViewById(R.id.beauty_topic_content);
            this.dividerLine = view.findViewById(R.id.topic_item_line);
            this.viewCountView = (TextView) view.findViewById(R.id.tv_view_num);
            this.likeCountView = (TextView) view.findViewById(R.id.tv_like_num);
            this.labelContainer = (LinearLayout) view.findViewById(R.id.beauty_topic_label_layout);
            this.labelWidget = (LabelLayout) view.findViewById(R.id.label_layout);
        }
    }
}
