/*
 * Shows Location items as RecyclerView rows of an icon and two texts. The icon loads from the
 * item's name, the first text shows code and the second shows region.
 */
package com.valrara.showyu.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.adapter.RecyclerListAdapter;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Location;

import java.util.concurrent.CopyOnWriteArrayList;

public class RedeemAdapter extends RecyclerListAdapter {
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createScoreHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindScore((ScoreHolder) holder, position);
	}

	public RedeemAdapter(Activity context,
			CopyOnWriteArrayList<Location> items) {
		super(context, items);
	}

	public ScoreHolder createScoreHolder(ViewGroup parent, int viewType) {
		return new ScoreHolder(LayoutInflater.from(context).inflate(
				R.layout.item_score_layout, parent, false));
	}

	public void bindScore(ScoreHolder h, int position) {
		// An out-of-range position or a null holder leaves the row untouched. Each item is cast to
		// Location, so the list must hold only Location objects.
		if (position <= items.size() - 1 && position >= 0) {
			if (h != null) {
				final Location item = (Location) items.get(position);
				ImageLoader.with(context).load(item.name)
						.into(h.iconView);
				h.nameText.setText(item.code);
				h.scoreText.setText(item.region);
			}
		}
	}

	public class ScoreHolder extends RecyclerView.ViewHolder {
		TextView nameText;
		TextView scoreText;
		ImageView iconView;

		/**
		 * The three views are found once per holder and reused on every bind.
		 */
		ScoreHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.tv_name);
			iconView = (ImageView) view.findViewById(R.id.img_tag);
			scoreText = (TextView) view.findViewById(R.id.tv_score);
		}
	}
}
