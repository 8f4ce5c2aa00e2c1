/*
 * Loads pages of play-log records for a token from a host and shows them in the base list
 * fragment. newInstance stores the token, host and list settings as arguments. initViews reads the
 * token and host back, so loadData sends a request only after initViews has run. Each response
 * goes to isValidResponse, which parses rows into the shared items list and refreshes the adapter,
 * or else handles empty data, the 2003 code or another error.
 */
package valrara.com.pointexchangelib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.App;
import com.support.libs.fragment.ItemListFragment;
import com.support.libs.net.RequestHelper;
import com.support.libs.util.ToastUtils;
import com.support.libs.widgets.EmptyView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import valrara.com.pointexchangelib.R;
import valrara.com.pointexchangelib.adapter.PointRecordAdapter;
import valrara.com.pointexchangelib.model.RecordItem;

public class RecordFragment extends ItemListFragment<RecordItem> {

    private String token;
    private String host;
    /**
     * The fragment is never null here, so arguments are always set; of these keys, this class
     * reads back only token and host.
     */
    public static ItemListFragment newInstance(String token, String host) {
        RecordFragment fragment = new RecordFragment();
        if (fragment != null) {
            // The capacity hint matches the five keys put into the bundle below.
            Bundle bundle = new Bundle(5);
            bundle.putString("token", token);
            bundle.putString("host", host);
            bundle.putString("tagId", "1");
            bundle.putInt("load_id", 1);
            bundle.putInt("layoutResId", R.layout.fragment_record);
            fragment.setArguments(bundle);
        }
        return fragment;
    }


    @Override
    protected void initViews(LayoutInflater inflater, View root) {
        token = getArguments().getString("token");
        host = getArguments().getString("host");
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter = new PointRecordAdapter(activity, items);
        return adapter;
    }

    @Override
    protected void loadData() {
        // If the token or host is missing or empty, no request is sent and the callback never
        // runs, so the list stays as it was.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(host)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // The page number and page size come from the base list, so each call asks the server
            // for one page of rows.
            params.put("page", String.valueOf(pageNo));
            params.put("size", String.valueOf(pageSize));
            // The host is joined to the path as it stands, so it must end with a slash: a host
            // ending in "/" gives ".../game/lottery/get_play_log".
            RequestHelper.request(activity, host + "game/lottery/get_play_log", params, responseCallback, false);
        }
    }

    @Override
    protected void loadItems() {

    }

    @Override
    protected void onItemClicked(int position, RecordItem item) {

    }

    @Override
    protected boolean isValidResponse(JSONObject resp) {
        // The list is cleared on page 1 before the result code is checked. A first-page refresh
        // therefore replaces the old rows, even when the reply turns out to be an error.
        if (pageNo == 1) {
            items.clear();
        }
        JSONObject result = resp.optJSONObject("result");
        String code = result.optString("code");
        if ("0".equalsIgnoreCase(code)) {
            JSONObject data = resp.optJSONObject("data");
            if (data != null) {
                JSONArray jsonArray = data.optJSONArray("rows");
                if (jsonArray != null) {
                    int length = jsonArray.length();
                    // An empty page shows the no-data state only on page 1. For a later page with
                    // no rows, such as page 3, the rows already loaded stay visible and false is
                    // returned.
                    if (length <= 0) {
                        if (pageNo == 1) {
                            onNoData();
                        }
                        return false;
                    } else {
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            RecordItem recordItem = new RecordItem();
                            recordItem.setId(object.optString("id"));
                            recordItem.setCreatedAt(object.optString("created_at"));
                            JSONObject prize = object.optJSONObject("prize");
                            // A row without a "prize" object won nothing.
                            recordItem.setPoints(prize == null ? "0" : prize.optString("points"));
                            items.add(recordItem);
                        }
                        // The empty view is hidden and the whole list redrawn once per page, not
                        // once per row.
                        if (items.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        return true;
                    }
                } else {
                    if (pageNo == 1) {
                        onNoData();
                    }
                    return false;
                }
            } else {
                if (pageNo == 1) {
                    onNoData();
                }
                return false;
            }
        } else if ("2003".equalsIgnoreCase(code)) {
            // Hand the server message back to the calling activity and close it.
            String message = result.optString("message");
            Intent intent = new Intent();
            intent.putExtra("message", message);
            // The caller receives result code 2 with the server message in the "message" extra,
            // and this screen closes.
            getActivity().setResult(2, intent);
            getActivity().finish();
        } else {
            String message = result.optString("message");
            ToastUtils.showToast(App.sInstance, message);
        }
        // The 2003 branch and the other-error branch both fall through to here and report the
        // response as not valid.
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called from the empty-data branches on page 1; the text shown means "no data for now".
     */
    @Override
    protected void onNoData() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setState(EmptyView.State.NO_DATA, "暂无数据");
    }

    @Override
    protected boolean shouldRequestData(boolean forceRefresh, boolean multi, long time) {
        // Data is always requested, whatever refresh flag, mode or time is passed in.
        return true;
    }


}
