/*
 * Binds article rows from a cursor to list items that show a cover image, a title, body text and
 * three formatted counts. onCreateViewHolder inflates the item layout and caches its views in
 * ArticleViewHolder. The base adapter's bindView passes each positioned cursor to bindArticle. The
 * constructor reads the cover size from dimension resources once, and bindArticle applies that
 * size to each image before the image loader fills it.
 */
package com.valrara.showyu.fragment;

import android.content.Context;
import android.content.res.Resources;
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
import com.support.libs.util.CommonUtils;

public class ArticleAdapter extends CursorRecyclerAdapter {

    /**
     * Holds the six item views, looked up once per inflated row so that binding does not repeat
     * findViewById.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private TextView titleView;
        private TextView contentView;
        private TextView readCountView;
        private TextView replyCountView;
        private TextView likeCountView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.forum_image);
            titleView = (TextView) itemView.findViewById(R.id.forum_topic_title);
            contentView = (TextView) itemView.findViewById(R.id.forum_user_content);
            readCountView = (TextView) itemView.findViewById(R.id.forum_user_reader_number);
            replyCountView = (TextView) itemView.findViewById(R.id.forum_user_reply_number);
            likeCountView = (TextView) itemView.findViewById(R.id.forum_user_like_number);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArticleViewHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor c) {
        // The cast holds because onCreateViewHolder only ever creates ArticleViewHolder instances.
        bindArticle((ArticleViewHolder) holder, c);
    }

    public ArticleAdapter(Context context, Cursor c) {
        super(context, c);
        Resources r = context.getResources();
        // getDimensionPixelOffset truncates the resource value to whole pixels. Both sizes are
        // read once here and reused for every row.
        imageWidth = r.getDimensionPixelOffset(R.dimen.topic_image_width);
        imageHeight = r.getDimensionPixelOffset(R.dimen.topic_image_height);
    }

    public ArticleViewHolder createArticleViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row the parent's layout params without attaching
        // it, since RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zhuanyemeinv_article_layout, parent, false);
        return new ArticleViewHolder(view);
    }

    public void bindArticle(ArticleViewHolder holder, Cursor cursor) {
        // With a null cursor nothing is set, so the row keeps whatever it was last bound to.
        if (cursor != null) {
            // getColumnIndex returns -1 for an absent column and getString then fails, so the
            // cursor must carry all six columns.
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String readCount = cursor.getString(cursor.getColumnIndex("view_size"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String replyCount = cursor.getString(cursor.getColumnIndex("reply_size"));
            String likeCount = cursor.getString(cursor.getColumnIndex("praise_size"));
            String url = cursor.getString(cursor.getColumnIndex("icon_1"));
            holder.titleView.setText(title);
            holder.contentView.setText(content);
            // The counts are read as strings and shown through the formatter rather than raw.
            holder.readCountView.setText(CommonUtils.formatCountString(readCount));
            holder.replyCountView.setText(CommonUtils.formatCountString(replyCount));
            holder.likeCountView.setText(CommonUtils.formatCountString(likeCount));

            ViewGroup.LayoutParams lp = holder.coverImage.getLayoutParams();
            // Params are rewritten only when the width differs, so a recycled row that is already
            // sized skips a relayout. A null lp leaves the layout's own size in place.
            if (lp != null && lp.width != imageWidth) {
                lp.width = imageWidth;
                lp.height = imageHeight;
                holder.coverImage.setLayoutParams(lp);
            }
            // The placeholder shows until the image arrives, and centerCrop fills the fixed box
            // set above.
            ImageLoader.with(context)
                    .load(url).placeholder(R.drawable.default_loading)
                    .centerCrop().into(holder.coverImage);
        }
    }
}
