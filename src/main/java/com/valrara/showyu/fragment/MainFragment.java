/*
 * Builds the home screen: four tiles that open activities, a banner carousel, a score label and a
 * notice bar. The banner is run by a BannerManager that reports back through onBannersLoaded and
 * onBannersEmpty. The notice bar is first drawn from the title cached in preferences. loadNotice
 * then asks the server for a newer notice, rewrites the cached keys and redraws the bar. The score
 * label shows the app-wide ShowApp.sScore, which refreshScore fetches on resume while
 * ShowApp.sScoreInit is false.
 */
package com.valrara.showyu.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.DuihuanquActivity;
import com.valrara.showyu.activity.ScoreActivity;
import com.valrara.showyu.activity.ZhishiActivity;
import com.valrara.showyu.activity.ZhishiDetailActivity;
import com.valrara.showyu.activity.ZhuanjifenActivity;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;
import com.valrara.showyu.session.BannerManager;
import com.support.libs.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainFragment extends BaseFragment implements BannerManager.BannerListener {
	protected MyImageSwitcher bannerSwitcher;
	private LinearLayout bannerLayout;
	private BannerManager bannerController;
	private TextView scoreView, noticeView;
	private LinearLayout noticeLayout;

	@Override
	protected void onViewInflated(LayoutInflater inflater, View contentView) {
		contentView.findViewById(R.id.ll_jifen).setOnClickListener(this);
		contentView.findViewById(R.id.ll_duihuan).setOnClickListener(this);
		contentView.findViewById(R.id.ll_zhishi).setOnClickListener(this);
		contentView.findViewById(R.id.ll_zhuanjifen).setOnClickListener(this);
		scoreView = (TextView) contentView.findViewById(R.id.tv_score);

		// initBanner must run before the BannerManager is built, because it assigns
		// bannerSwitcher, which would otherwise be passed in as null.
		initBanner(contentView);
		// The fragment registers itself as the listener, so its own onBannersLoaded and
		// onBannersEmpty decide whether the banner container is shown.
		bannerController = new BannerManager(bannerSwitcher, "1", this.activity, this);
		bannerController.loadBanners("1");

		noticeView = (TextView) contentView.findViewById(R.id.tv_notice);
		noticeLayout = (LinearLayout) contentView.findViewById(R.id.ll_notice);
		noticeLayout.setOnClickListener(this);
		// Draws the notice cached by an earlier loadNotice right away, so the bar does not wait on
		// the network. An empty title hides the bar and removes its click listener, so a hidden
		// bar cannot open a detail screen.
		String noticeTitle = PrefsHelper.getString(activity, "prefs_notice_title", "");
		if (TextUtils.isEmpty(noticeTitle)) {
			noticeLayout.setVisibility(View.GONE);
			noticeLayout.setOnClickListener(null);
		} else {
			noticeLayout.setVisibility(View.VISIBLE);
			noticeView.setText(noticeTitle);
			noticeLayout.setOnClickListener(this);
		}

		// Runs after the cached state is drawn; its callback repeats the same show-or-hide logic
		// with fresh values.
		loadNotice();
	}

	protected void initBanner(View contentView) {
		bannerLayout = (LinearLayout) contentView.findViewById(R.id.banner_layout);
		bannerSwitcher = (MyImageSwitcher) contentView.findViewById(R.id.banner_image);
		// The switcher starts hidden; this method never makes it visible again.
		bannerSwitcher.setVisibility(View.GONE);
		bannerSwitcher.setShowIndicator(true);
		bannerSwitcher.setInterceptTouchEvent(true);
		// The dot size is 14dp converted to pixels for the current screen density; the margin is
		// 1.
		bannerSwitcher.setDotSizeAndMargin(CommonUtils.dpToPx(14.0F, getResources()), 1);
		int inResId = R.anim.anim_in_alpha, outResId = R.anim.anim_out_alpha;
		bannerSwitcher.setAnimations(inResId, outResId);
		bannerSwitcher.setPadding(4, 4, 4, 4);
		bannerSwitcher.setDotLayout((LinearLayout) contentView.findViewById(R.id.banner_dot));
	}

	@Override
	protected int getDefaultLayoutResId() {
		return R.layout.fragment_main_layout;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.ll_jifen:
			intent = new Intent(activity, ScoreActivity.class);
			startActivity(intent);
			break;

		case R.id.ll_duihuan:
			intent = new Intent(activity, DuihuanquActivity.class);
			startActivity(intent);
			break;

		case R.id.ll_zhishi:
			intent = new Intent(activity, ZhishiActivity.class);
			startActivity(intent);
			break;

		case R.id.ll_zhuanjifen:
			intent = new Intent(activity, ZhuanjifenActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_notice:
			// Both values were stored by loadNotice and are empty until a notice has been
			// received.
			String noticeUrl = PrefsHelper.getString(activity, "prefs_notice_url", "");
			String noticeAid = PrefsHelper.getString(activity, "prefs_notice_article_id", "");
			// Only a non-empty cached url lets the tap through, but the detail screen is opened
			// with the cached article id as its "id" extra.
			if (!TextUtils.isEmpty(noticeUrl)) {
				startActivity(new Intent(activity, ZhishiDetailActivity.class).putExtra("id", noticeAid));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onBannersLoaded() {
		// Shows or hides the whole banner container, not just the switcher.
		bannerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBannersEmpty() {
		bannerLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The score label is redrawn on every pass through onResume(), and the server is asked only until
		// the first successful fetch.
		refreshScore();
	}

	/**
	 * 刷新积分
	 */
	private void refreshScore() {
		// A score of 0 shows the bare label "积分", which is also what appears before the first
		// fetch. Any other score is shown as "积分:" followed by the formatted count.
		if (scoreView != null) {
			scoreView.setText(ShowApp.sScore == 0 ? "积分" : "积分:"
					+ CommonUtils.formatCountString(String.valueOf(ShowApp.sScore)));
		}
		// sScoreInit is static on ShowApp, so once any fetch succeeds, later resumes skip the
		// request until the process restarts.
		if (!ShowApp.sScoreInit) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("token", AccountManager.getToken());
			ApiClient.request(activity, ApiClient.queryPointsUrl, params, new JsonCallback() {
				@Override
				public void onResponse(JSONObject response, Map<String, String> responseHeaders) {
					if (ApiClient.handleResult(response, false)) {
						JSONObject dataObject = response.optJSONObject("data");
						if (dataObject != null) {
							// optInt yields 0 when "points" is missing, and the fetch is still
							// marked as done.
							ShowApp.sScore = dataObject.optInt("points");
							ShowApp.sScoreInit = true;
							if (scoreView != null) {
								scoreView.setText(ShowApp.sScore == 0 ? "积分" : "积分:"
										+ CommonUtils.formatCountString(String.valueOf(ShowApp.sScore)));
							}
						}
					}
				}

				// Failures are ignored and sScoreInit stays false, so the next onResume asks
				// again.
				@Override
				public void onFail(String error) {
				}
			}, false);
		}
	}

	private void loadNotice() {
		// Sends the updated_at of the last stored notice as last_update, or 0 on the first run.
		long updateTime = PrefsHelper.getLong(activity, "prefs_notice_update_time", 0L);
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", "notice");
		params.put("last_update", String.valueOf(updateTime));
		params.put("platform", "2");
		ApiClient.request(activity, ApiClient.globalConfigUrl, params, new JsonCallback() {
			@Override
			public void onResponse(JSONObject response, Map<String, String> responseHeaders) {
				if (ApiClient.handleResult(response, false)) {
					JSONObject dataObject = response.optJSONObject("data");
					if (dataObject != null) {
						// The update time is stored even when value is empty; a missing updated_at
						// is stored as 0.
						PrefsHelper.putLong(activity, "prefs_notice_update_time",
								dataObject.optLong("updated_at"));
						// value is itself a JSON string whose title, top, url and article_id
						// fields are copied into preferences.
						String value = dataObject.optString("value");
						try {
							if (!TextUtils.isEmpty(value)) {
								JSONObject json = new JSONObject(value);
								String title = json.optString("title");
								PrefsHelper.putString(activity, "prefs_notice_name",
										json.optString("top"));
								PrefsHelper.putString(activity, "prefs_notice_title", title);
								PrefsHelper
										.putString(activity, "prefs_notice_url", json.optString("url"));
								PrefsHelper.putString(activity, "prefs_notice_article_id",
										json.optString("article_id"));
							} else {
								// An empty value clears all four keys, which makes the redraw
								// below hide the bar.
								PrefsHelper.putString(activity, "prefs_notice_name", "");
								PrefsHelper.putString(activity, "prefs_notice_title", "");
								PrefsHelper.putString(activity, "prefs_notice_url", "");
								PrefsHelper.putString(activity, "prefs_notice_article_id", "");
							}

						} catch (Exception e) {
							// If value is malformed, the parse throws before anything is written,
							// so the previously cached notice is kept.
							e.printStackTrace();
						}
					}

					// The bar is redrawn from preferences whenever handleResult passes, even if
					// "data" was absent.
					if(noticeLayout != null){
						String noticeTitle = PrefsHelper.getString(activity, "prefs_notice_title", "");
						if (TextUtils.isEmpty(noticeTitle)) {
							noticeLayout.setVisibility(View.GONE);
							noticeLayout.setOnClickListener(null);
						} else {
							noticeLayout.setVisibility(View.VISIBLE);
							noticeView.setText(noticeTitle);
							// MainFragment.this is needed because a bare this inside the callback
							// refers to the JsonCallback.
							noticeLayout.setOnClickListener(MainFragment.this);
						}
					}
				}
			}

			@Override
			public void onFail(String error) {
			}
		}, false);
	}
}
