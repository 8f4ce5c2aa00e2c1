/*
 * Shows one article fetched by id from the intent, either as a web page or as a swipeable series
 * of picture pages with a caption and a page counter. onCreate sends the query request with the
 * account token, and onResponse picks the layout from the article's type field: "0" loads the
 * article url in the WebView, while "1" parses the content string as JSON into PageItem entries
 * that PageAdapter displays as images. The selected page index lives in currentPage. It is saved
 * across recreation, restored before the request, reset if out of range once the pages arrive, and
 * kept current by the pager listener. The progress dialog shown before the request is dismissed on
 * failure, on exceptions while parsing, and when a layout is made visible.
 */
package com.valrara.showyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;
import com.support.libs.storage.AppConfig;
import com.support.libs.net.request.JsonCallback;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.session.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhishiDetailActivity extends BaseActivity implements
        JsonCallback {

    private WebView webView;
    private RelativeLayout webLayout;
    private RelativeLayout pagerLayout;
    private TextView pageIndicator;
    private TextView descriptionView;
    private ViewPager viewPager;
    private String articleId;
    /**
     * Parsed picture pages; cleared and refilled on each type "1" response and read by
     * PageAdapter, the page listener and the click handler.
     */
    private ArrayList<PageItem> pages = new ArrayList<PageItem>();
    private PageAdapter pageAdapter;
    /**
     * Index of the selected pager page; restored from saved state, reset to 0 when it is past the
     * end of newly loaded pages, and updated in onPageSelected.
     */
    private int currentPage;
    /**
     * Link opened from the last page; holds the last non-empty url among the parsed pages and
     * stays unchanged if none has one.
     */
    private String linkUrl;

    /**
     * Bundle key for the pager position, written in onSaveInstanceState and read back in onCreate.
     */
    private final String positionKey = "state_position";

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pager's own current item, so a recreated activity can return to the same page
        // once the pages reload.
        outState.putInt(positionKey, viewPager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated activity has saved state; a fresh start keeps currentPage at its
        // default of 0.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(positionKey);
        }
        viewPager.setCurrentItem(currentPage);
        articleId = getIntent().getStringExtra("id");
        ApiClient.showProgressDialog(this);
        Map<String, String> param = new HashMap<String, String>();
        // The request sends the account token with the article id from the intent's "id" extra;
        // the result arrives in onResponse or onFail because this activity is passed as the
        // callback.
        param.put("token", AccountManager.getToken());
        param.put("article_id", articleId);
        ApiClient.request(this, ApiClient.queryArticleUrl,
                param, this, false);
        webView = (WebView) findViewById(R.id.webView);
        LinearLayout llTop = (LinearLayout) findViewById(R.id.ll_1);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) llTop
                .getLayoutParams();
        // Pushes the top block down by three fifths of the screen width, e.g. a width of 1080
        // gives 1080 * 3 / 5 = 648; multiplying before dividing keeps the integer division from
        // dropping precision early.
        p.topMargin = AppConfig.screenWidth * 3 / 5;
        llTop.setLayoutParams(p);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_zhishi_detail_layout;
    }

    @Override
    public void onResponse(JSONObject response, Map<String, String> params) {
        // Parsing only proceeds when handleResult accepts the response and both data and
        // data.article are JSON objects; otherwise nothing on screen changes.
        if (ApiClient.handleResult(response)) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                JSONObject article = data.optJSONObject("article");
                if (article != null) {
                    try {
                        String type = article.optString("type");
                        // Type "0" is a web article: JavaScript is enabled before the url is
                        // loaded, then the web layout is shown.
                        if (TextUtils.equals(type, "0")) {
                            if (webView != null) {
                                String url = article.optString("url");
                                WebSettings settings;
                                settings = webView.getSettings();
                                settings.setJavaScriptEnabled(true);
                                if (url != null) {
                                    webView.loadUrl(url);
                                } else {
                                    finish();
                                }
                                webLayout.setVisibility(View.VISIBLE);
                                ApiClient.dismissProgressDialog();
                            }
                        } else if (TextUtils.equals(type, "1")) {
                            String content = article
                                    .optString("content");
                            if (!TextUtils.isEmpty(content)) {
                                // For type "1" the content field is itself a JSON string; a
                                // malformed one throws here and ends in the catch block, which
                                // dismisses the dialog.
                                JSONObject contentJson = new JSONObject(content);
                                JSONArray array = contentJson
                                        .optJSONArray("pages");
                                if (array != null) {
                                    // Clearing before refilling keeps a repeated response from
                                    // appending duplicate pages.
                                    if (pages != null) {
                                        pages.clear();
                                    } else {
                                        pages = new ArrayList<PageItem>();
                                    }
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject pageJson = array
                                                .optJSONObject(i);
                                        if (pageJson != null) {
                                            PageItem item = new PageItem();
                                            item.picUrl = pageJson
                                                    .optString("pic");
                                            item.content = pageJson
                                                    .optString("content");
                                            pages.add(item);
                                            // Any page may carry a url, and a later non-empty one
                                            // overwrites an earlier one.
                                            String url=pageJson.optString("url");
                                            if (!TextUtils.isEmpty(url)){
                                                linkUrl = url;
                                            }


                                        }
                                    }
                                    if (pages!=null&&pages.size()>0){
                                            // A position saved when the article had more pages
                                            // would index past the list, so it falls back to the
                                            // first page; e.g. saved 5 with 3 pages gives 0 and
                                            // the counter reads "1/3".
                                            if (currentPage>=pages.size()){
                                                currentPage=0;
                                            }
                                            if (descriptionView!=null){
                                                if (pageIndicator!=null){
                                                    pageIndicator.setText(String.valueOf(currentPage+1)+"/"+String.valueOf(pages.size()));
                                                }
                                                if (descriptionView!=null){
                                                    descriptionView.setText(pages.get(currentPage).content);
                                                }
                                            }
                                    }
                                    if (pagerLayout != null) {
                                        // Makes the pager read the new count from getCount before
                                        // the position is applied.
                                        pageAdapter.notifyDataSetChanged();
                                        // The pager ignored the position while it had no pages.
                                        viewPager.setCurrentItem(currentPage, false);
                                        pagerLayout.setVisibility(View.VISIBLE);
                                        ApiClient.dismissProgressDialog();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception from parsing or view updates is only logged, and the dialog
                        // is closed; both layouts keep their current visibility.
                        e.printStackTrace();

                        ApiClient.dismissProgressDialog();
                    }
                }
            }

        }

    }

    @Override
    public void onFail(String msg) {
        // A failed request only removes the progress dialog; neither layout is shown.
        ApiClient.dismissProgressDialog();


    }

    @Override
    protected void onContentReady() {
        if (toolbar != null){
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
        // rl_1 holds the picture pager and rl_2 the web view; each is made visible only by the
        // matching branch of onResponse.
        pagerLayout = (RelativeLayout) findViewById(R.id.rl_1);
        webLayout = (RelativeLayout) findViewById(R.id.rl_2);
        pageIndicator = (TextView) findViewById(R.id.tv_page);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentPage is updated before the bounds check, so the click handler and saved
                // state see the new page even if the text update below is skipped.
                currentPage = position;
                if (pages != null && position < pages.size()) {
                    if (pageIndicator != null) {
                        // The counter is one-based, e.g. position 2 of 5 pages shows "3/5".
                        pageIndicator.setText(String.valueOf(position + 1)
                                + "/" + String.valueOf(pages.size()));
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(pages.get(position).content);
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View view) {


    }

    /**
     * Builds one ImageView per PageItem on demand; the view itself is the page key, which is why
     * isViewFromObject compares by identity and destroyItem removes the object directly.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {

            // Delegating keeps PagerAdapter's default POSITION_UNCHANGED, so pages already built
            // are not recreated when the data set changes.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // only the last page opens the linked article
                    if (!TextUtils.isEmpty(linkUrl)) {
                        // The check uses currentPage rather than this item's position, so it tests
                        // the page the user is on; with 4 pages only currentPage 3 opens the link.
                        if (pages != null && currentPage == pages.size() - 1) {
                            startActivity(new Intent(ZhishiDetailActivity.this,WebViewActivity.class).putExtra("url",linkUrl).putExtra("title","知识"));
                        }
                    }

                }
            });
            // The image url comes from the page's "pic" field and is loaded into the new view
            // before it is added to the pager.
            ImageLoader.with(ZhishiDetailActivity.this).load(pages.get(position).picUrl).into(imageView);
            container.addView(imageView, ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
            return imageView;
        }
    }

    /**
     * One picture page: the image url from "pic" and the caption from "content" shown under the
     * pager.
     */
    private class PageItem {
        String picUrl;
        String content;
    }
}
