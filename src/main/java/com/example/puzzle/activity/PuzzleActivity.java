/*
 * Runs a 3×3 swap puzzle. onCreate builds a square board of nine image cells, loadPicture fetches
 * the puzzle's picture through Volley, and startPuzzle cuts it into tiles and shuffles them. The
 * order array maps positions to tiles; onTileClicked swaps its entries and isWhole checks them,
 * while tiles stays null until the picture arrives, which keeps taps inert. Once the order is
 * whole, the rounded-up seconds go to the server in savePlayInfo, and its reply decides the
 * activity's result. The ranking screen is opened for result so that its result code 2 can be
 * passed on to the caller.
 */
package com.example.puzzle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.example.puzzle.R;
import com.example.puzzle.dialog.RuleDialog;
import com.example.puzzle.model.Puzzle;
import com.support.libs.App;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.net.request.ComponentInitializer;
import com.support.libs.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The puzzle: the picture of the "puzzle" extra cut into SIZE x SIZE tiles in shuffled order. Tapping
 * two tiles swaps them; once the picture is whole the time taken is saved on the server, the
 * success dialog shows and the result is 1, so the list reloads.
 */
public class PuzzleActivity extends Activity implements View.OnClickListener {
	/**
	 * Board side: 3 gives nine tiles and nine cells, and all index math (r * SIZE + c, i % SIZE, i
	 * / SIZE) follows from it.
	 */
	private static final int SIZE = 3;

	/**
	 * token and host come from the launching intent and are passed on to the save request and to
	 * the ranking screen.
	 */
	private String token;
	private String host;
	private Puzzle puzzle;
	private TextView timeText;
	/**
	 * cells[position] is the view at that board position; its tag holds the same index.
	 */
	private ImageView[] cells = new ImageView[SIZE * SIZE];
	private Bitmap[] tiles;
	/** order[position] is the tile shown at that position; the picture is whole when order[i] == i. */
	private int[] order = new int[SIZE * SIZE];
	/**
	 * -1 means no tile is picked; otherwise it is the position of the first tap of a pair.
	 */
	private int selected = -1;
	private long startTime;
	/**
	 * Set once the picture is whole; taps are then ignored, so the time is saved only once.
	 */
	private boolean solved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle_layout);
		token = getIntent().getStringExtra("token");
		host = getIntent().getStringExtra("host");
		puzzle = (Puzzle) getIntent().getSerializableExtra("puzzle");
		timeText = (TextView) findViewById(R.id.puzzle_time);
		findViewById(R.id.action_image_left).setOnClickListener(this);
		findViewById(R.id.puzzle_ranking).setOnClickListener(this);

		LinearLayout board = (LinearLayout) findViewById(R.id.puzzle_board);
		// The board is as high as the screen is wide, and rows and cells share space by equal
		// weights, so the board and each cell are square.
		board.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
		for (int r = 0; r < SIZE; r++) {
			LinearLayout row = new LinearLayout(this);
			board.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			for (int c = 0; c < SIZE; c++) {
				ImageView cell = new ImageView(this);
				cell.setScaleType(ImageView.ScaleType.FIT_XY);
				cell.setPadding(1, 1, 1, 1);
				// The tag is the position, e.g. row 1 column 2 gives 5; onClick uses the Integer
				// tag to tell cells from the two buttons.
				cell.setTag(r * SIZE + c);
				cell.setOnClickListener(this);
				row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				cells[r * SIZE + c] = cell;
			}
		}
		if (puzzle != null) {
			loadPicture();
		}
	}

	private void loadPicture() {
		// Max width and height of 0 let Volley decode the picture at full size; on error only a
		// toast shows and tiles stays null, so the board stays blank and taps do nothing.
		ComponentInitializer.addRequest(new ImageRequest(puzzle.getUrl(), new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				startPuzzle(bitmap);
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(PuzzleActivity.this, "图片加载失败");
			}
		}), puzzle.getUrl());
	}

	private void startPuzzle(Bitmap picture) {
		// Integer division: a 1000-pixel-wide picture gives 333-pixel tiles, and the last pixel
		// column is never used.
		int w = picture.getWidth() / SIZE;
		int h = picture.getHeight() / SIZE;
		tiles = new Bitmap[SIZE * SIZE];
		for (int i = 0; i < tiles.length; i++) {
			// Tile i comes from column i % SIZE and row i / SIZE, e.g. tile 5 from x = 2w, y = h;
			// order starts as the identity.
			tiles[i] = Bitmap.createBitmap(picture, (i % SIZE) * w, (i / SIZE) * h, w, h);
			order[i] = i;
		}
		Random random = new Random();
		// Fisher–Yates shuffle, repeated while the result is still the solved order, so play never
		// starts with the picture whole.
		do {
			for (int i = order.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int t = order[i];
				order[i] = order[j];
				order[j] = t;
			}
		} while (isWhole());
		for (int i = 0; i < cells.length; i++) {
			cells[i].setImageBitmap(tiles[order[i]]);
		}
		// The clock starts only once the shuffled tiles are on screen.
		startTime = SystemClock.elapsedRealtime();
	}

	private boolean isWhole() {
		for (int i = 0; i < order.length; i++) {
			if (order[i] != i) {
				return false;
			}
		}
		return true;
	}

	private void onTileClicked(int position) {
		// Taps are dropped before the picture arrives and after solving.
		if (tiles == null || solved) {
			return;
		}
		// First tap of a pair: the cell is dimmed and the next tap decides.
		if (selected == -1) {
			selected = position;
			cells[position].setAlpha(0.5f);
			return;
		}
		cells[selected].setAlpha(1f);
		// Tapping the same cell again only clears the selection; otherwise the two tiles trade
		// places in order and both cells are redrawn.
		if (selected != position) {
			int t = order[selected];
			order[selected] = order[position];
			order[position] = t;
			cells[selected].setImageBitmap(tiles[order[selected]]);
			cells[position].setImageBitmap(tiles[order[position]]);
		}
		selected = -1;
		if (isWhole()) {
			solved = true;
			// started seconds count as whole ones, so the time is at least 1
			int seconds = (int) Math.max(1, (SystemClock.elapsedRealtime() - startTime + 999) / 1000);
			timeText.setText("用时：" + seconds + "秒");
			savePlayInfo(seconds);
		}
	}

	private void savePlayInfo(int seconds) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("pic_id", puzzle.getId());
		params.put("time", String.valueOf(seconds));
		RequestHelper.request(this, host + "game/puzzle/save_play_info", params, new JsonCallback() {
			@Override
			public void onResponse(JSONObject json, Map<String, String> requestParams) {
				// A missing result object yields code "", which matches no branch, so nothing
				// happens.
				JSONObject result = json.optJSONObject("result");
				String code = result == null ? "" : result.optString("code");
				if ("0".equals(code)) {
					// setResult holds until the activity finishes, so the caller gets 1 however
					// the user leaves afterwards.
					setResult(1);
					// The dialog shows the 2 points a picture earns the first time it is done (status 0).
					new RuleDialog(PuzzleActivity.this, true, puzzle.getStatus()).show();
				} else if ("2003".equals(code)) {
					// Code 2003 closes the puzzle with result 2 and the server's message, the same
					// result the ranking screen can pass back.
					setResult(2, new Intent().putExtra("message", result.optString("message")));
					finish();
				} else if (result != null) {
					// Any other code shows the server's message, through the application context.
					ToastUtils.showToast(App.sInstance, result.optString("message"));
				}
			}

			@Override
			public void onFail(String error) {
			}
		}, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_image_left) {
			finish();
		} else if (v.getId() == R.id.puzzle_ranking) {
			// Request code 101 is matched in onActivityResult.
			startActivityForResult(new Intent(this, PuzzleRankingActivity.class).putExtra("token", token)
					.putExtra("host", host).putExtra("id", puzzle.getId()), 101);
		} else if (v.getTag() instanceof Integer) {
			onTileClicked((Integer) v.getTag());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the ranking screen ends with result 2, this screen finishes with the same code and
		// data, so the caller handles both alike.
		if (requestCode == 101 && resultCode == 2) {
			setResult(2, data);
			finish();
		}
	}
}
