/*
 * Binds each Puzzle of the shared list to a grid cell: the picture loads center-cropped through
 * ImageLoader, and a done mark shows when the status is 1.
 */
package com.example.puzzle.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.puzzle.R;
import com.example.puzzle.model.Puzzle;
import com.image.loader.ImageLoader;
import com.support.libs.adapter.RecyclerListAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Grid cells of the puzzle list: the picture, and a done mark once it has been completed.
 */
public class PuzzleListAdapter extends RecyclerListAdapter<Puzzle, PuzzleListAdapter.PuzzleHolder> {

	public PuzzleListAdapter(FragmentActivity activity, CopyOnWriteArrayList<Puzzle> items) {
		super(activity, items);
	}

	@Override
	public PuzzleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PuzzleHolder(LayoutInflater.from(context).inflate(R.layout.puzzle_list_item_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(PuzzleHolder holder, int position) {
		Puzzle puzzle = items.get(position);
		// into drops any earlier load still pending for this recycled ImageView, so an old picture
		// cannot land on it later.
		ImageLoader.with(context).load(puzzle.getUrl()).centerCrop().into(holder.image);
		// Set on every bind, both ways, because holders are reused; any status other than 1,
		// including 0, hides the mark.
		holder.doneMark.setVisibility(puzzle.getStatus() == 1 ? View.VISIBLE : View.GONE);
	}

	static class PuzzleHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView doneMark;

		PuzzleHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.puzzle_item_image);
			doneMark = (TextView) itemView.findViewById(R.id.puzzle_item_done);
		}
	}
}
