/*
 * Opens a web game inside a WebView with scripts, DOM storage, zoom and wide viewports enabled and
 * caching off. The page URL is the test or production game page, chosen by whether
 * AppPaths.environment is 0, followed by the user's token and type=1. The page can close the
 * activity through the closeActivity method exposed to JavaScript under the name android.
 */
package com.valrara.showyu.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.config.AppPaths;
import com.valrara.showyu.session.AccountManager;

public class ForwardGameActivity extends BaseActivity {

	public WebView mWebView;

	@Override
	protected void onContentReady() {
		mWebView = (WebView) findViewById(R.id.webView);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setSavePassword(true);
		mWebView.getSettings().setSaveFormData(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView
				.getSettings()
				.setGeolocationDatabasePath(
						"/data/data/org.itri.html5webview/databases/");
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Script on the page calls android.closeActivity() to finish this screen.
		mWebView.addJavascriptInterface(new JavascriptBridge(this), "android");

		// # 去除滚动条
		mWebView.setVerticalScrollBarEnabled(false); // 关闭纵向滚动条

		// # 显示指定网页
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// environment 0 selects the forward_test page; any other value selects forward.
		String gameUrl = AppPaths.environment == 0 ? "https://h5.example/h5/game/forward_test/index.html?"
				: "https://h5.example/h5/game/forward/index.html?";
		String url = gameUrl + "token=" + AccountManager.getToken() + "&type=1";
		// 日志中不输出 token
		Log.e("ForwardGameActivity", gameUrl);
		mWebView.loadUrl(url);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_forword_game_layout;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Only methods annotated with JavascriptInterface are callable from the page; closeActivity
	 * finishes the enclosing activity.
	 */
	private class JavascriptBridge {
		private Context context;

		public JavascriptBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void closeActivity() {
			finish();
		}
	}

}
