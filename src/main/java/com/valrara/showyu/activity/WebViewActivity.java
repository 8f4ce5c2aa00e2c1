/*
 * Shows the URL from the url extra in a WebView with JavaScript enabled, titled from the title
 * extra. A cancellable loading dialog appears at start and closes when a page finishes. Without a
 * url the activity finishes, and the back key walks back through page history before leaving.
 */
package com.valrara.showyu.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.support.libs.activity.BaseActivity;
import com.support.libs.util.DialogUtils;
import com.valrara.showyu.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    protected Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar may be null, so it is checked before styling.
        if (toolbar != null)
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        String url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageFinishedClient());
        // finish does not return early, so the loading dialog and title below are still set up.
        if (url != null)
            webView.loadUrl(url);
        else
            finish();
        loadingDialog = DialogUtils.showProgressDialog(R.string.loading, this);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves touch handling to the WebView itself.
                return false;
            }
        });

        setTitleText(getIntent().getStringExtra("title"));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_web_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Closes a visible loading dialog before going back; onPageFinished dismisses it again
            // once the earlier page loads.
            if (loadingDialog != null & loadingDialog.isShowing())
                loadingDialog.dismiss();
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private class PageFinishedClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself, so navigation stays inside
            // this screen.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including back navigations.
            loadingDialog.dismiss();
        }
    }

}
