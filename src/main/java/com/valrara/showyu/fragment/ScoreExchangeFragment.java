/*
 * Lists items that can be exchanged for points, under a header showing the user's name, avatar and
 * point balance. Items come from a paged listItemUrl request, parsed in isValidResponse into
 * Profile objects in the inherited items list. The name and avatar come from the local UserTable
 * through loader 11. The balance comes from queryPointsUrl and is cached in the static
 * ShowApp.sScore and sScoreInit, then pushed to the adapter with setUserScore. onResume shows the
 * cached balance and queries the server only while it has not been fetched.
 */
package com.valrara.showyu.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.fragment.ItemListFragment;
import com.support.libs.net.request.JsonCallback;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.adapter.ExchangeItemAdapter;
import com.valrara.showyu.model.Profile;
import com.valrara.showyu.provider.ShowyuContract.UserTable;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分兑换
 */
public class ScoreExchangeFragment extends ItemListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Header views. They stay null until initViews runs, which is why every use checks for null.
     */
    private TextView tvScore;
    private TextView tvName;
    private ImageView imgHead;

    /**
     * Builds the fragment through the base-class factory, passing 5 both as a number and as its
     * string form.
     */
    public static ItemListFragment create() {
        return ItemListFragment.newInstance(5, String.valueOf(5),
                R.layout.base_fragment_item_layout1, new ScoreExchangeFragment());
    }

    /**
     * Pushes the empty view down by score_emptyview_margin_top, which requires its layout params
     * to be FrameLayout params. Then adds the score header as the recycler's first row, with the
     * exchange button hidden.
     */
    @Override
    protected void initViews(LayoutInflater inflater, View contentView) {
        ((FrameLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0, getResources().getDimensionPixelOffset(R.dimen.score_emptyview_margin_top)
                , 0, 0);
        View headerView = inflater.inflate(R.layout.header_score_layout, null, false);
        headerView.findViewById(R.id.tv_duihuan).setVisibility(View.GONE);
        TextView tvTag = (TextView) headerView.findViewById(R.id.tv_tag);
        tvTag.setText("兑换专区");
        tvScore = (TextView) headerView.findViewById(R.id.tv_score);
        tvName = (TextView) headerView.findViewById(R.id.tv_name);
        imgHead = (ImageView) headerView.findViewById(R.id.img_head);
        recyclerView.addHeader(headerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume shows the cached balance again and fetches it if it was never loaded.
        updateScoreView();
    }

    private ExchangeItemAdapter scoreAdapter;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter gets the balance known at creation time. Later balances reach it through
        // setUserScore.
        scoreAdapter = new ExchangeItemAdapter(activity, items, ShowApp.sScore);
        return scoreAdapter;
    }

    @Override
    protected void loadData() {
        HashMap<String, String> apiParams = new HashMap<String, String>();
        apiParams.put("page", String.valueOf(pageNo));
        apiParams.put("size", String.valueOf(pageSize));
        ApiClient.request(activity, ApiClient.listItemUrl, apiParams, responseCallback, false);
        // The balance is refreshed with the list only once the inherited initialized flag is set.
        // Before that, onResume covers the first fetch.
        if (initialized) requestScore();
    }

    @Override
    protected void loadItems() {

    }

    @Override
    protected void onItemClicked(int i, Object o) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers loader id 11 on the activity's loader manager, with this fragment as the
        // callbacks.
        if (null != activity) activity.getSupportLoaderManager().initLoader(11, null, this);
    }

    @Override
    protected void onNoData() {
        showEmptyMessage("没有兑换商品");
        // The recycler stays visible even with no items, because the header with name and balance
        // is one of its rows.
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loads the user row for AccountManager.getUserId.
        return new CursorLoader(activity, UserTable.TABLE_URI, // 连接的URI
                null, "user_id =? ",
                new String[]{AccountManager.getUserId()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Reads only the first row. A missing column gives index -1, and the resulting
            // exception is printed instead of updating the header.
            if (null != data && data.moveToFirst()) {
                String name = data.getString(data.getColumnIndex("name"));
                if (null != tvName) tvName.setText(name);
                String headIcon = data.getString(data.getColumnIndex("head_icon"));
                if (null != imgHead && !TextUtils.isEmpty(headIcon))
                    ImageLoader.with(activity).load(headIcon).placeholder(R.drawable.default_head).centerCrop().crossFade().into(imgHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected boolean isValidResponse(JSONObject jsonObject) {
        if (ApiClient.handleResult(jsonObject)) {
            // Page 1 clears the list first, so a refresh replaces items instead of appending
            // duplicates.
            if (1 == pageNo) items.clear();
            JSONObject object = jsonObject.optJSONObject("data");
            if (null != object) {
                JSONArray array = object.optJSONArray("rows");
                if (null != array) {
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        Profile profile = new Profile();
                        JSONObject object1 = array.optJSONObject(i);
                        // Field mapping into Profile: id to userId, name to nickname, pic to
                        // avatar, points to level, surplus to score, description to signature.
                        profile.userId = object1.optString("id");
                        profile.nickname = object1.optString("name");
                        profile.avatar = object1.optString("pic");
                        profile.level = object1.optInt("points");
                        profile.score = object1.optInt("surplus");
                        profile.signature = object1.optString("description");
                        items.add(profile);
                    }
                }
            }
            if (null != this.emptyView) {
                // The empty message appears only when no item is held across all loaded pages.
                if (0 == items.size()) onNoData();
                else this.emptyView.setVisibility(View.GONE);
            }
            if (null != this.recyclerView) {
                this.recyclerView.getAdapter().notifyDataSetChanged();
                this.recyclerView.setVisibility(View.VISIBLE);
            }
        }
        // Every path returns false after the list is updated.
        return false;
    }

    private void updateScoreView() {
        // Shows the cached static balance right away, before any request finishes.
        if (null != tvScore) tvScore.setText("积分：" + ShowApp.sScore);
        // Once a fetch succeeds and sets sScoreInit, later resumes skip the request. loadData can
        // still refresh the balance.
        if (!ShowApp.sScoreInit) requestScore();
    }

    private void requestScore() {
        HashMap<String, String> apiParams = new HashMap<String, String>();
        apiParams.put("token", AccountManager.getToken());
        ApiClient.request(activity, ApiClient.queryPointsUrl, apiParams, new JsonCallback() {

            @Override
            public void onResponse(org.json.JSONObject jsonObject, Map<String, String> map) {
                // A response rejected by handleResult leaves the cached balance and the flag
                // unchanged.
                if (ApiClient.handleResult(jsonObject, false)) {
                    org.json.JSONObject object = jsonObject.optJSONObject("data");
                    if (null != object) {
                        // Updates the shared cache and marks it loaded, so other screens reading
                        // ShowApp.sScore see the new value.
                        ShowApp.sScore = object.optInt("points");
                        ShowApp.sScoreInit = true;
                        if (null != tvScore) tvScore.setText("积分：" + object.optInt("points"));
                        // The adapter's copy is updated before the redraw, so items are rendered
                        // against the new balance.
                        if (null != scoreAdapter) scoreAdapter.setUserScore(ShowApp.sScore);
                        if (null != recyclerView) recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFail(String s) {

            }
        }, false);
    }

}
