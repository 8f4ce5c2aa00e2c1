/*
 * Shows one article in a WebView, with like and view counts and a bottom bar, and offers sharing
 * from the toolbar. The article URL, share link, title, image and counts arrive as intent extras.
 * onContentReady shows the counts, then, when both the URL and the article id are present, it
 * configures the WebView and asks the server for the article detail. That reply refreshes the
 * counts, title and image. A JavaScript bridge captures page text after each load, and share
 * outcomes from the sharing platform are turned into toasts through a Handler.
 */
package com.valrara.showyu.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.DialogUtils;
import com.support.libs.util.ToastUtils;
import com.support.libs.widgets.EmptyView;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.session.AccountManager;
import com.valrara.showyu.widgets.ShareDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MeifuArticleDetailActivity extends BaseActivity implements PlatformActionListener {

	private WebView webView;
	private LinearLayout bottomView;
	private String articleId;
	private String articleUrl;
	private EmptyView emptyView;
	private ImageView likeIcon;
	private TextView likeCountText;
	private ShareDialog shareDialog;
	private String articleTitle,articleContent;
	private String imageUrl, shareUrl;
	private TextView viewCountText;
	private int likeCount, viewCount;
	/**
	 * When true, leaving the screen reports result code 4 to the caller.
	 */
	private boolean shared = false;
	protected Dialog loadingDialog;

	@Override
	protected void onHomeClicked() {
		if (shared) {
			setResult(4);
		}
		super.onHomeClicked();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same exit path as the toolbar home button, so the share result is
		// reported either way.
		onHomeClicked();
	}

	@Override
	protected int getRightIconRes() {
		// The share icon appears only once a title is known; 0 means no right icon.
		return !TextUtils.isEmpty(articleTitle) ? R.drawable.more : 0;
	}

	@Override
	protected void onRightActionClicked() {
		showShareDialog();
	}

	private void showShareDialog() {
		shareDialog = new ShareDialog(this);
		shareDialog.setActionListener(this);
		String shareTitle = "美妍社区";
		String shareText = articleTitle;
		// Falls back to the article URL when no share link is set; onContentReady already copies
		// the URL into shareUrl when the share_url extra is null.
		String shareURL = TextUtils.isEmpty(shareUrl) ? articleUrl : shareUrl;
		shareDialog.setShareParams(shareTitle, shareText, shareURL, imageUrl);
		shareDialog.show();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_meifu_article_detail;
	}

	@Override
	protected int getNavigationIconRes() {
		return R.drawable.ic_back;
	}

	@Override
	public void onClick(View v) {

	}

	@SuppressLint("JavaScriptInterface")
	private void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		bottomView = (LinearLayout) findViewById(R.id.bottom_view);
		webView.requestFocus();
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		// Page scripts reach ArticleJsBridge under the name local_function, which onPageFinished
		// relies on.
		webView.addJavascriptInterface(new ArticleJsBridge(), "local_function");
		webView.setWebViewClient(new ArticlePageClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				};

				// An alert whose text is exactly 0 is suppressed, and any other text is shown as a
				// one-button dialog. Cancelling the result and returning true stops the WebView
				// from showing its own alert.
				if (!TextUtils.equals("0", message)) {
					DialogUtils.showDialog(MeifuArticleDetailActivity.this, message, null, "确定", closeListener);
				}
				result.cancel();
				return true;
			}

		});
		// The dialog is dismissed in onPageFinished, or when back steps through the page history.
		loadingDialog = DialogUtils.showProgressDialog(R.string.x_list_header_hint_loading, this);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		webView.loadUrl(articleUrl);
		webView.setOnTouchListener(new View.OnTouchListener() {

			private int lastScrollY = 0;
			private boolean firstCheck = true;
			// Message code that marks scroll-check messages for this handler.
			private int checkWhat = -9983761;

			// Polls the scroll position until it stops changing, then shows the bottom bar
			Handler scrollHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					View view = (View) msg.obj;
					if (msg.what == checkWhat) {
						// Example: the finger lifts at scroll 0, and the first check sees 0
						// unchanged; because it is the first check, it waits another 2.5 seconds,
						// and if the reading is still 0 the bar is shown. While the page keeps
						// moving, the check repeats every 2.5 seconds until two readings match.
						if (lastScrollY == view.getScrollY()) {
							if (lastScrollY == 0 && firstCheck) {
								firstCheck = false;
								scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(checkWhat, view), 2500);
							} else {
								showBottomView(view);
							}

						} else {
							scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(checkWhat, view), 2500);
							lastScrollY = view.getScrollY();
						}
					}
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A 5 ms delay starts the first check right after the finger lifts; returning
					// false leaves touch handling to the WebView.
					scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(checkWhat, v), 5);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
				return false;
			}

			private void showBottomView(Object target) {
				bottomView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onContentReady() {
		emptyView = (EmptyView) findViewById(R.id.default_load_view);
		likeIcon = (ImageView) findViewById(R.id.iv_like_num);
		likeCountText = (TextView) findViewById(R.id.tv_like_num);
		viewCountText = (TextView) findViewById(R.id.tv_view_num);
		articleUrl = getIntent().getStringExtra("url");
		shareUrl = getIntent().getStringExtra("share_url");

		// Keeps the share link from being null whenever a URL extra exists.
		if (shareUrl == null) {
			shareUrl = articleUrl;
		}

		articleTitle = getIntent().getStringExtra("article_title");
		imageUrl = getIntent().getStringExtra("image");
		likeCount = getIntent().getIntExtra("like_number", 0);
		likeCountText.setText(String.valueOf(likeCount));
		viewCount = getIntent().getIntExtra("view_number", 0);

		// Counts of 10000 or more are shown as 10k+, so 9999 shows 9999 and 12000 shows 10k+.
		if (viewCount >= 10000) {
			viewCountText.setText("10k+");
		} else {
			viewCountText.setText(String.valueOf(viewCount));
		}

		// The WebView and the detail request are set up only when both the url and article_id
		// extras exist; otherwise no page is loaded.
		if (articleUrl != null) {
			articleId = getIntent().getStringExtra("article_id");
			setTitleText("推荐详情");
			if (articleId != null) {
				initWebView();

				loadArticleDetail();
				// An app_id of 4 hides the bottom bar; any other value shows it at once.
				if (TextUtils.equals("4", getIntent().getStringExtra("app_id"))) {
					bottomView.setVisibility(View.GONE);
				} else {
					bottomView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	private void loadArticleDetail() {
		Map<String, String> map = new HashMap<String, String>();
		// The token is sent only when the user has one, so the request also goes out when signed
		// out.
		if (!TextUtils.isEmpty(AccountManager.getToken())) {
			map.put("token", AccountManager.getToken());
		}

		map.put("article_id", articleId);
		map.put("app_id", getIntent().getStringExtra("app_id"));

		ApiClient.request(this, ApiClient.recommendDetailUrl, map, new JsonCallback() {

			@Override
			public void onResponse(JSONObject response, Map<String, String> params) {
				JSONObject result = response.optJSONObject("result");
				String code = result.optString("code");

				// Only a result code of 0 updates the screen; other codes and failures keep the
				// values taken from the intent.
				if (TextUtils.equals(code, "0")) {
					JSONObject article = response.optJSONObject("data").optJSONObject("article");
					likeCount = article.optInt("like_count", 0);
					articleTitle = article.optString("title");
					int viewCount = article.optInt("view_count", 0);

					if (viewCountText != null) {
						viewCountText.setText(viewCount < 10000 ? String.valueOf(viewCount) : "10k+");
					}

					if (likeIcon != null) {
						likeIcon.setImageResource(R.drawable.icon_unlike);

						if (likeCount < 10000) {
							// Negative counts are shown as 0, and counts of 10000 or more as 10k+.
							if (likeCount < 0) {
								likeCount = 0;
							}
							likeCountText.setText(String.valueOf(likeCount));
						} else {
							likeCountText.setText("10k+");
						}
					}

					// The URL from the reply is loaded only when no URL was set before.
					if (TextUtils.isEmpty(articleUrl)) {
						articleUrl = article.optString("url");

						if (!TextUtils.isEmpty(articleUrl)) {
							webView.loadUrl(articleUrl);
						}
					}

					imageUrl = article.optString("icon_url");
					articleTitle = article.optString("title");
				}
			}

			@Override
			public void onFail(String message) {

			}

		}, false);
	}

	private class ArticlePageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is opened inside this WebView instead of being handed to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Sends the text of the page's first div element to ArticleJsBridge.showSource once
			// loading ends.
			view.loadUrl("javascript:window.local_function.showSource(document.getElementsByTagName('div')[0].innerText);");
			loadingDialog.dismiss();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// On a load error the page is hidden and the empty view shows a no-data message.
			view.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setState(EmptyView.State.NO_DATA, "找不到界面了，请点击返回");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

	}

	final class ArticleJsBridge {


		@JavascriptInterface
		public void showSource(String html) {
			if (!TextUtils.isEmpty(html)) {
				// Removes line breaks, trims, then keeps the first half: 11 characters after
				// trimming leave 5.
				articleContent = html.replaceAll("\n", "").trim();
				articleContent = articleContent.substring(0,articleContent.length()/2);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Maps share outcomes to toasts, with 2 for cancelled, 3 for failed and 4 for succeeded. The
	 * handler is created with the activity, so the toasts are shown on that thread's looper.
	 */
	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				ToastUtils.showToast(MeifuArticleDetailActivity.this, "分享已经被取消");
				break;
			case 3:
				ToastUtils.showToast(MeifuArticleDetailActivity.this, "分享失败");
				break;
			case 4:
				ToastUtils.showToast(MeifuArticleDetailActivity.this, "分享成功");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		Message msg = Message.obtain();
		msg.what = 4;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		shareHandler.sendEmptyMessage(3);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		shareHandler.sendEmptyMessage(2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through the page history and closes any open loading dialog; only
		// when there is no history does the default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
