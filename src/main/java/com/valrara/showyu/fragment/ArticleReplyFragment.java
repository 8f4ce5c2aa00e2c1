/*
 * Shows the comments on one article of one app. loadData requests a page of replies with the
 * user's token. isValidResponse first builds userMap from the response's users array. It then
 * turns each reply row into a ContentValues, filling in the author's name and head image from that
 * map, and bulk-inserts them into the reply table. createLoader reads the same table filtered by
 * article_id and app_id, which are the values the request sends. An empty first page deletes the
 * replies stored for the article and shows the empty placeholder.
 */
package com.valrara.showyu.fragment;

import android.content.ContentResolver;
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
import com.support.libs.widgets.EmptyView;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.adapter.ReplyListAdapter;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章的评论列表
 * 
 */
public class ArticleReplyFragment extends CursorListFragment {

	private String appId;
	private HashMap<String, User> userMap;

	/**
	 * The article id is stored under the "tagId" key, so tagId holds an article id everywhere in
	 * this class. The app id travels separately under "appId".
	 */
	public static CursorListFragment newInstance(String articleId,String appId){
		ArticleReplyFragment fragment = new ArticleReplyFragment();
		if(fragment != null){
			Bundle args = new Bundle(4);
			args.putString("tagId",articleId);
			args.putInt("load_id",17);
			args.putInt("layoutResId", R.layout.base_fragment_item_layout1);
			args.putString("appId",appId);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		// appId stays null until this runs. The request and the loader selection both need it, so
		// this must run before loadData and createLoader.
		appId = getArguments().getString("appId");
		recyclerView.setBackgroundColor(getResources().getColor(R.color.white));

	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return new CursorLoader(activity,ShowyuContract.ArticleReplyTable.TABLE_URI,null,"article_id =? AND app_id =? ",new String[]{tagId,appId},null);
	}

	@Override
	protected boolean isValidResponse(JSONObject response) {
		if (ApiClient.handleResult(response)){
			JSONObject data = response.optJSONObject("data");
			if (data != null){
				JSONArray users = data.optJSONArray("users");
				if (users != null){
					int length = users.length();
					if (length > 0){
						// The map is rebuilt for each response. An id already seen in the same
						// response is skipped, so the first entry for a repeated id wins.
						if (userMap == null){
							userMap = new HashMap<String, User>();
						}else {
							userMap.clear();
						}
						for (int i = 0; i < length; i ++){
							JSONObject object = users.optJSONObject(i);
							String id = object.optString("id");
							if (!userMap.containsKey(id)){
								String nickName = object.optString("nickname");
								String name = object.optString("name");
								String head = object.optString("head_image");
								String position = object.optString("position");
								String levelLabel = object.optString("level_label");
								int sex = object.optInt("sex");
								User user = new User();
								// The nickname is preferred, and the plain name is used when the
								// nickname is empty.
								user.name = TextUtils.isEmpty(nickName) ? name : nickName;
								user.id = id;
								// Only users that have a type field get a label, with level_label
								// preferred over position; the others get no label.
								if (object.has("type")){
									user.type = object.optInt("type");
									user.label = (TextUtils.isEmpty(levelLabel) ? position : levelLabel);
								}else {
									user.type = 1;//没有类型时使用默认类型
								}
								user.headIcon = head;
								user.sex = sex;
								userMap.put(user.id,user);
							}
						}
					}
					// Replies are read only inside the users != null branch. A response with no
					// users array stores no replies, while an empty users array still lets them
					// through.
					JSONObject replies = data.optJSONObject("replies");
					if (replies != null){
						JSONArray rows = replies.optJSONArray("rows");
						if (rows != null){
							int rowCount = rows.length();
							if (rowCount <= 0){//回复为空
								// Only an empty first page clears the stored replies; an empty
								// later page leaves them alone.
								if (pageNo == 1){
									activity.getContentResolver().delete(ShowyuContract.ArticleReplyTable.TABLE_URI,"article_id =? AND app_id =? ",new String[]{tagId,appId});
									onNoData();
								}
							}else {
								ContentResolver contentResolver = activity.getContentResolver();
								ContentValues[] valuesArray = new ContentValues[rowCount];
								for (int i = 0;i < rowCount;i ++){
									JSONObject object = rows.optJSONObject(i);
									ContentValues values = new ContentValues();
									try {
										String content = object.optString("content");
										// content is itself a JSON string. If it fails to parse,
										// or the row is not an object, the exception skips every
										// later put, and that slot gets an empty ContentValues.
										JSONObject json = new JSONObject(content);
										values.put("content",json.optString("text").trim());
										values.put("reply_id",object.optString("id"));
										values.put("article_id",tagId);
										values.put("create_time",object.optString("created_at"));
										values.put("user_id",object.optString("user_id"));
										// Author name and head image are filled only when the
										// reply's user_id is in userMap; otherwise those columns
										// are left out of the row.
										if (userMap != null && userMap.containsKey(object.optString("user_id"))){
											User user = userMap.get(object.optString("user_id"));
											values.put("user_name",user.name);
											values.put("user_head",user.headIcon);
										}
										values.put("app_id",appId);
										// first_page is set only on the first reply of page 1.
										if (i == 0 && pageNo == 1){
											values.put("first_page",true);
										}
									}catch (Exception e){
										e.printStackTrace();
									}
									valuesArray[i] = values;
								}
								if (contentResolver != null) {
									contentResolver.bulkInsert(ShowyuContract.ArticleReplyTable.TABLE_URI, valuesArray);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected CursorRecyclerAdapter newCursorAdapter() {
		return new ReplyListAdapter(activity,null);
	}

	@Override
	protected void loadData() {
		Map<String,String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		// pageNo and pageSize come from the base class. pageNo 1 also controls the first_page flag
		// and the delete on an empty result.
		params.put("page",String.valueOf(pageNo));
		params.put("size",String.valueOf(pageSize));
		params.put("article_id",tagId);
		params.put("app_id",appId);
		ApiClient.request(activity,ApiClient.listReplyUrl,params,responseCallback,false);
	}

	@Override
	protected void onItemClicked(Cursor cursor) {
	}

	@Override
	protected void onNoData() {
		// emptyView may be null, so the placeholder text is set only when it exists.
		if(emptyView != null){
			emptyView.setState(EmptyView.State.NO_DATA,"暂无评论");
		}
	}
}
