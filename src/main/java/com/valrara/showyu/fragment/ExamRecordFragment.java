/*
 * Shows the signed-in user's exam records as a list backed by a content provider table, which is
 * filled from a paged server API. loadData posts the token, page number and page size with the
 * base fragment's callback. isValidResponse turns the reply's rows into table rows tagged with the
 * user id, and it clears that user's rows when the first page comes back empty. The loader reads
 * the same table with the same user filter. Tapping a row opens the result screen for that
 * record's id.
 */
package com.valrara.showyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.CursorListFragment;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.ZhishiTopResultActivity;
import com.valrara.showyu.adapter.TopRecordAdapter;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamRecordFragment extends CursorListFragment {

    public static CursorListFragment create() {
        // The fragment is built through the base newInstance, which receives the item layout and a
        // fresh instance, rather than through a public constructor.
        return newInstance(15, String.valueOf(15), R.layout.base_fragment_item_layout1, new ExamRecordFragment());
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {

    }

    @Override
    protected CursorRecyclerAdapter newCursorAdapter() {
        // The adapter starts with no cursor, and the loader supplies one later.
        return new TopRecordAdapter(activity, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Only rows whose user_id matches the current user are shown, so stored records of other
        // accounts stay hidden. getCurrentUser() must be non-null here.
        return new CursorLoader(activity, ShowyuContract.ZhishiTopRecordTable.TABLE_URI, null, "user_id =? ", new String[]{AccountManager.getCurrentUser().id}, null);
    }

    @Override
    protected void onItemClicked(Cursor cursor) {
        // The result screen gets the stored record_id as "id", and rightCount is passed as -1
        // rather than read from the row's right_count.
        if (cursor != null)
            startActivity(new Intent(activity, ZhishiTopResultActivity.class)
                    .putExtra("id", cursor.getString(cursor.getColumnIndex("record_id")))
                    .putExtra("rightCount", -1)
                    .putExtra("showRightBtn", false));
    }

    @Override
    protected void loadData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        // pageNo and pageSize come from the base fragment, and page 1 is treated below as a
        // refresh.
        params.put("page", String.valueOf(pageNo));
        params.put("size", String.valueOf(pageSize));
        ApiClient.request(activity, ApiClient.listKnowledgeLogUrl, params, responseCallback, false);
    }

    @Override
    protected void onNoData() {
        showEmptyMessage("没有答题记录..");
    }

    @Override
    protected boolean isValidResponse(JSONObject response) {
        if (ApiClient.handleResult(response)) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                JSONArray jsonArray = data.optJSONArray("rows");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    if (len == 0) {
                        // An empty later page leaves the table untouched and shows no message.
                        // Only an empty first page clears the rows and shows the empty message.
                        if (pageNo == 1) {// 刷新时才清空表
                            activity.getContentResolver().delete(ShowyuContract.ZhishiTopRecordTable.TABLE_URI, "user_id =? ", new String[]{AccountManager.getCurrentUser().id});
                            onNoData();
                        }
                    } else {
                        ContentValues[] cvs = new ContentValues[len];
                        ContentResolver contentResolver = activity.getContentResolver();
                        for (int i = 0; i < len; i++) {
                            // A null array element still gets an entry, so cvs never has a null
                            // slot for bulkInsert. That entry holds only first_page if it is the
                            // first row of page 1.
                            ContentValues cv = new ContentValues();
                            JSONObject obj = jsonArray.optJSONObject(i);
                            if (obj != null) {
                                cv.put("record_id", obj.optString("id"));
                                cv.put("right_count", obj.optString("right_count"));
                                cv.put("total", obj.optString("total"));
                                // created_at is stored as a double, and optDouble yields NaN when
                                // the key is missing.
                                cv.put("created_at", obj.optDouble("created_at"));
                                cv.put("user_id", AccountManager.getCurrentUser().id);
                            }
                            // For example, with three rows on page 1 only cvs[0] carries
                            // first_page=true, and no row on page 2 does.
                            if (i == 0 && pageNo == 1) // 第一条
                                cv.put("first_page", true);
                            cvs[i] = cv;
                        }
                        if (contentResolver != null) {
                            int insertCount = contentResolver.bulkInsert(ShowyuContract.ZhishiTopRecordTable.TABLE_URI, cvs);
                            if (insertCount > 0) {
                            }
                        }
                    }
                }
            }
        }
        // false is returned on every path. Storing the rows happens only as a side effect above.
        return false;
    }
}
