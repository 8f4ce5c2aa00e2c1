/*
 * Shows the recommended articles of one of four apps, chosen by tagId "1" to "4", inside the
 * CursorListFragment framework. loadData asks the server for the first five recommendations for
 * that app id. isValidResponse parses the returned rows and bulk-inserts them into the article
 * table, tagged with appid. createLoader queries the same table filtered by that appid, so the
 * list shows whatever rows are stored for this app. tagId also picks the row adapter, the detail
 * screen a tap opens, the text and icon of the download bar, and the web page the bar opens. The
 * bar is visible only while the list rests at its very end.
 */
package com.valrara.showyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.CursorListFragment;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.MeifuArticleDetailActivity;
import com.valrara.showyu.activity.ShoulaArticleDetailActivity;
import com.valrara.showyu.activity.ZhuanyeMeinvArticleDetailActivity;
import com.valrara.showyu.adapter.ArticleListAdapter;
import com.valrara.showyu.adapter.MeifuArticleAdapter;
import com.valrara.showyu.adapter.ShoulaArticleAdapter;
import com.valrara.showyu.adapter.ValraraArticleAdapter;
import com.valrara.showyu.provider.ShowyuContract;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListFragment extends CursorListFragment {

    private LinearLayout downloadBar;
    private TextView appNameText;
    private ImageView iconImage;

    /**
     * Builds the fragment through the base factory with this class's layout. tagId is then used as
     * the app key in every switch and query below.
     */
    public static CursorListFragment newInstance(String tagId){
        return CursorListFragment.newInstance(1,tagId,R.layout.fragment_article_list_layout,new ArticleListFragment());
    }

    @Override
    protected boolean canLoadMore() {
        return false;
    }

    @Override
    protected CursorRecyclerAdapter newCursorAdapter() {
            // Each known app id gets its own row adapter, and any other tagId falls back to
            // ArticleListAdapter. Every adapter is created with a null cursor.
            CursorRecyclerAdapter cursorRecyclerAdapter = null;
        switch (tagId){
            case "1":
                cursorRecyclerAdapter = new ShoulaArticleAdapter(activity,null);
                break;
            case "2":
                cursorRecyclerAdapter = new MeifuArticleAdapter(activity,null);
                break;
            case "3":
                cursorRecyclerAdapter = new ArticleAdapter(activity,null);
                break;
            case "4":
                cursorRecyclerAdapter = new ValraraArticleAdapter(activity,null);
                break;
            default:
                cursorRecyclerAdapter = new ArticleListAdapter(activity,null);
                break;
        }
        return cursorRecyclerAdapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Filters on the appid column that isValidResponse writes, so each tab sees only its own
        // app's articles. No sort order is passed.
        return new CursorLoader(activity, ShowyuContract.ArticleTable.TABLE_URI, null, "appid =? ", new String[]{tagId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader,data);
    }

    @Override
    protected void onItemClicked(Cursor cursor) {
        // All column values are read before branching. Each detail screen then takes a different
        // subset of them under its own extra keys.
        String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
        String jsonContent = cursor.getString(cursor.getColumnIndex("url"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        int replyNum = cursor.getInt(cursor.getColumnIndex("reply_size"));
        int viewNum = cursor.getInt(cursor.getColumnIndex("view_size"));
        int praiseNum = cursor.getInt(cursor.getColumnIndex("praise_size"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String icon1 = cursor.getString(cursor.getColumnIndex("icon_1"));
        // Apps "1" and "3" send name, reply_number and imageUrl. Apps "2" and "4" both open
        // MeifuArticleDetailActivity with article_title and image and no reply count. Any other
        // tagId starts nothing.
        if (TextUtils.equals(tagId,"1")){
            Intent intent = new Intent();
            intent.setClass(activity,ShoulaArticleDetailActivity.class);
            intent.putExtra("article_id",articleId).
                    putExtra("app_id","1").
                    putExtra("name","推荐详情").
                    putExtra("url",jsonContent).
                    putExtra("share_url",url).
                    putExtra("reply_number",replyNum).
                    putExtra("view_number",viewNum).
                    putExtra("like_number",praiseNum).
                    putExtra("imageUrl",icon1);
            activity.startActivity(intent);
        }else if (TextUtils.equals(tagId,"2")){
            Intent intent = new Intent(activity, MeifuArticleDetailActivity.class);
            intent.putExtra("article_id",articleId).
            putExtra("app_id","2").
            putExtra("article_title",title).
            putExtra("url",jsonContent).
            putExtra("share_url",url).
            putExtra("view_number",viewNum).
            putExtra("like_number",praiseNum).
            putExtra("image",icon1);
            startActivity(intent);

        }else if (TextUtils.equals(tagId,"3")){
            Intent intent = new Intent(activity, ZhuanyeMeinvArticleDetailActivity.class);
            intent.putExtra("article_id",articleId).
                    putExtra("app_id","3").
                    putExtra("name","推荐详情").
                    putExtra("url",jsonContent).
                    putExtra("share_url",url).
                    putExtra("reply_number",replyNum).
                    putExtra("view_number",viewNum).
                    putExtra("like_number",praiseNum).
                    putExtra("imageUrl",icon1);
            activity.startActivity(intent);
        }else if(TextUtils.equals(tagId,"4")){
            Intent intent = new Intent(activity, MeifuArticleDetailActivity.class);
            intent.putExtra("article_id",articleId).
                    putExtra("app_id","4").
                    putExtra("article_title",title).
                    putExtra("url",jsonContent).
                    putExtra("share_url",url).
                    putExtra("view_number",viewNum).
                    putExtra("like_number",praiseNum).
                    putExtra("image",icon1);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        // The bar's visibility is checked again only when the scroll state changes, not on each
        // scrolled pixel; onScrolled adds nothing to the default.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (downloadBar != null){
                    downloadBar.setVisibility(isAtBottom(recyclerView) ? View.VISIBLE : View.GONE);
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Clicks on the bar come back to this fragment's onClick, which picks a web page from
        // tagId.
        downloadBar = (LinearLayout) view.findViewById(R.id.ll_download);
        downloadBar.setOnClickListener(this);

        appNameText = (TextView) view.findViewById(R.id.tv_app_name);
        iconImage = (ImageView) view.findViewById(R.id.img_icon);

        // Sets the prompt text, icon and list background for each app: gray for "1", white for the
        // others. An unknown tagId keeps the layout's defaults.
        switch (tagId){
            case "1":
                appNameText.setText("请下载瘦啦APP！");
                iconImage.setImageResource(R.drawable.icon_shoula);
                recyclerView.setBackgroundResource(R.color.gray_background_color);
                break;
            case "2":
                appNameText.setText("请下载美肤有心计！");
                iconImage.setImageResource(R.drawable.icon_meifu);
                recyclerView.setBackgroundResource(R.color.white);
                break;
            case "3":
                appNameText.setText("请下载专业美女！");
                iconImage.setImageResource(R.drawable.icon_zhuanyemeinv);
                recyclerView.setBackgroundResource(R.color.white);
                break;
            case "4":
                appNameText.setText("请下载健康助手！");
                iconImage.setImageResource(R.drawable.icon_valrara);
                recyclerView.setBackgroundResource(R.color.white);
                break;
        }
    }

    @Override
    protected void loadData() {
        // Always fetches page 1 with five items for this app, and sends no token, unlike the reply
        // list request. The reply is handed to the shared responseCallback.
        HashMap<String,String> params = new HashMap<>();
        params.put("app_id",tagId);
        params.put("page","1");
        params.put("size","5");
        ApiClient.request(activity, ApiClient.listAppRecommendUrl, params,responseCallback,false);
    }

    @Override
    protected void onNoData() {

    }

    @Override
    protected boolean isValidResponse(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data != null){
            JSONArray pages = data.optJSONArray("rows");
            if (pages != null) {
                int length = pages.length();
                if (length != 0) {
                    // One ContentValues is made for each array element, in order. An element that
                    // is not an object still fills its slot with an empty ContentValues, so the
                    // array holds exactly length entries.
                    ContentValues[] contentValues = new ContentValues[length];
                    ContentResolver contentResolver = activity.getContentResolver();
                    for (int i = 0; i < length; i++) {
                        ContentValues contentValue = new ContentValues();
                        JSONObject articleObj = pages.optJSONObject(i);
                        if (articleObj != null) {
                            contentValue.put("article_id", articleObj.optString("id"));
                            contentValue.put("category_id", articleObj.optString("category_id"));
                            contentValue.put("create_time", articleObj.optString("created_at"));
                            contentValue.put("title", articleObj.optString("title"));
                            contentValue.put("content", articleObj.optString("content_text"));
                            // type is read with optInt and is 0 when missing. The other fields use
                            // optString and are empty when missing.
                            contentValue.put("type", articleObj.optInt("type"));
                            contentValue.put("url", articleObj.optString("url"));
                            // For app "2" the images are nested: content_image is a JSON string
                            // holding an images array, and only its first three urls fill icon_1
                            // to icon_3. For example, five images set icon_1, icon_2 and icon_3
                            // and drop the last two. A malformed string is printed and leaves the
                            // icons unset, but the row is still inserted. The other apps use the
                            // single icon_url.
                            if (TextUtils.equals(tagId, "2")) {
                                String imageJson = articleObj.optString("content_image");
                                try {
                                    JSONObject jsonObject = new JSONObject(imageJson);
                                    JSONArray jsonArray = jsonObject.optJSONArray("images");
                                    if (jsonArray != null) {
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            JSONObject object = jsonArray.optJSONObject(j);
                                            if (object != null) {
                                                if (j == 0) {
                                                    contentValue.put("icon_1", object.optString("url"));
                                                } else if (j == 1) {
                                                    contentValue.put("icon_2", object.optString("url"));
                                                } else if (j == 2) {
                                                    contentValue.put("icon_3", object.optString("url"));
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                contentValue.put("icon_1", articleObj.optString("icon_url"));
                            }
                            // The three counters are stored as strings; onItemClicked reads them
                            // back with getInt.
                            contentValue.put("view_size", articleObj.optString("view_count"));
                            contentValue.put("praise_size", articleObj.optString("like_count"));
                            contentValue.put("reply_size", articleObj.optString("reply_num"));
                            contentValue.put("status", articleObj.optString("status"));
                            // Labels are stored as the raw JSON array text, and only when the
                            // array is present and non-empty.
                            JSONArray labelArray = articleObj.optJSONArray("labels");
                            if (labelArray != null && labelArray.length() > 0) {
                                contentValue.put("label", labelArray.toString());
                            }
                            // appid is the column createLoader filters on, so this ties each row
                            // to this tab.
                            contentValue.put("appid", tagId);
                        }

                        contentValues[i] = contentValue;
                    }
                    // The whole page goes in with a single bulkInsert call.
                    if (contentResolver != null) {
                        contentResolver.bulkInsert(ShowyuContract.ArticleTable.TABLE_URI, contentValues);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Casts the layout manager to LinearLayoutManager, so the RecyclerView must use one; any other
     * manager throws ClassCastException here.
     */
    private boolean isAtBottom(RecyclerView recyclerView){
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        int state = recyclerView.getScrollState();
        // This is true only when the view cannot scroll further down, the scroll state is 0
        // (idle), and the item count equals last visible index plus one. For example, with 5
        // items it requires the last visible index to be 4.
        return !recyclerView.canScrollVertically(1) && state == RecyclerView.SCROLL_STATE_IDLE && totalItemCount == lastVisibleItem + 1;
    }

    @Override
    public void onClick(View v) {
    	// Only the download bar is handled. tagId picks the page, which is opened with the
    	// standard VIEW action so the system hands it to a browser or another handler. An unknown
    	// tagId builds the intent but starts nothing.
    	switch (v.getId()) {
		case R.id.ll_download:
			Intent intent = new Intent();
			switch (tagId) {
			case "1":
				intent.setAction("android.intent.action.VIEW");		
				intent.setData(Uri.parse("http://m.slim-app.example/m/qr_1.html"));
				startActivity(intent);
				break;
			case "4":
				intent.setAction("android.intent.action.VIEW");		
				intent.setData(Uri.parse("http://www.vendor.example/"));
				startActivity(intent);
				break;
			case "3":
				intent.setAction("android.intent.action.VIEW");		
				intent.setData(Uri.parse("http://meix.vendor.example/mei/static/free/index.html"));
				startActivity(intent);
				break;
			case "2":
				intent.setAction("android.intent.action.VIEW");		
				intent.setData(Uri.parse("http://beauty.vendor.example/m/index.html"));
				startActivity(intent);
				break;
			}
			break;
		}
    }
}
