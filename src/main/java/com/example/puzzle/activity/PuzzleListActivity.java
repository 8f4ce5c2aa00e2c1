package com.example.puzzle.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.example.puzzle.R;
import com.example.puzzle.fragment.PuzzleListFragment;
import com.support.libs.activity.BaseActivity;

/**
 * Hosts the puzzle list for the "token" and "host" it is started with.
 */
public class PuzzleListActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		// The extras are passed on as received. A missing one arrives as null.
		return PuzzleListFragment.newInstance(getIntent().getStringExtra("token"), getIntent().getStringExtra("host"));
	}

	@Override
	public int getLayoutResource() {
		return R.layout.puzzle_container_layout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list starts the puzzle through this activity, so the result is handed on to it.
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * No view of this activity reacts to clicks. The fragment handles its own.
	 */
	@Override
	public void onClick(View v) {
	}
}
