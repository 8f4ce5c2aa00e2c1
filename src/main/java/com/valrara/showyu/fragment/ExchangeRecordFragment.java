/*
 * Shows the current user's exchange records as a cursor-backed list. loadData asks the server for
 * one page of orders using the stored token and the inherited pageNo and pageSize. isValidResponse
 * then copies each returned row into the DuihuanRecordTable content provider. The list reads only
 * from that table, through a CursorLoader filtered by user_id, so server data reaches the screen
 * by being stored rather than by being handed to the adapter.
 */
package com.valrara.showyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.valrara.showyu.adapter.ExchangeRecordAdapter;
import com.valrara.showyu.provider.ShowyuContract.DuihuanRecordTable;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兑换记录
 */
public class ExchangeRecordFragment extends CursorListFragment {

    /**
     * Builds the fragment through the base-class factory, passing 7 both as a number and as its
     * string form, along with the shared item layout.
     */
    public static CursorListFragment create() {
        return CursorListFragment.newInstance(7, String.valueOf(7),
                R.layout.base_fragment_item_layout1, new ExchangeRecordFragment());
    }

    @Override
    protected CursorRecyclerAdapter newCursorAdapter() {
        // The adapter starts with a null cursor.
        return new ExchangeRecordAdapter(activity, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int i, Bundle bundle) {
        // Filters on the current account id, so rows stored for other accounts on this device stay
        // hidden. Projection and sort order are null.
        return new CursorLoader(activity, DuihuanRecordTable.TABLE_URI,//连接的URI
                null, "user_id =? ", new String[]{AccountManager.getCurrentUser().id}, null);
    }

    @Override
    protected void onItemClicked(Cursor cursor) {

    }

    @Override
    protected void initViews(LayoutInflater inflater, View contentView) {

    }

    @Override
    protected void loadData() {
        HashMap<String, String> apiParams = new HashMap<String, String>();
        apiParams.put("token", AccountManager.getToken());
        apiParams.put("page", String.valueOf(pageNo));
        apiParams.put("size", String.valueOf(pageSize));
        ApiClient.request(activity, ApiClient.listOrderUrl, apiParams, responseCallback, false);
    }

    @Override
    protected void onNoData() {
        showEmptyMessage("没有兑换记录..");
    }

    @Override
    protected boolean isValidResponse(JSONObject jsonObject) {
        // Rows are parsed only when ApiClient.handleResult accepts the response. A missing data
        // object or rows array is skipped without any message.
        if (ApiClient.handleResult(jsonObject)) {
            JSONObject object = jsonObject.optJSONObject("data");
            if (null != object) {
                JSONArray array = object.optJSONArray("rows");
                if (null != array) {
                    int size = array.length();
                    // An empty page means no records only when it is page 1. A later empty page
                    // just ends the list and leaves stored rows untouched.
                    if (0 == size) {
                        if (1 == this.pageNo) {
                            // Clears this user's stored records so the loader shows nothing left
                            // over from earlier, then shows the empty message.
                            activity.getContentResolver().delete(DuihuanRecordTable.TABLE_URI, "user_id =? ", new String[]{AccountManager.getCurrentUser().id});
                            onNoData();
                        }
                    } else {
                        ContentValues[] valuesArray = new ContentValues[size];
                        ContentResolver resolver = activity.getContentResolver();
                        for (int i = 0; i < size; i++) {
                            // A null row still adds an empty ContentValues, so the array always
                            // has size entries when passed to bulkInsert.
                            ContentValues values = new ContentValues();
                            JSONObject object1 = array.optJSONObject(i);
                            if (null != object1) {
                                values.put("record_id", object1.optString("id"));
                                JSONObject jObj = object1.optJSONObject("item");
                                if (null != jObj) {
                                    values.put("item_id", jObj.optString("id"));
                                    values.put("item_name", jObj.optString("name"));
                                    values.put("item_pic", jObj.optString("pic"));
                                }
                                values.put("amount", object1.optString("amount"));
                                values.put("status", object1.optString("status"));
                                // Stored as a double. Under org.json, optDouble yields NaN when
                                // the field is missing.
                                values.put("created_at", object1.optDouble("created_at"));
                                // Tagging each row with the user id is what lets the loader's
                                // user_id filter find it.
                                values.put("user_id", AccountManager.getCurrentUser().id);
                            }
                            // Only the first row of page 1 gets first_page set. For example, page
                            // 2 with 10 rows flags none of them.
                            if (0 == i && 1 == pageNo) {
                                values.put("first_page", true);
                            }
                            valuesArray[i] = values;
                        }
                        if (null != resolver) {
                            int insertSize = resolver.bulkInsert(DuihuanRecordTable.TABLE_URI, valuesArray);
                            if (0 < insertSize) {

                            }
                        }
                    }
                }
            }
        }
        // Every path returns false once any rows are stored.
        return false;
    }
}
