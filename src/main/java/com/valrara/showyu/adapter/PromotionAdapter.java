/*
 * Shows a list of Credit items as images in a RecyclerView. Each row's ImageView loads the item's
 * label value through ImageLoader, center-cropped with a cross-fade.
 */
package com.valrara.showyu.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.RecyclerListAdapter;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Credit;

import java.util.concurrent.CopyOnWriteArrayList;

public class PromotionAdapter extends RecyclerListAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKnowledgeHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindKnowledge((KnowledgeHolder) holder, position);
    }

    public PromotionAdapter(Activity context, CopyOnWriteArrayList<Credit> items) {
        super(context, items);
    }

    public KnowledgeHolder createKnowledgeHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context and not attached to the parent, because the
        // RecyclerView adds the row.
        return new KnowledgeHolder(LayoutInflater.from(this.context).inflate(R.layout.item_zhishi_layout, parent, false));
    }

    /**
     * Binds only when position is within 0 to size - 1 and the holder is non-null; otherwise the
     * row keeps whatever image it had. The item is cast to Credit, so the list must hold only
     * Credit objects.
     */
    public void bindKnowledge(KnowledgeHolder holder, int position) {
        if (position <= this.items.size() - 1 && position >= 0 && holder != null) {
            ImageLoader.with(this.context).load(((Credit) this.items.get(position)).label).centerCrop().crossFade().into(holder.iconView);
        }
    }

    public class KnowledgeHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        KnowledgeHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.img_zhishi);
        }
    }
}
