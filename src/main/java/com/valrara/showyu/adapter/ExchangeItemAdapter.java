/*
 * Lists redeemable items, each held as a Profile whose level is the points it costs. bindItem
 * fills a row and stamps its position as a tag on every clickable view. The adapter itself is the
 * one click listener for all rows: onClick reads that tag back to pick the item and opens either
 * the detail screen or the address screen, passing the item's userId as "id". userScore is set by
 * the constructor and by setUserScore and decides which redeem buttons are enabled.
 */
package com.valrara.showyu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.RecyclerListAdapter;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.DuihuanAddressActivity;
import com.valrara.showyu.activity.DuihuanDetailActivity;
import com.valrara.showyu.model.Profile;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 兑换条目
 */
public class ExchangeItemAdapter extends RecyclerListAdapter<Profile, RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Points the user currently holds; compared with each item's level when its row is bound.
     */
    private int userScore;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on createHolder being the only source of holders for this adapter.
        bindItem((ExchangeItemHolder) holder, position);
    }

    /**
     * 设置用户积分
     */
    public void setUserScore(int score) {
        // Nothing is redrawn here: rows already bound keep their old enabled state until they are
        // bound again.
        this.userScore = score;
    }

    public ExchangeItemAdapter(Activity _context, CopyOnWriteArrayList<Profile> items, int score) {
        super(_context, items);
        this.userScore = score;
    }

    public ExchangeItemHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_duihuanqu_layout, parent, false);
        return new ExchangeItemHolder(view);
    }

    public class ExchangeItemHolder extends RecyclerView.ViewHolder {
        TextView nameView, scoreView, descView;
        ImageView tagImage;

        ExchangeItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            tagImage = (ImageView) itemView.findViewById(R.id.img_tag);
            scoreView = (TextView) itemView.findViewById(R.id.tv_score);
            descView = (TextView) itemView.findViewById(R.id.tv_description);
            // Registering the adapter on each view means one listener serves every row; the row is
            // identified later through the position tag, not through the listener.
            nameView.setOnClickListener(ExchangeItemAdapter.this);
            tagImage.setOnClickListener(ExchangeItemAdapter.this);
            descView.setOnClickListener(ExchangeItemAdapter.this);
            scoreView.setOnClickListener(ExchangeItemAdapter.this);
        }
    }

    public void bindItem(ExchangeItemHolder holder, final int position) {
        // A position outside 0..size-1 or a null holder skips binding entirely, leaving the row's
        // previous content.
        if (position <= items.size() - 1 && position >= 0 && holder != null) {
            Profile profile = items.get(position);
            ImageLoader.with(context).load(profile.avatar).into(holder.tagImage);
            holder.nameView.setText(profile.nickname);
            holder.scoreView.setText(profile.level + "积分兑换");
            holder.descView.setText(profile.signature);
            // Example: an item with level 500 and userScore 300 gets a disabled score view, and a
            // disabled view delivers no clicks, so the address screen cannot be opened for it.
            holder.scoreView.setEnabled(profile.level <= userScore);
            // Positions are written at bind time; if items changes without a rebind, a click reads
            // a stale index.
            holder.descView.setTag(R.id.position, position);
            holder.tagImage.setTag(R.id.position, position);
            holder.nameView.setTag(R.id.position, position);
            holder.scoreView.setTag(R.id.position, position);
        }
    }

    @Override
    public void onClick(View v) {
        // The catch covers a click on a view whose tag was never set (unboxing null) or a tagged
        // position no longer inside items; the click is then dropped after printing the trace.
        try {
            switch (v.getId()) {
                case R.id.tv_name:
                case R.id.img_tag:
                case R.id.tv_description:
                    int position = (Integer) v.getTag(R.id.position);
                    context.startActivity(new Intent(context, DuihuanDetailActivity.class).putExtra("id", items.get(position).userId));
                    break;
                case R.id.tv_score:
                    int position1 = (Integer) v.getTag(R.id.position);
                    context.startActivity(new Intent(context, DuihuanAddressActivity.class).putExtra("id", items.get(position1).userId));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
