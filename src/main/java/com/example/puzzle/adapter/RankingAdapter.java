/*
 * Binds each RankEntry of the shared list to a row of three text views, which RankHolder looks up
 * once per holder.
 */
package com.example.puzzle.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.puzzle.R;
import com.example.puzzle.model.RankEntry;
import com.support.libs.adapter.RecyclerListAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ranking rows: rank, nickname (the phone when there is none) and the time in seconds.
 */
public class RankingAdapter extends RecyclerListAdapter<RankEntry, RankingAdapter.RankHolder> {

	public RankingAdapter(FragmentActivity activity, CopyOnWriteArrayList<RankEntry> items) {
		super(activity, items);
	}

	@Override
	public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RankHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_ranking_item_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(RankHolder holder, int position) {
		RankEntry entry = items.get(position);
		// String.valueOf is needed because TextView.setText(int) would read the rank as a string
		// resource id.
		holder.rank.setText(String.valueOf(entry.getRank()));
		// TextUtils.isEmpty covers both null and empty, so either falls back to the phone.
		holder.name.setText(TextUtils.isEmpty(entry.getNickname()) ? entry.getPhone() : entry.getNickname());
		// time is shown as stored in the entry, with only the unit appended.
		holder.time.setText(entry.getTime() + "秒");
	}

	static class RankHolder extends RecyclerView.ViewHolder {
		TextView rank;
		TextView name;
		TextView time;

		RankHolder(View itemView) {
			super(itemView);
			rank = (TextView) itemView.findViewById(R.id.ranking_item_rank);
			name = (TextView) itemView.findViewById(R.id.ranking_item_name);
			time = (TextView) itemView.findViewById(R.id.ranking_item_time);
		}
	}
}
