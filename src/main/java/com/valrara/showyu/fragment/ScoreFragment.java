/*
 * Shows the user's points history as a paged list under a header holding the user's name, avatar,
 * current points and a redeem button. List pages come from the points-log endpoint through the
 * base class callback and are parsed in isValidResponse. The name and avatar come from the local
 * user table through a CursorLoader started in onActivityCreated. The points total is kept in the
 * static ShowApp.sScore and sScoreInit fields. onResume shows the cached value and queries the
 * server only if the total was never loaded, while loadData queries it again on every load once
 * the base class marks the fragment initialized.
 */
package com.valrara.showyu.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.fragment.ItemListFragment;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.TraceLog;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.DuihuanquActivity;
import com.valrara.showyu.adapter.RedeemAdapter;
import com.valrara.showyu.model.Location;
import com.valrara.showyu.provider.ShowyuContract.UserTable;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreFragment extends ItemListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private TextView scoreText, nameText;
    private ImageView headImage;

    public static ItemListFragment createInstance() {
        return newInstance(
                3, String.valueOf(3),
                R.layout.base_fragment_item_layout1,
                new ScoreFragment());
    }

    @Override
    protected void initViews(LayoutInflater inflater, View rootView) {
        // Adds a top margin from score_emptyview_margin_top to the empty view; the cast assumes
        // the empty view sits in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
        params.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.score_emptyview_margin_top), 0, 0);

        View view = inflater.inflate(R.layout.header_score_layout, null, false);
        // The redeem button is handled by this fragment's onClick, which opens DuihuanquActivity.
        view.findViewById(R.id.tv_duihuan).setOnClickListener(this);
        scoreText = (TextView) view.findViewById(R.id.tv_score);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        headImage = (ImageView) view.findViewById(R.id.img_head);
        recyclerView.addHeader(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_duihuan:
                startActivity(new Intent(activity, DuihuanquActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RedeemAdapter(activity, items);
    }

    @Override
    protected void onItemClicked(int position, Object item) {

    }

    @Override
    protected void loadData() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The token comes from the current account; the list call uses the base responseCallback,
        // so the rows arrive in isValidResponse.
        params.put("token", AccountManager.getToken());
        params.put("page", String.valueOf(pageNo));
        params.put("size", String.valueOf(pageSize));
        ApiClient.request(activity, ApiClient.listPointsLogUrl, params, responseCallback, false);
        // initialized comes from the base class; once it is set, every page load or refresh also
        // queries the points total again.
        if (initialized)
            requestScore();
    }

    @Override
    protected void loadItems() {

    }

    @Override
    protected void onNoData() {
        // The list is also made visible, so that its header with the name and points stays on
        // screen when there are no records.
        showEmptyMessage("没有积分记录");
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isValidResponse(JSONObject obj) {
        if (ApiClient.handleResult(obj)) {
            // Page 1 replaces the list; later pages append to it.
            if (pageNo == 1)
                items.clear();
            Log.e("xyz", String.valueOf(pageNo));
            JSONObject data = obj.optJSONObject("data");
            if (data != null) {
                JSONArray arr = data.optJSONArray("rows");
                if (arr != null) {
                    JSONObject item;
                    Location loc;
                    final int count = arr.length();
                    for (int i = 0; i < count; i++) {
                        loc = new Location();
                        item = arr.optJSONObject(i);
                        // Points-log rows are stored in the Location model under different field
                        // names: icon goes into name, points into region and name into code, so
                        // any code reading these items must use that mapping.
                        loc.name = item.optString("icon");
                        loc.region = item.optString("points");
                        loc.code = item.optString("name");
                        items.add(loc);
                    }
                }
            }
            if (emptyView != null) {
                if (items.size() == 0)
                    onNoData();
                else
                    emptyView.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        // Returns false in every case, after updating the list and views itself.
        return false;
    }

    /**
     * Loader id for the user row; it is registered on the activity's LoaderManager, so it must not
     * match another loader id used on that activity.
     */
    private static final int LOADER_USER_INFO = 9;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is tied to the activity's loader manager, and onCreateLoader queries the user
        // table for the current user id.
        if (activity != null)
            activity.getSupportLoaderManager().initLoader(LOADER_USER_INFO, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects all columns of the rows whose user_id equals the logged-in user's id.
        return new CursorLoader(activity,
                UserTable.TABLE_URI,
                null,
                "user_id =? ",
                new String[]{AccountManager.getUserId()},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Only the first matching row is read, and an empty cursor leaves the header
            // unchanged. Exceptions are caught and logged, such as a missing column that makes
            // getColumnIndex return -1.
            if (data != null && data.moveToFirst()) {
                String name = data.getString(data.getColumnIndex("name"));
                if (nameText != null) {
                    nameText.setText(name);
                }
                String headUrl = data.getString(data.getColumnIndex("head_icon"));
                // If head_icon is empty, the layout's image is kept; otherwise the URL is loaded
                // center-cropped, with the default head as placeholder.
                if (headImage != null && !TextUtils.isEmpty(headUrl)) {
                    ImageLoader.with(activity).load(headUrl)
                            .placeholder(R.drawable.default_head)
                            .centerCrop()
                            .crossFade()
                            .into(headImage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshScore();
    }

    private void refreshScore() {
        // Shows whatever total ShowApp currently holds, then fetches from the server only if no
        // query has succeeded yet.
        if (scoreText != null)
            scoreText.setText("积分：" + ShowApp.sScore);
        TraceLog.trace("requestScore");
        if (!ShowApp.sScoreInit)
            requestScore();
    }

    private void requestScore() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        ApiClient.request(activity,
                ApiClient.queryPointsUrl,
                params,
                new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject obj, Map<String, String> headers) {
                        // Here handleResult is called with false, unlike on the list path. On
                        // success the total goes into the static cache and sScoreInit is set, so
                        // later onResume calls skip the request.
                        if (ApiClient.handleResult(obj, false)) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                ShowApp.sScore = data.optInt("points");
                                ShowApp.sScoreInit = true;
                                if (scoreText != null)
                                    scoreText.setText("积分：" + data.optInt("points"));
                            }
                        }
                    }

                    @Override
                    public void onFail(String err) {

                    }
                },
                false);
    }
}
