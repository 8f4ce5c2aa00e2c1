/*
 * Shows a paged list of promotion articles with a header view on top, built on the shared
 * item-list base class. loadData posts the current page number and page size to the article-list
 * endpoint using the base class's responseCallback. isValidResponse then turns the returned rows
 * into Credit objects in the shared items list, clearing it first on page 1 so that later pages
 * append. Tapping a row opens the detail screen with that row's id.
 */
package com.valrara.showyu.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.fragment.ItemListFragment;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.ZhishiDetailActivity;
import com.valrara.showyu.adapter.PromotionAdapter;
import com.valrara.showyu.model.Credit;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 促销文件列表
 */
public class PromotionFragment extends ItemListFragment {
    /**
     * Builds the fragment through the base class factory with this fragment's list layout; the
     * other arguments are passed to newInstance unchanged.
     */
    public static ItemListFragment createInstance() {
        return newInstance(
                14,
                String.valueOf(14),
                R.layout.base_fragment_item_layout1,
                new PromotionFragment());
    }

    @Override
    protected void initViews(LayoutInflater inflater, View rootView) {
        //加头部
        View v = inflater.inflate(R.layout.header_zhishi_layout, null, false);
        // The header is inflated with a null parent and attached through the list's own addHeader
        // instead of the root view.
        recyclerView.addHeader(v);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new PromotionAdapter(activity, items);
    }

    @Override
    protected void onItemClicked(int position, Object item) {
        // Only the item's code, which holds the row's id field, is sent as the id extra; the cast
        // relies on the items being the Credit objects added in isValidResponse.
        startActivity(new Intent(activity, ZhishiDetailActivity.class).putExtra("id", ((Credit) item).code));
    }

    @Override
    protected void loadData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("size", String.valueOf(pageSize));
        ApiClient.request(activity, ApiClient.listArticleUrl, params, responseCallback, false);
    }

    @Override
    protected void loadItems() {

    }

    @Override
    protected void onNoData() {
        showEmptyMessage("暂时没有促销内容~");
    }

    @Override
    protected boolean isValidResponse(JSONObject obj) {

        if (ApiClient.handleResult(obj)) {
            // Page 1 is a fresh load or refresh, so old rows are dropped; any other page appends
            // to what is already shown.
            if (pageNo == 1)
                items.clear();
            JSONObject data = obj.optJSONObject("data");
            if (data != null) {
                JSONArray arr = data.optJSONArray("rows");
                if (arr != null) {
                    JSONObject item;
                    Credit credit;
                    final int count = arr.length();
                    for (int i = 0; i < count; i++) {
                        credit = new Credit();
                        item = arr.optJSONObject(i);
                        // Each row keeps only two fields: id goes into code and icon_url into
                        // label, and optString gives an empty string when a key is absent.
                        credit.code = item.optString("id");
                        credit.label = item.optString("icon_url");
                        items.add(credit);
                    }
                }
            }
            // If no items remain after parsing, for example when page 1 returns an empty rows
            // array, the empty message is shown; otherwise the empty view is hidden.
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
        // The list and views are updated directly above, and the method returns false whether or
        // not handleResult accepted the response.
        return false;
    }
}
