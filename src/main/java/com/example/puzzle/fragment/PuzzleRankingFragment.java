/*
 * Shows the top list for one puzzle picture, requesting it as soon as the views are set up, with
 * pull-to-refresh turned off. The request sends the token, the picture id and the inherited page
 * number and size. responseListener turns the rows into RankEntry items and shows an empty message
 * when page 1 has none. A 2003 code closes the activity with result code 2 and the server message,
 * as the list screen does.
 */
package com.example.puzzle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.example.puzzle.R;
import com.example.puzzle.adapter.RankingAdapter;
import com.example.puzzle.model.RankEntry;
import com.support.libs.App;
import com.support.libs.fragment.ItemListFragment;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleRankingFragment extends ItemListFragment<RankEntry> {
	private String picId;
	private String token;
	private String host;
	private ImageView btnBack;

	/**
	 * The picture id is stored under id and sent by loadRanking as pic_id.
	 */
	public static ItemListFragment newInstance(String token, String host,
			String id) {
		PuzzleRankingFragment f = new PuzzleRankingFragment();
		if (f != null) {
			Bundle args = new Bundle(6);
			args.putString("id", id);
			args.putString("token", token);
			args.putString("host", host);
			args.putString("tagId", "2");
			args.putInt("load_id", 2);
			args.putInt("layoutResId", R.layout.puzzle_ranking_layout);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		picId = getArguments().getString("id");
		token = getArguments().getString("token");
		host = getArguments().getString("host");
		btnBack = (ImageView) view.findViewById(R.id.action_image_left);
		btnBack.setOnClickListener(this);
		setRefreshEnabled(false);
		// loadData and loadItems are empty, so this call is the only place the ranking is fetched.
		loadRanking();
	}

	private void loadRanking() {
		// Only the token is checked here, not host.
		if (!TextUtils.isEmpty(token)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("pic_id", picId);
			params.put("page", String.valueOf(pageNo));
			params.put("size", String.valueOf(pageSize));
			RequestHelper.request(activity, host + "game/puzzle/get_top_list",
					params, responseListener, false);
		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		adapter = new RankingAdapter(activity, items);
		return adapter;
	}

	@Override
	protected boolean shouldRequestData(boolean fromServer, boolean more,
			long diffTime) {
		return true;
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void loadItems() {
	}

	@Override
	protected void onItemClicked(int position, RankEntry item) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_image_left) {
			activity.finish();
		}
	}

	JsonCallback responseListener = new JsonCallback() {

		// Failures are ignored, so the list keeps whatever it showed before.
		@Override
		public void onFail(String fatalError) {
		}

		@Override
		public void onResponse(JSONObject json, Map<String, String> headers) {
			boolean hasData = false;
			// Page 1 replaces the list; later pages append to what earlier pages loaded.
			if (pageNo == 1) {
				items.clear();
			}
			JSONObject result = json.optJSONObject("result");
			String code = result.optString("code");
			if ("0".equalsIgnoreCase(code)) {
				JSONObject dataObj = json.optJSONObject("data");
				if (dataObj != null) {
					JSONArray rankArray = dataObj.optJSONArray("rows");
					int len = rankArray.length();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							JSONObject rankObj = rankArray.optJSONObject(i);
							RankEntry entry = new RankEntry();
							entry.setTime(rankObj.optString("time"));
							JSONObject userObj = rankObj.optJSONObject("user");
							if (userObj != null) {
								entry.setNickname(userObj
										.optString("nickname"));
								entry.setPhone(userObj.optString("phone"));
								// Ranks continue across pages at 20 per page: page 2, row 0 gives
								// (2 - 1) * 20 + 0 + 1 = 21. Rows without a user object are still
								// added but get no rank, nickname or phone.
								entry.setRank((pageNo - 1) * 20 + i + 1);
							}
							items.add(entry);
						}

						if (items.size() > 0) {
							emptyView.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
							recyclerView.getAdapter().notifyDataSetChanged();
							// hasData stays false when data, rows or the page is empty, and on
							// page 1 that leads to the empty message.
							hasData = true;
						}
					}
				}
				// 第一页，没有数据，就显示无数据
				if (pageNo == 1 && !hasData) {
					onNoData();
				}
			} else if ("2003".equalsIgnoreCase(code)) {
				// return the message to the caller and close
				String message = result.optString("message");
				Intent intent = new Intent();
				intent.putExtra("message", message);
				activity.setResult(2, intent);
				activity.finish();
			} else {
				// show the server's message
				String message = result.optString("message");
				ToastUtils.showToast(App.sInstance, message);
			}
		}
	};

	@Override
	protected void onNoData() {
		showEmptyMessage("暂无数据");
	}

}
