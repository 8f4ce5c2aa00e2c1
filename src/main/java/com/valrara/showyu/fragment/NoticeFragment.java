/*
 * Lists the logged-in user's messages from a local content provider and pulls new ones from the
 * server. loadData asks for messages newer than the last stored id. isValidResponse turns each
 * item in the server's "data" array into a row and bulk-inserts them into MessageTable. The
 * CursorLoader reads that table for the current user, newest id first, and showCursorData toggles
 * the empty view. Tapping a row sets its new column to 0.
 */
package com.valrara.showyu.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.CursorListFragment;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.adapter.MessageAdapter;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends CursorListFragment {
	/**
	 * 在父类中创建
	 */
	public static CursorListFragment newInstance() {
		return CursorListFragment.newInstance(19, String.valueOf(19),
				R.layout.base_fragment_item_layout1, new NoticeFragment());
	}

	/**
	 * Row count of the last cursor shown; isValidResponse uses it to set the empty view when an
	 * insert adds nothing.
	 */
	private int itemCount;

	@Override
	protected CursorRecyclerAdapter newCursorAdapter() {
		return new MessageAdapter(activity, null);
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Selects only rows whose user_id matches the current account, ordered with the highest id
		// first.
		return new CursorLoader(activity, ShowyuContract.MessageTable.TABLE_URI,
				null, "user_id =? ", new String[] { AccountManager.getUserId() },
				"id desc ");
	}

	@Override
	protected void onItemClicked(Cursor c) {
		int type = c.getInt(c.getColumnIndex("type"));
		String id = c.getString(c.getColumnIndex("id"));
		ContentValues cValues = new ContentValues();
		// Tapping a message stores 0 (read) in its new column; rows inserted from the server get 1.
		cValues.put("new", "0");
		// Update errors are printed and swallowed, so a failed write never crashes the list.
		try {
			activity.getContentResolver().update(
					ShowyuContract.MessageTable.TABLE_URI, cValues,
					"id = ? ", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews(LayoutInflater inflater, View contentView) {
		setHasOptionsMenu(true);
	}

	@Override
	protected void loadData() {
		String lastId = AccountManager.queryLastMessageId(activity,
				AccountManager.getUserId());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		// With no stored message id, the request carries only the token.
		if (!TextUtils.isEmpty(lastId))
			params.put("last_id", lastId);
		ApiClient.request(activity, ApiClient.listMessageUrl, params, responseCallback, false);
	}

	@Override
	protected void showCursorData(Cursor cursor) {
		super.showCursorData(cursor);
		// Stored so that a later empty insert can tell whether the list already has rows.
		itemCount = cursor.getCount();
		if (itemCount == 0) {
			onNoData();
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNoData() {
		showEmptyMessage("无消息通知");
	}

	/**
	 * Writes any received rows straight into the provider and then returns false in every case.
	 */
	@Override
	protected boolean isValidResponse(JSONObject response) {
		try {
			if (ApiClient.handleResult(response)) {
				JSONArray array = response.optJSONArray("data");
				if (array != null) {
					int size = array.length();
					if (size != 0) {
						ContentValues[] values = new ContentValues[size];
						for (int i = 0; i < size; i++) {
							JSONObject object = array.getJSONObject(i);
							ContentValues value = new ContentValues();
							value.put("id", object.optString("id"));
							// Server rows are inserted as unread.
							value.put("new", 1);
							value.put("created_at",
									object.optString("timestamp"));
							value.put("user_id", AccountManager.getUserId());
							// content is a nested JSON string. Its inner "content" becomes the
							// message text, and its "extras" object supplies type and description
							// and is also kept whole as text.
							String content = object.optString("content");
							if (!TextUtils.isEmpty(content)) {
								// A malformed content string throws here, and the catch below
								// abandons the whole batch before bulkInsert runs.
								JSONObject dataObject = new JSONObject(content);
								value.put("content",
										dataObject.optString("content"));
								JSONObject extras = dataObject
										.optJSONObject("extras");
								if (extras != null) {
									value.put("extra", extras.toString());
									value.put("type",
											extras.optInt("message_type"));
									value.put("description",
											extras.optString("desc"));
								}
							}
							values[i] = value;
						}
						int count = activity.getContentResolver().bulkInsert(
								ShowyuContract.MessageTable.TABLE_URI,
								values);
						// When nothing was inserted, the empty view follows itemCount from the
						// last cursor: with 0 rows the empty message is shown, otherwise it is
						// hidden.
						if (count <= 0) {
							if (itemCount == 0) {
								onNoData();
								emptyView.setVisibility(View.VISIBLE);
							} else {
								emptyView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
