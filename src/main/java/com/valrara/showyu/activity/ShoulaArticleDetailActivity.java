/*
 * Shows one article in a WebView, with its reply and like counts in two labels and a share icon in
 * the toolbar. onCreate fills url, counts, image and title from Intent extras and loads the page
 * at once. loadArticleDetail then fetches the article from the API and overwrites the counts,
 * title and image, loading the article's own url only when the Intent gave none. The share dialog
 * reads shareTitle, url and imageUrl when it opens, so it uses the latest values. Share results
 * arrive through the PlatformActionListener callbacks and are posted as message codes to
 * messageHandler, which shows a toast.
 */
package com.valrara.showyu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.session.AccountManager;
import com.support.libs.util.CommonUtils;
import com.valrara.showyu.widgets.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 首拉文章详 情页
 */

public class ShoulaArticleDetailActivity extends BaseActivity implements PlatformActionListener {

    private ShareDialog shareDialog;
    private TextView viewNumView;
    private TextView likeNumView;
    private WebView webView;

    private String url;
    private String articleId;
    private String shareTitle;
    private String imageUrl;

    private int viewCount;
    private int likeCount;
    private int replyCount;
    /**
     * When true, the back key and toolbar home first step back through WebView history. When
     * false, they leave the activity even if the page has history. It is read from the needBack
     * extra and defaults to false.
     */
    private boolean needBack = false;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewNumView = (TextView) findViewById(R.id.tv_view_num);
        likeNumView = (TextView) findViewById(R.id.tv_like_num);
        findViewById(R.id.ll_view).setOnClickListener(this);
        findViewById(R.id.ll_like).setOnClickListener(this);

        url = getIntent().getStringExtra("url");
        articleId = getIntent().getStringExtra("article_id");
        viewCount = getIntent().getIntExtra("view_number", 0);
        likeCount = getIntent().getIntExtra("like_number", 0);
        replyCount = getIntent().getIntExtra("reply_number", 0);
        // The label with id tv_view_num is filled with replyCount, the same value
        // loadArticleDetail later refreshes from reply_num.
        viewNumView.setText(CommonUtils.formatCount(replyCount));
        likeNumView.setText(CommonUtils.formatCount(likeCount));
        imageUrl = getIntent().getStringExtra("imageUrl");
        shareTitle = getIntent().getStringExtra("name");
        needBack = getIntent().getBooleanExtra("needBack", false);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes JsBridge to page scripts as the global object android, so a page can call
        // android.closeActivity(). This works only because JavaScript is enabled on the line
        // above.
        webView.addJavascriptInterface(new JsBridge(this), "android");
        if (url != null)
            webView.loadUrl(url);
        // Every link the page follows is loaded in this same WebView. Returning true tells the
        // WebView that the explicit loadUrl call has already handled the navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Runs even when a url is already loading, because it also refreshes the counts and the
        // share data.
        loadArticleDetail();
    }

    private class JsBridge {

        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Page script calls this to end the screen: it shows a toast saying saving succeeded, then
         * finishes the activity.
         */
        @JavascriptInterface
        public void closeActivity() {
            ToastUtils.showToast(ShoulaArticleDetailActivity.this, "保存成功");
            finish();
        }
    }

    @Override
    protected int getRightIconRes() {
        // Returns 0, meaning no icon, when shareTitle is empty at the moment the base class asks.
        // Sharing is therefore reachable only while a title is known.
        return TextUtils.isEmpty(shareTitle) ? 0 : R.drawable.more;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_view:
                // Opens the reply list for this article; appId "1" matches the app_id sent in
                // loadArticleDetail.
                startActivity(new Intent(this, ArticleReplyActivity.class).putExtra("articleId", articleId).putExtra("appId", "1"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRightActionClicked() {
        showShareDialog();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_article_detail_layout;
    }

    @Override
    protected void onHomeClicked() {
        // Toolbar home mirrors the back key: it steps back in page history only when needBack is
        // set and history exists; otherwise the base class handles it.
        if (webView.canGoBack() && needBack) {
            webView.goBack();
        } else {
            super.onHomeClicked();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Uses the same rule as onHomeClicked for the hardware back key. Any other key, or back
        // with no usable history, goes to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && needBack) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Each share callback posts a code to messageHandler: 4 for success, 3 for error, 2 for
     * cancel.
     */
    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
        Message message = Message.obtain();
        message.what = 4;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void onCancel(Platform plat, int action) {
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Created while the activity is built, so handleMessage runs on that thread's looper. Codes 2,
     * 3 and 4 map to the cancel, failure and success toasts; any other code shows nothing.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    ToastUtils.showToast(ShoulaArticleDetailActivity.this, "分享已经被取消");
                    break;
                case 3:
                    ToastUtils.showToast(ShoulaArticleDetailActivity.this, "分享失败");
                    break;
                case 4:
                    ToastUtils.showToast(ShoulaArticleDetailActivity.this, "分享成功");
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Sends the token only when the user is logged in, together with article_id and app_id "1".
     */
    private void loadArticleDetail() {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            params.put("token", AccountManager.getToken());
        }
        params.put("article_id", articleId);
        params.put("app_id", "1");
        ApiClient.request(this, ApiClient.recommendDetailUrl, params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject jsonObject, Map<String, String> map) {
                // Only a result code of "0" updates the screen; any other code keeps the values
                // taken from the Intent.
                if (TextUtils.equals(jsonObject.optJSONObject("result").optString("code"), "0")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    JSONObject article = data.optJSONObject("article");
                    likeCount = article.optInt("like_count", 0);
                    shareTitle = article.optString("title");
                    int replyNum = article.optInt("reply_num", 0);
                    if (viewNumView != null)
                        viewNumView.setText(replyNum < 10000 ? String.valueOf(replyNum) : "10k+");
                    if (likeCount < 10000) {
                        // A negative like_count is clamped, so -2 is stored and shown as 0.
                        if (likeCount < 0)
                            likeCount = 0;
                        likeNumView.setText(String.valueOf(likeCount));
                    } else {
                        likeNumView.setText("10k+");
                    }
                    // The server url is used only when the Intent had none, so a page already
                    // loading from the Intent is not reloaded.
                    if (TextUtils.isEmpty(url)) {
                        url = article.optString("url");
                        if (!TextUtils.isEmpty(url))
                            webView.loadUrl(url);
                    }
                    // Replaces the image and title read from the Intent; the next showShareDialog
                    // call passes these values.
                    imageUrl = article.optString("icon_url");
                    shareTitle = article.optString("title");
                }
            }

            @Override
            public void onFail(String error) {

            }
        }, false);
    }

    /**
     * Builds a new dialog each time so it carries the current title, url and image. This activity
     * is set as the listener, so share results come back through its callbacks.
     */
    private void showShareDialog() {
        shareDialog = new ShareDialog(this);
        shareDialog.setActionListener(this);
        shareDialog.setShareParams("大秀域", shareTitle, url, imageUrl);
        shareDialog.show();
    }

}
