/*
 * Lists puzzle pictures in a two-column grid under a header, loading them from the server with the
 * token and host passed in the arguments. loadData posts the request, isValidResponse turns the
 * reply into items, and tapping an item opens PuzzleActivity with request code 100. A result for
 * that code either reloads the list or passes a code-2 result up and closes the activity, which a
 * 2003 server code also does directly. The right toolbar button opens the rule dialog and the left
 * one closes the activity.
 */
package com.example.puzzle.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.puzzle.R;
import com.example.puzzle.activity.PuzzleActivity;
import com.example.puzzle.adapter.PuzzleListAdapter;
import com.example.puzzle.dialog.RuleDialog;
import com.example.puzzle.model.Puzzle;
import com.support.libs.App;
import com.support.libs.adapter.GridAdapter;
import com.support.libs.fragment.ItemListFragment;
import com.support.libs.net.RequestHelper;
import com.support.libs.util.StatusBarHelper;
import com.support.libs.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleListFragment extends ItemListFragment<Puzzle> {
	private String token;
	private String host;
	private ImageView btnLeft;
	private ImageView btnRight;

	/**
	 * Only token and host are read back in this class; the tag, load id and layout id stay in the
	 * arguments for code outside this file.
	 */
	public static ItemListFragment newInstance(String token, String host) {
		PuzzleListFragment f = new PuzzleListFragment();
		if (f != null) {
			Bundle args = new Bundle(5);
			args.putString("token", token);
			args.putString("host", host);
			args.putString("tagId", "1");
			args.putInt("load_id", 1);
			args.putInt("layoutResId", R.layout.puzzle_list_layout);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		RelativeLayout topLayout = (RelativeLayout) view
				.findViewById(R.id.puzzle_top_back);
		// When isKitKat is set, the top bar gets a top margin equal to the status bar height so it
		// starts below that bar.
		if (isKitKat) {
			int statusBarHeight = StatusBarHelper.getStatusBarHeight(getActivity());
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout
					.getLayoutParams();
			layoutParams.setMargins(0, statusBarHeight, 0, 0);
			topLayout.setLayoutParams(layoutParams);
		}
		token = getArguments().getString("token");
		host = getArguments().getString("host");
		btnLeft = (ImageView) view.findViewById(R.id.action_image_left);
		btnRight = (ImageView) view.findViewById(R.id.action_image_right);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// Inflated with no parent, so its layout params are set by hand to fill the width before
		// it becomes the list header.
		View headView = inflater.inflate(R.layout.puzzle_list_head_layout, null);
		headView.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT,
				RecyclerView.LayoutParams.WRAP_CONTENT));
		//添加头布局
		recyclerView.addHeader(headView);
	}

	private void loadPictureList() {
		// With an empty token or host no request is sent and the list is left as it is. host is
		// prefixed directly, so it must end with a slash.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(host)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			RequestHelper.request(activity, host + "game/puzzle/list_picture",
					params, responseCallback, false);
		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		adapter = new PuzzleListAdapter(activity, items);
		GridAdapter gridAdapter = new GridAdapter(activity, 2, adapter);

		Resources res = activity.getResources();
		int screen_Width = res.getDisplayMetrics().widthPixels;
		int left_padding = res.getDimensionPixelOffset(R.dimen.left_padding);
		int divider_height = res
				.getDimensionPixelOffset(R.dimen.preference_title_text_size);
		// 当列是双列时，计算grid的 item的随图的背景的宽度和高度
		int item_width = (screen_Width - left_padding * 3) / 2;
		// Three paddings are subtracted, one on each side and one between the columns: 1080 px
		// with 30 px padding gives (1080 - 90) / 2 = 495 px per item.
		gridAdapter.setItemSize(item_width, ViewGroup.LayoutParams.WRAP_CONTENT);
		gridAdapter.setPaddingAndDivider(0, 0, 0, divider_height, left_padding);
		return gridAdapter;
	}

	@Override
	protected void loadData() {
		loadPictureList();
	}

	@Override
	protected void loadItems() {
	}

	@Override
	protected boolean isValidResponse(JSONObject response) {
		boolean ret = false;
		// Items are cleared before the code is checked, so an error reply or a missing data array
		// also empties the list in memory. The adapter is notified only when rows arrive.
		items.clear();
		JSONObject result = response.optJSONObject("result");
		String code = result.optString("code");
		if ("0".equalsIgnoreCase(code)) {
			JSONArray picArray = response.optJSONArray("data");
			if (picArray != null) {
				int len = picArray.length();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						JSONObject picObj = picArray.optJSONObject(i);
						Puzzle puzzle = new Puzzle();
						puzzle.setId(picObj.optString("id"));
						puzzle.setStatus(picObj.optInt("status"));
						puzzle.setUrl(picObj.optString("url"));
						items.add(puzzle);
					}

					if (items.size() > 0) {
						emptyView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
						recyclerView.getAdapter().notifyDataSetChanged();
					}

					// true is returned only for code 0 with a non-empty data array. An empty array
					// calls onNoData, which does nothing here.
					ret = true;
				} else {
					onNoData();
				}
			}
		} else if ("2003".equalsIgnoreCase(code)) {
			// A 2003 code ends the screen with result code 2 and the server message. This is the
			// same code onActivityResult forwards from PuzzleActivity.
			String message = result.optString("message");
			// 将错误信息返回给调用方并关闭页面
			Intent intent = new Intent();
			intent.putExtra("message", message);
			activity.setResult(2, intent);
			activity.finish();
		} else {
			String message = result.optString("message");
			ToastUtils.showToast(App.sInstance, message);
		}
		return ret;
	}

	@Override
	protected void onItemClicked(int position, Puzzle item) {
		Intent intent = new Intent(activity, PuzzleActivity.class)
				.putExtra("token", token).putExtra("host", host)
				.putExtra("puzzle", item);
		// Request code 100 is the one onActivityResult checks for.
		activity.startActivityForResult(intent, 100);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_image_left) {
			activity.finish();
		} else if (v.getId() == R.id.action_image_right) {
			showRuleDialog();
		}
	}

	@Override
	protected void onNoData() {

	}

	/**
	 * 显示拼图规则dialog
	 */
	private void showRuleDialog() {
		if (!activity.isFinishing()) {
			RuleDialog dialog = new RuleDialog(activity);
			dialog.show();
		}
	}

	@Override
	protected boolean shouldRequestData(boolean fromServer, boolean more,
			long diffTime) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// Result 1 reloads the pictures. Result 2 is passed on unchanged to this activity's
			// caller, but only when it carries data.
			if (resultCode == 1) {
				// 刷新数据
				loadPictureList();
			} else if (resultCode == 2) {
				if (data != null) {
					activity.setResult(2, data);
					activity.finish();
				}
			}
		}
	}

}
