/*
 * Runs the splash screen. It shows a logo, may then show a cached server-provided splash image
 * with a countdown and skip button, and finally opens login or the main screen depending on
 * whether a token exists. All timing goes through one Handler with three message codes: 1 shows
 * the cached splash and schedules the exit, 2 performs the exit, and 3 ticks the countdown. At the
 * same time it asks the global-config endpoint for the splash image setting. A changed setting is
 * saved to preferences and its image downloaded to the picture directory, so loadCachedSplash can
 * only show it on a later launch.
 */
package com.valrara.showyu.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.HttpDownloader;
import com.support.libs.util.NetworkUtil;
import com.support.libs.image.cache.ImageCache;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.activity.SplashActivity.FragmentSwitchTask;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;
import com.valrara.showyu.utils.ImageResizer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashFragment extends BaseFragment implements AccountManager.LoginListener {
    /**
     * Number shown on the countdown label; message 3 lowers it once a second until it reaches 0.
     */
    private int countdownSeconds = 3;
    private ImageView logoImage;
    private TextView skipButton;
    private TextView countdownText;
    private ImageCache imageCache;
    private View loadingView;
    private View sloganLayout;
    private Drawable splashDrawable;
    /**
     * Update time of the cached splash config. loadCachedSplash reads it and it is sent as
     * last_update; a response with the same updated_at is ignored. It stays 0 when
     * loadCachedSplash is not called.
     */
    private long updatedAt;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Arrives 1.5 seconds after inflation when a cached splash exists. It replaces the
                // logo with the splash stretched to fill the view, starts the countdown ticks and
                // schedules the exit 3 seconds later.
                case 1:
                    //载入闪屏
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    logoImage.setImageDrawable(splashDrawable);
                    countdownText.setText(String.valueOf(countdownSeconds));
                    sloganLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(3, 1000);
                    scheduleEnter(activity);
                    break;
                case 2:
                    // With an empty token the activity's switch task swaps in the login fragment;
                    // otherwise MainActivity starts and this activity finishes.
                    if (TextUtils.isEmpty(AccountManager.getToken())) {//判断是否登陆
                        new FragmentSwitchTask(activity, LoginFragment.class, SplashFragment.this).run();
                    } else {
                        try {
                            startActivity(new Intent(activity, MainActivity.class));
                            activity.finish();
                        } catch (Exception e) {

                        }
                    }
                    break;
                case 3:
                    // Stops reposting at 0, so a start of 3 shows 2, 1 and 0 over three seconds,
                    // matching the 3000 ms exit delay.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        countdownText.setText(String.valueOf(countdownSeconds));
                        handler.sendEmptyMessageDelayed(3, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private JsonCallback configCallback = new JsonCallback() {
        @Override
        public void onResponse(JSONObject obj, Map<String, String> headers) {
            try {
                JSONObject result = obj.optJSONObject("result");
                if (result != null) {
                    int code = result.optInt("code");
                    // Result code 9 clears the stored splash config by saving zero times and an
                    // empty value.
                    if (code == 9) {
                        PrefsHelper.saveSplashImage(ShowApp.sInstance, 0, 0, "");
                    } else {
                        JSONObject item = obj.optJSONObject("data");//说明存在配置
                        if (item != null) {
                            long updatedAt = item.optLong("updated_at");
                            // Only a changed updated_at triggers a save and download; the download
                            // runs in the background, and its result is not shown on this launch.
                            if (SplashFragment.this.updatedAt != updatedAt) {
                                String value = item.optString("value");
                                long expiredAt = item.optLong("expired_at");
                                PrefsHelper.saveSplashImage(ShowApp.sInstance, updatedAt, expiredAt, value);
                                new SplashImageTask(value).execute();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFail(String err) {
        }
    };
    /**
     * When true, the guide fragment replaces this one after 1.5 seconds and no splash message is
     * sent.
     */
    private boolean showGuide = false;

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_splash_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the user saved under prefs_uid and starts auto-login before the view is built
        // and before any navigation decision.
        AccountManager.loadCurrentUser(PrefsHelper.getString(activity, "prefs_uid", null));
        AccountManager.autoLogin(activity);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        logoImage = (ImageView) rootView.findViewById(R.id.logo_image);

        imageCache = ShowApp.sInstance.getImageCache();
        // The default logo bitmap is kept in the memory cache under splash_image, so it is decoded
        // again only when the cache no longer holds it.
        BitmapDrawable bg = imageCache.getBitmapFromMemCache("splash_image");
        if (bg == null) {
            int w = AppConfig.screenWidth;
            int h = AppConfig.screenHeight;

            // Screens 480 px wide or narrower decode at 480x800; for example, a 320x480 screen
            // asks for 480x800.
            if (w <= 480) {
                w = 480;
                h = 800;
            }
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.logo_page, w, h, imageCache);
            if (bitmap != null) {
                bg = imageCache.putBitmap("splash_image", bitmap, getResources());
            }
        }
        logoImage.setImageDrawable(bg);
        skipButton = (TextView) rootView.findViewById(R.id.logo_skip);
        sloganLayout = rootView.findViewById(R.id.logo_splash_slogan_layout);

        skipButton.setOnClickListener(this);
        countdownText = (TextView) rootView.findViewById(R.id.logo_skip_time);
        // Each path waits 1.5 seconds: the guide, the cached splash through message 1, or a direct
        // exit through message 2. loadCachedSplash also sets updatedAt, which the config request
        // below reads, so it must run first.
        if (showGuide)
            handler.postDelayed(new FragmentSwitchTask(activity, GuideFragment.class, this), 1500);
        else if ((splashDrawable = loadCachedSplash()) != null)
            handler.sendEmptyMessageDelayed(1, 1500);
        else
            handler.sendEmptyMessageDelayed(2, 1500);

        // The config request is made only when a network is available; its response does not
        // change what this launch shows.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            Map<String, String> params = new HashMap<>();
            params.put("key", "splash.bg.image");
            params.put("last_update", String.valueOf(updatedAt));
            params.put("platform", "2");
            ApiClient.request(activity, ApiClient.globalConfigUrl, params, configCallback, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo_skip:
                // Removes the scheduled exit before sending one at once, so a skip tap runs
                // message 2 once instead of twice.
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
                break;

            default:
                break;
        }
    }

    private Drawable loadCachedSplash() {
        // The saved update time is read first, so the config request can report it even when no
        // image path is stored.
        updatedAt = PrefsHelper.getLong(activity, "prefs_splash_image_update_time", 0);
        String imagePath = PrefsHelper.getString(activity, "prefs_splash_image", "");
        if (!TextUtils.isEmpty(imagePath)) {
            // Lookup order: the memory cache by image URL, then the file under the picture
            // directory. For the file, the memory cache is checked by file path first, otherwise
            // the file is decoded at screen size, and the result is cached under the URL. A
            // missing file starts a background download and returns null, so this launch skips the
            // splash.
            BitmapDrawable drawable = imageCache.getBitmapFromMemCache(imagePath);
            if (drawable != null)
                return drawable;
            String cachedImagePath = AppConfig.picDirPath + CommonUtils.extractName(imagePath);
            File file = new File(cachedImagePath);
            if (file.exists()) {
                try {
                    Resources res = getResources();
                    BitmapDrawable cachedDrawable = imageCache.getBitmapFromMemCache(cachedImagePath);
                    Bitmap image = cachedDrawable == null ? null : cachedDrawable.getBitmap();
                    if (image == null || image.isRecycled()) {
                        DisplayMetrics dm = res.getDisplayMetrics();
                        image = ImageResizer.decodeSampledBitmapFromFile(cachedImagePath,
                                dm.widthPixels, dm.heightPixels, imageCache, false);
                    }
                    if (image != null && !image.isRecycled()) {
                        return imageCache.putBitmap(imagePath, image, getResources());
                    }
                } catch (Throwable e) {

                }
            } else
                new SplashImageTask(imagePath).execute();
        }
        return null;
    }

    private void scheduleEnter(final FragmentActivity activity) {
        // The exit runs 3 seconds after the splash appears, whatever the countdown label shows;
        // the activity parameter is not read.
        handler.sendEmptyMessageDelayed(2, 3000);
    }

    /**
     * Static, so it holds no reference to the fragment. It only makes sure the image file exists
     * under the picture directory, downloading it when missing, and returns a null drawable.
     */
    private static final class SplashImageTask extends AsyncTask<Void, Void, Drawable> {
        private final String imageUrl;

        public SplashImageTask(String image) {
            this.imageUrl = image;
        }

        @Override
        protected Drawable doInBackground(Void... params) {

            try {
                // The local file name is derived from the URL with extractName, the same way
                // loadCachedSplash builds the path it checks.
                String target = AppConfig.picDirPath + CommonUtils.extractName(imageUrl);
                File file = new File(target);
                if (!file.exists()) {
                    HttpDownloader.downloadFile(ShowApp.sInstance, imageUrl, target);
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            onImageLoaded(drawable);
        }

        protected void onImageLoaded(Drawable drawable) {

        }
    }

    @Override
    public void onSuccess(JSONObject obj) {
    }

    @Override
    public void onError(String err, boolean login) {
    }

    @Override
    public void onLoginRequired() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending show and exit messages are dropped when the view goes away, so they cannot
        // switch screens or touch views after teardown.
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(1);
        }
        activity = null;
    }
}
