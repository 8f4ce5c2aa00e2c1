/*
 * Fetches the banner entries for a named place from the global config API, caches them in the
 * banner table, and shows them in an image switcher whose taps open the matching screen.
 * loadBanners sends the request. responseCallback inserts the rows for that place, or deletes them
 * when the server lists none, and then calls showBanners if the switcher is still alive.
 * showBanners reads the rows back through queryBanners into bannerItems, which the click listener
 * indexes by the switcher's position. openBannerTarget turns an entry into an Intent. The listener
 * hears whether banners were shown or the list was empty.
 */
package com.valrara.showyu.session;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.TraceLog;
import com.support.libs.widgets.MyImageSwitcher;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.MeifuArticleDetailActivity;
import com.valrara.showyu.activity.ShoulaArticleDetailActivity;
import com.valrara.showyu.activity.WebViewActivity;
import com.valrara.showyu.activity.ZhishiDetailActivity;
import com.valrara.showyu.activity.ZhuanyeMeinvArticleDetailActivity;
import com.valrara.showyu.model.Attachment;
import com.valrara.showyu.provider.ShowyuContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerManager {

    /**
     * The switcher is held weakly so the manager does not keep it alive. Each use checks get()
     * first.
     */
    private WeakReference<MyImageSwitcher> switcherRef;
    private BannerListener listener;
    private Context context;
    /**
     * Holds the last list read by showBanners. The click listener reads this field at click time,
     * so a later refresh changes what a tap opens.
     */
    private ArrayList<Attachment> bannerItems;

    public interface BannerListener {
        void onBannersLoaded();

        void onBannersEmpty();
    }

    /**
     * The context may be null, in which case the application instance is used for showing and
     * opening banners.
     */
    public BannerManager(MyImageSwitcher switcher, String place, Context c, BannerListener listener) {
        this.switcherRef = new WeakReference<>(switcher);
        this.context = c;
        this.listener = listener;
    }

    /**
     * One callback serves every place, so the place is read back from the request params.
     */
    private JsonCallback responseCallback = new JsonCallback() {
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            try {
                if (response != null) {
                    String place = params.get("place");
                    JSONObject obj = response.optJSONObject("result");
                    // Only a result code of 0 is processed. A missing code makes getInt throw
                    // JSONException, which the catch below logs.
                    if (obj.getInt("code") == 0) {
                        JSONObject dataObj = response.optJSONObject("data");
                        if (dataObj != null) {
                            // The banner list arrives as a JSON string inside data.value, so it is
                            // parsed a second time to reach the "main" array.
                            String value = dataObj.optString("value");
                            if (!TextUtils.isEmpty(value)) {
                                JSONObject valueObj = new JSONObject(value);
                                JSONArray jsonArray = valueObj.optJSONArray("main");
                                ContentResolver resolver = ShowApp.sInstance.getContentResolver();
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    int size = jsonArray.length();
                                    ContentValues[] cvs = new ContentValues[size];
                                    for (int i = 0; i < size; i++) {
                                        obj = jsonArray.optJSONObject(i);
                                        ContentValues values = new ContentValues();
                                        // Server keys map to columns: id to topic_id, pic to
                                        // image, top to title. The request's place tags each row
                                        // so that queries can filter by it.
                                        values.put("topic_id", obj.optString("id"));
                                        values.put("place", place);
                                        values.put("type", obj.optString("type"));
                                        values.put("image", obj.optString("pic"));
                                        values.put("url", obj.optString("url"));
                                        values.put("title", obj.optString("top"));
                                        values.put("article_id", obj.optString("article_id"));
                                        values.put("app_id", obj.optString("app_id"));
                                        cvs[i] = values;
                                    }
                                    if (resolver != null) {
                                        int rows = resolver.bulkInsert(ShowyuContract.BannerTable.TABLE_URI, cvs);
                                        // The per-place time stamp is written and the switcher
                                        // refreshed only when at least one row was inserted.
                                        if (rows > 0) {
                                            // 更新成功
                                            PrefsStore.putLong(ShowApp.sInstance, "prefs_banner_image_update_time_" + place, System.currentTimeMillis());
                                            if (switcherRef != null && switcherRef.get() != null) {
                                                showBanners(switcherRef.get(), place, context == null ? ShowApp.sInstance : context);
                                            }
                                        }
                                    }
                                } else {
                                    // 没有banner信息时，清空数据库表
                                    if (resolver != null) {
                                        // An absent or empty main array clears this place's rows.
                                        // The switcher is refreshed only if something was deleted,
                                        // so an already empty table triggers no showBanners call.
                                        int rows = resolver.delete(ShowyuContract.BannerTable.TABLE_URI, "place =? ", new String[]{String.valueOf(place)});
                                        if (rows > 0) {
                                            // 删除旧数据
                                            if (switcherRef != null && switcherRef.get() != null) {
                                                showBanners(switcherRef.get(), place, context == null ? ShowApp.sInstance : context);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String reason) {

        }
    };

    public void loadBanners(String place) {
        PrefsStore.getLong(ShowApp.sInstance, "prefs_banner_image_update_time_" + place, 0);
        // A null or empty place sends no request.
        if (!TextUtils.isEmpty(place)) {
            Map<String, String> params = new HashMap<>();
            params.put("key", "banners");
            params.put("place", place);
            params.put("platform", "2");
            ApiClient.request(ShowApp.sInstance, ApiClient.globalConfigUrl, params, responseCallback, false);
        }
    }

    public void showBanners(MyImageSwitcher switcher, String place, Context context) {
        // The list always comes from the table, not from the reply, so it shows whatever was last
        // cached for this place.
        bannerItems = queryBanners(ShowApp.sInstance, place);
        if (bannerItems != null) {
            // Attachment fields are reused with other meanings here: id holds the image, count the
            // type, summary the title, author the article_id and cover the app_id. So each link is
            // the image value.
            List<String> link = new ArrayList<>(bannerItems.size());
            for (Attachment attachment : bannerItems) {
                link.add(attachment.id);
            }
            switcher.setImages(link);
            switcher.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onBannersLoaded();
            }
            // A new listener replaces the previous one on each call.
            switcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        int position = ((MyImageSwitcher) v).getPosition();
                        // Guards stale positions. For example, position 3 after a refresh left two
                        // items returns without opening anything.
                        if (position < 0 || position >= bannerItems.size()) {
                            return;
                        }
                        Attachment attachment = bannerItems.get(position);
                        openBannerTarget(BannerManager.this.context == null ? ShowApp.sInstance : BannerManager.this.context, attachment);
                    } catch (NullPointerException npe) {
                    }
                }
            });
        }
        // queryBanners returns null for zero rows or a failed query. In that case the switcher
        // stops sliding, is hidden, and the listener hears it is empty.
        if (bannerItems == null || bannerItems.size() == 0) {
            switcher.stopAutoSlide();
            switcher.setVisibility(View.GONE);
            if (listener != null) {
                listener.onBannersEmpty();
            }
        }
    }

    /**
     * Dispatches on the stored type. Type 1 opens the url in a web view if it is non-empty. Type 2
     * picks a screen by app id: "1" to "4" pass the article id, that app id and the url, while any
     * other value opens the knowledge detail by article id. Other types do nothing, and a failure
     * while starting is only logged.
     */
    public static void openBannerTarget(Context c, Attachment attachment) {
        if (c == null || attachment == null) {
            return;
        }
        try {
            String url = attachment.url;
            switch (attachment.count) {
                case 1:
                    // webview
                    if (!TextUtils.isEmpty(url)) {
                        c.startActivity(new Intent(c, WebViewActivity.class).putExtra("url", url).putExtra("title", attachment.summary));
                    }
                    break;
                case 2:
                    if (TextUtils.equals(attachment.cover, "1")) {// 首拉
                        Intent intent = new Intent();
                        intent.setClass(c, ShoulaArticleDetailActivity.class);
                        intent.putExtra("article_id", attachment.author).putExtra("app_id", "1").putExtra("url", url);
                        c.startActivity(intent);
                    } else if (TextUtils.equals(attachment.cover, "2")) {// 美肤
                        c.startActivity(new Intent(c, MeifuArticleDetailActivity.class).putExtra("article_id", attachment.author).putExtra("app_id", "2").putExtra("url", url));
                    } else if (TextUtils.equals(attachment.cover, "3")) {// 专业美女
                        c.startActivity(new Intent(c, ZhuanyeMeinvArticleDetailActivity.class).putExtra("article_id", attachment.author).putExtra("app_id", "3").putExtra("url", url));
                    } else if (TextUtils.equals(attachment.cover, "4")) {
                        c.startActivity(new Intent(c, MeifuArticleDetailActivity.class).putExtra("article_id", attachment.author).putExtra("app_id", "4").putExtra("url", url));
                    } else {// 知识
                        c.startActivity(new Intent(c, ZhishiDetailActivity.class).putExtra("id", attachment.author));
                    }
                    break;
            }
        } catch (Exception e) {
            TraceLog.error("banner", "failed to change:" + e.getMessage());
        }
    }

    private ArrayList<Attachment> queryBanners(Context context, String place) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ShowyuContract.BannerTable.TABLE_URI, null, "place=?", new String[]{place}, null);
            if (c != null && c.getCount() > 0) {
                ArrayList<Attachment> imgList = new ArrayList<>();
                while (c.moveToNext()) {
                    Attachment img = new Attachment();
                    // Columns are read by name. Any exception is swallowed by the empty catch and
                    // the method returns null.
                    img.count = c.getInt(c.getColumnIndex("type"));
                    img.id = c.getString(c.getColumnIndex("image"));
                    img.title = c.getString(c.getColumnIndex("topic_id"));
                    img.url = c.getString(c.getColumnIndex("url"));
                    img.summary = c.getString(c.getColumnIndex("title"));
                    img.author = c.getString(c.getColumnIndex("article_id"));
                    img.cover = c.getString(c.getColumnIndex("app_id"));
                    imgList.add(img);
                }
                return imgList;
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path, including the early return of the list.
            if (c != null)
                c.close();
        }
        return null;
    }
}
