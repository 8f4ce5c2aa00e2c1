/*
 * Shows one exchangeable item: on start it requests the item for the "id" extra, and the activity
 * itself receives the JSON reply, storing the fields in a Profile object used as a holder. The
 * exchange button turns pink and clickable only when the item's "points" value is at most
 * ShowApp.sScore. Tapping it opens the address form with the item id, and tapping the image opens
 * the picture in ImageActivity.
 */
package com.valrara.showyu.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.model.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DuihuanDetailActivity extends BaseActivity implements JsonCallback {

    private String itemId;
    /**
     * Here userId holds the item id, nickname the name, avatar the picture url, level the "points"
     * value, score the "surplus" value and signature the description.
     */
    private Profile item = new Profile();
    private TextView nameView;
    private TextView detailView;
    private TextView exchangeButton;
    private ImageView imageView;

    @Override
    protected void onContentReady() {
        itemId = getIntent().getStringExtra("id");
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
        nameView = (TextView) findViewById(R.id.tv_name);
        detailView = (TextView) findViewById(R.id.tv_detail);
        exchangeButton = (TextView) findViewById(R.id.tv_duihuan);
        exchangeButton.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.img_detail);
        imageView.setOnClickListener(this);

        HashMap<String, String> params = new HashMap<>();
        params.put("item_id", itemId);
        // The reply comes back to onResponse; onFail does nothing, so the views stay as the layout
        // defines them.
        ApiClient.request(this, ApiClient.queryItemUrl, params, this, false);
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_duihuan_detail_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_duihuan:
                // Passes the id read from the response, not the intent extra.
                startActivity(new Intent(this, DuihuanAddressActivity.class).putExtra("id", item.userId));
                break;
            case R.id.img_detail:
                if (!TextUtils.isEmpty(item.avatar)) {
                    startActivity(new Intent(this, ImageActivity.class).putExtra("url", item.avatar));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResponse(JSONObject json, Map<String, String> params) {
        if (ApiClient.handleResult(json)) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                item.userId = data.optString("id");
                item.nickname = data.optString("name");
                item.avatar = data.optString("pic");
                item.level = data.optInt("points");
                item.score = data.optInt("surplus");
                item.signature = data.optString("description");
                if (nameView != null) {
                    nameView.setText(item.nickname);
                    detailView.setText(item.signature);
                    // E.g. points 500 with sScore 600 gives a pink, clickable button, while points
                    // 700 gives a gray one that taps do not reach onClick through.
                    if (item.level <= ShowApp.sScore) {
                        exchangeButton.setBackgroundResource(R.color.btn_pink);
                    } else {
                        exchangeButton.setBackgroundResource(R.color.btn_gray);
                    }
                    exchangeButton.setClickable(item.level <= ShowApp.sScore);
                    exchangeButton.setVisibility(View.VISIBLE);
                    ImageLoader.with(this).load(item.avatar).centerCrop().crossFade()
                            .into(imageView);
                }
            }
        }
    }

    @Override
    public void onFail(String message) {

    }
}
