package com.example.puzzle.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.example.puzzle.R;
import com.example.puzzle.fragment.PuzzleRankingFragment;
import com.support.libs.activity.BaseActivity;

/**
 * Hosts the ranking of one picture: extras "token", "host" and "id" (the picture id).
 */
public class PuzzleRankingActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		// The extras are handed on as received. A missing one reaches the fragment as null.
		return PuzzleRankingFragment.newInstance(getIntent().getStringExtra("token"),
				getIntent().getStringExtra("host"), getIntent().getStringExtra("id"));
	}

	@Override
	public int getLayoutResource() {
		return R.layout.puzzle_container_layout;
	}

	/**
	 * Empty: this activity handles no clicks itself.
	 */
	@Override
	public void onClick(View v) {
	}
}
