/*
 * Shows an article page in a WebView with reply and like counters and a share action. onCreate
 * reads the url, article id, counts, image, title and needBack flag from the launching Intent and
 * loads the url if one was given. loadArticle then fetches the article detail and overwrites the
 * counters, title and image, and it loads the article's own url only when none was passed in. The
 * share dialog uses the title, url and image current at the time of the tap. Share outcomes post
 * codes to a Handler that shows toasts, and when needBack is set, both home and back step through
 * WebView history before leaving.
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

public class ZhuanyeMeinvArticleDetailActivity extends BaseActivity implements PlatformActionListener {
    private String url;
    private String title;
    private String imageUrl;
    /**
     * When true, home and back first go back in WebView history, and leave the screen only once
     * there is no page left to go back to.
     */
    private boolean needBack = false;
    private WebView webView;
    private ShareDialog shareDialog;
    private TextView viewNumView, likeNumView;
    private int viewNumber, likeNumber, replyNumber;
    /**
     * Share callbacks post here instead of touching the UI themselves; code 4 is success, 3 is
     * failure and 2 is cancel, and any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    ToastUtils.showToast(ZhuanyeMeinvArticleDetailActivity.this, "分享成功");
                    break;
                case 3:
                    ToastUtils.showToast(ZhuanyeMeinvArticleDetailActivity.this, "分享失败");
                    break;
                case 2:
                    ToastUtils.showToast(ZhuanyeMeinvArticleDetailActivity.this, "分享已经被取消");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private String articleId;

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
        viewNumber = getIntent().getIntExtra("view_number", 0);
        likeNumber = getIntent().getIntExtra("like_number", 0);
        replyNumber = getIntent().getIntExtra("reply_number", 0);
        // The first counter shows the reply count, the same value loadArticle later writes to it.
        viewNumView.setText(CommonUtils.formatCount(replyNumber));
        likeNumView.setText(CommonUtils.formatCount(likeNumber));

        imageUrl = getIntent().getStringExtra("imageUrl");
        title = getIntent().getStringExtra("name");
        needBack = getIntent().getBooleanExtra("needBack", false);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes ShareJsBridge to page scripts under the name "android", so the page can call
        // closeActivity.
        webView.addJavascriptInterface(new ShareJsBridge(this), "android");
        if (url != null) {
            webView.loadUrl(url);
        }

        // Every followed link is loaded in this same WebView, and returning true stops the system
        // from handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });

        loadArticle();
    }

    @Override
    protected int getRightIconRes() {
        // Returns 0, meaning no share icon, when the Intent carried no title.
        return !TextUtils.isEmpty(title) ? R.drawable.more : 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 回复
            case R.id.ll_view:
                // Opens replies with app id "3", the same app id that loadArticle sends.
                startActivity(new Intent(this, ArticleReplyActivity.class)
                        .putExtra("articleId", articleId)
                        .putExtra("appId", "3"));
                break;
        }
    }

    @Override
    protected void onRightActionClicked() {
        showShareDialog();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_article_detail;
    }

    private class ShareJsBridge {
        private Context context;

        public ShareJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeActivity() {
            ToastUtils.showToast(ZhuanyeMeinvArticleDetailActivity.this, "保存成功");
            finish();
        }
    }

    @Override
    protected void onHomeClicked() {
        if (webView.canGoBack() && needBack) {
            webView.goBack();
        } else {
            super.onHomeClicked();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && needBack) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        // The success case uses an obtained Message with code 4; failure and cancel send empty
        // messages with codes 3 and 2.
        Message msg = Message.obtain();
        msg.what = 4;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        handler.sendEmptyMessage(2);
    }

    private void loadArticle() {
        Map<String, String> m = new HashMap<>();
        // The token is added only when it is non-empty, so the request is still made without a
        // login.
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
            m.put("token", AccountManager.getToken());
        }
        m.put("article_id", articleId);
        m.put("app_id", "3");
        ApiClient.request(this, ApiClient.recommendDetailUrl, m, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> param) {
                JSONObject result = json.optJSONObject("result");
                // Data is applied only when result.code is "0"; otherwise the values from the
                // Intent stay on screen.
                if (TextUtils.equals(result.optString("code"), "0")) {
                    JSONObject data = json.optJSONObject("data");
                    JSONObject article = data.optJSONObject("article");
                    likeNumber = article.optInt("like_count", 0);
                    title = article.optString("title");
                    int replyNum = article.optInt("reply_num", 0);
                    if (viewNumView != null) {
                        // Counts of 10000 or more show as "10k+": 9999 shows as "9999", and 12345
                        // shows as "10k+".
                        viewNumView.setText(replyNum < 10000 ? String.valueOf(replyNum) : "10k+");
                    }
                    if (likeNumber < 10000) {
                        // A negative like count is shown and kept as 0.
                        if (likeNumber < 0) {
                            likeNumber = 0;
                        }
                        likeNumView.setText(String.valueOf(likeNumber));
                    } else {
                        likeNumView.setText("10k+");
                    }
                    // A url from the Intent takes priority; the article's url is loaded only when
                    // none was given.
                    if (TextUtils.isEmpty(url)) {
                        url = article.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            webView.loadUrl(url);
                        }
                    }
                    // Image and title are replaced with server values so the next share dialog
                    // uses them.
                    imageUrl = article.optString("icon_url");
                    title = article.optString("title");
                }
            }

            @Override
            public void onFail(String message) {

            }
        }, false);
    }

    private void showShareDialog() {
        // A new dialog is built on each tap from the current title, url and image, and this
        // activity receives the share outcome.
        shareDialog = new ShareDialog(this);
        shareDialog.setActionListener(this);
        shareDialog.setShareParams("大秀域", title, url, imageUrl);
        shareDialog.show();
    }
}
