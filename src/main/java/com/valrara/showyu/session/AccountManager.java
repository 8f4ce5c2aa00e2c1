/*
 * Keeps the signed-in account and its cached user record, and pulls new messages from the server
 * after a login. Login posts the stored account with a time-salted password hash and writes the
 * returned token, uid and user row into preferences and the user content provider. It then reloads
 * the in-memory user and calls refresh, which syncs messages. autoLogin picks between a full
 * re-login and a plain profile refresh from the age of the last login. All results go to one
 * static LoginListener, and every call site checks it for null first.
 */
package com.valrara.showyu.session;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.NetworkUtil;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.RegisterActivity;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract;
import com.support.libs.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 账户登录与当前用户信息管理
 */
public final class AccountManager {
    /*
     * 管理登录成功返回的数据
     */
    public interface LoginListener {
        /**
         * 登录成功展示相应数据
         * @param object
         */
        public void onSuccess(JSONObject object);

        /**
         * 登录失败的错误信息
         * @param text
         * @param canShowToast
         */
        public void onError(String text, boolean canShowToast);

        /**
         * 进入登录
         */
        public void onLoginRequired();
    }

    /**
     * Single shared listener for every login outcome; setting a new one replaces the old, and null
     * means results are dropped.
     */
    public static LoginListener listener;

    public static void setListener(LoginListener listener) {
        AccountManager.listener = listener;
    }

    /**
     * In-memory cache of the signed-in user, filled lazily by getCurrentUser and reset by
     * clearSession or loadCurrentUser.
     */
    private static User currentUser;

    /**
     * 自動登錄
     * 自動登錄，根據當前是否有登錄缓存，重新登錄，登錄成功後，再請求用戶信息。如果未登錄，則進入登錄界面
     */
    public static void autoLogin(Context context) {
        // Both token and uid must be cached; if either is missing or empty, the user is sent to
        // the login screen and nothing is requested.
        String token = PrefsHelper.getString(context, "prefs_user_token", null);
        String uid = PrefsHelper.getString(context, "prefs_uid", null);

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
            if (listener != null) {
                listener.onLoginRequired();
            }
            return;
        }

        // A stored value of 0 means no login time was recorded, and that forces a full re-login
        // below.
        long lastLoginTime = PrefsHelper.getLong(context, "prefs_user_last_login_time", 0);
        //一周时间
        final long ONE_WEEK = 7l * 24l * 60l * 60l * 1000l;
        // ONE_WEEK is 604800000 ms. If the last login was 8 days ago, the difference passes that
        // limit and a new login is done. Math.abs also triggers a re-login when the clock has
        // moved back more than a week.
        if (lastLoginTime == 0 || Math.abs(System.currentTimeMillis() - lastLoginTime) > ONE_WEEK) {
            String account = PrefsHelper.getString(ShowApp.sInstance, "prefs_account", null);
            String password = PrefsHelper.getString(ShowApp.sInstance, "prefs_password", null);
            // Not silent, so empty stored credentials or a failed request also clear the stored
            // login and the session.
            login(context, account, password,false);
            return;
        }
        //如果当前还在一周内，则刷新用户信息
        requestUserInfo(context, userCallback);
        refresh(false);
    }

    /**
     * With no network nothing is sent and the callback is never called, so neither saveUser nor
     * onError runs. The token comes from getCurrentUser, which may load it from the user table.
     */
    private static void requestUserInfo(Context context, JsonCallback callback) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", getToken());
            ApiClient.request(context, ApiClient.queryUserInfoUrl, params, callback, false);
        }
    }

    //更新用户信息回调
    private static JsonCallback userCallback = new JsonCallback() {

        @Override
        public void onResponse(JSONObject object, Map<String, String> headers) {
            // Only a response that handleResult accepts reaches saveUser; any other response is
            // ignored here.
            if (ApiClient.handleResult(object, false)) {
                saveUser(object);
            }
        }

        // Network failures of the profile request are passed on with canShowToast set to true,
        // unlike the login failures.
        @Override
        public void onFail(String error) {
            if (listener != null) {
                listener.onError(error, true);
            }
        }
    };

    /**
     * Writes the profile in the response's "data" object to the user table. Responses without
     * "data" or without an "id" are ignored.
     */
    public static void saveUser(JSONObject object) {
        JSONObject jsonObject = object.optJSONObject("data");
        if (jsonObject != null) {
            String uid = jsonObject.optString("id");
            if ( !TextUtils.isEmpty(uid))
            {
                ContentValues values = new ContentValues();
                values.put("user_id", uid);
                values.put("employee_number", jsonObject.optString("staff_id"));
                values.put("phone", jsonObject.optString("phone"));
                values.put("name", jsonObject.optString("nickname"));
                values.put("sex", jsonObject.optString("sex"));
                values.put("head_icon", jsonObject.optString("head_image"));
                values.put("shop_id", jsonObject.optString("store_id"));
                values.put("position", jsonObject.optString("position"));
                values.put("description", jsonObject.optString("description"));
                // type is stored as an int, and a missing key gives 0.
                values.put("type", jsonObject.optInt("type"));
                values.put("signin_num", jsonObject.optString("signin_num"));
                values.put("report_num", jsonObject.optString("report_num"));
                values.put("create_time", jsonObject.optString("created_at"));
                values.put("is_manager", jsonObject.optString("is_president"));
                // These two entries are passed to the provider with the row, naming user_id as the
                // key column to use when the insert fails.
                values.put("update_on_insert_failure", true);
                values.put("update_on_insert_failure_key", "user_id");
                if (ShowApp.sInstance != null && ShowApp.sInstance.getContentResolver().insert(ShowyuContract.UserTable.TABLE_URI, values) != null)
                {
                    // The cache is reloaded only when the saved profile belongs to the uid stored
                    // in preferences, so saving another user leaves currentUser unchanged.
                    if (TextUtils.equals(uid, PrefsHelper.getString(ShowApp.sInstance, "prefs_uid", null)))
                    {
                        loadCurrentUser(uid);
                    }
                }
            }

        }
    }

    /**
     * Takes the login response's "data" object, which holds token, im_token and a nested "user"
     * object. Any exception is caught and only printed, so a malformed response leaves whatever
     * was written before it.
     */
    public static void saveLoginResult(JSONObject object, String account, String password) {
        try {
            JSONObject jsonObject = object.optJSONObject("data");
            if (jsonObject != null) {
                //将必须字段存在SharePreference里缓存
                String token = jsonObject.optString("token");
                String imToken = jsonObject.optString("im_token");
                JSONObject userObj = jsonObject.optJSONObject("user");
                String uid = userObj.optString("id");
                // Preferences are written before the user row, so a failed insert still leaves the
                // new token and login saved.
                PrefsHelper.putString(ShowApp.sInstance, "prefs_user_token", token);
                PrefsHelper.saveLogin(ShowApp.sInstance, account, uid);
                ContentValues[] bulkToInsert = new ContentValues[1];
                if (!TextUtils.isEmpty(uid))
                {
                    ContentValues values = new ContentValues();
                    values.put("user_id", uid);
                    values.put("employee_number", userObj.optString("staff_id"));
                    values.put("phone", userObj.optString("phone"));
                    values.put("name", userObj.optString("nickname"));
                    values.put("sex", userObj.optString("sex"));
                    values.put("head_icon", userObj.optString("head_image"));
                    values.put("shop_id", userObj.optString("store_id"));
                    values.put("position", userObj.optString("position"));
                    values.put("description", userObj.optString("description"));
                    values.put("type", userObj.optInt("type"));
                    values.put("create_time", userObj.optString("created_at"));
                    values.put("is_manager", userObj.optString("is_president"));
                    // Unlike saveUser, this row carries token and im_token, and getToken later
                    // reads the token back from here.
                    values.put("token", token);
                    values.put("im_token", imToken);
                    bulkToInsert[0] = values;
                    // bulkInsert returns the number of rows inserted; only a positive count
                    // reloads currentUser from the table.
                    if (ShowApp.sInstance != null && ShowApp.sInstance.getContentResolver().bulkInsert(ShowyuContract.UserTable.TABLE_URI, bulkToInsert) > 0) {
                        loadCurrentUser(uid);
                    }
                    // Runs whether or not the insert succeeded, and syncs messages for the uid now
                    // in preferences.
                    refresh(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isSilence matters only on failure: when false, the stored login and the in-memory session
     * are cleared; when true, they are kept.
     */
    public static void login(final Context context, final String account,final String password, final boolean isSilence) {
        // Empty input never reaches the server; the listener gets a fixed message with
        // canShowToast set to false.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            if(listener != null) {
                listener.onError("用户名或密码为空", false);
            }

            if (ShowApp.sInstance != null) {
                if (!isSilence) {
                    PrefsHelper.logout(ShowApp.sInstance, false);
                    clearSession();
                }
            }
            return;
        }

        // The current time in ms is the salt. For time 1700 the call sends secure_str "1700" and
        // password md5(password + "1700"), so the server can check the hash against that same
        // string.
        long time = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();
        //登录接口的接口时间戳用于生成密码的校验信息
        String secureStr = String.valueOf(time);
        params.put("phone",account);
        params.put("password", CommonUtils.md5(password + secureStr)); //password MD5( MD5(原始密码) + 时间戳)，password 即 MD5(原始密码)
        params.put("secure_str", secureStr);//安全校验字符串  生成密码时的时间
        params.put("platform", "2");
        params.put("device", DeviceInfo.getDeviceInfo(ShowApp.sInstance));
        //获取推送的registration_id
        String registrationId = PrefsStore.getString(context, "prefs_registration_id", "");
        if (!TextUtils.isEmpty(registrationId)) {
            params.put("registration_id", registrationId);
        }

        ApiClient.request(context, ApiClient.loginUrl, params, new JsonCallback() {

            @Override
            public void onResponse(JSONObject object, Map<String, String> headers) {
                // The password is cached only after the server accepts it, so autoLogin can reuse
                // it once the week has passed.
                if (ApiClient.handleResult(object)) {
                    PrefsHelper.putString(ShowApp.sInstance, "prefs_password", password);
                    // Saving runs before onSuccess, so the listener already sees the new token and
                    // currentUser.
                    saveLoginResult(object, account, password);
                    if(listener != null) {
                        listener.onSuccess(object);
                    }
                } else {
                    // Rejections carry their reason in a "result" object; without one, a fixed
                    // message is sent.
                    JSONObject result = object.optJSONObject("result");
                    if (listener != null) {
                        listener.onError(result != null ? result.optString("message") : "获取数据失败", false);
                    }
                    // Result code 9 opens a dialog whose button closes it and starts
                    // RegisterActivity.
                    if (result != null && result.optInt("code") == 9) {
                        DialogUtils.showDialog(context, "您输入的手机号还未注册", "去注册", null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                context.startActivity(new Intent(context, RegisterActivity.class));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFail(String error) {
                if(listener != null) {
                    listener.onError(error, false);
                }


                // Same cleanup as for empty credentials, unless the call is silent.
                if (ShowApp.sInstance != null) {
                    if (!isSilence) {
                        PrefsHelper.logout(ShowApp.sInstance, false);
                        clearSession();
                    }
                }

            }
        }, true);
    }

    /**
     * 刷新数据，重新登录后刷新
     * @param reloadUser 是否重新请求用户信息
     */
    public static void refresh(boolean reloadUser) {
        // The uid is read from preferences, not from currentUser, so refresh follows whichever
        // login was saved last.
        final String uid = PrefsHelper.getString(ShowApp.sInstance, "prefs_uid", null);
        if (reloadUser) {
            requestUserInfo(ShowApp.sInstance,userCallback);
        }

        // Closes any progress dialog the login request may have left open.
        ApiClient.dismissProgressDialog();

        syncMessages(ShowApp.sInstance, uid);

    }


    /**
     * Never returns null. It tries the user table for the stored uid first, and falls back to an
     * empty User when the table or the app instance is not available.
     */
    public static User getCurrentUser() {
        if (currentUser == null && ShowApp.sInstance != null) {
            currentUser = loadUserFromPrefs(ShowApp.sInstance);
        }
        if (currentUser == null) {
            currentUser = new User();
        }
        return currentUser;
    }

    public static String getUserId(){
      // This can be null when no uid is stored and no row was found.
      return getCurrentUser().id;
    }

    public static String getToken(){
        // Comes from the user table's token column, so it is null until saveLoginResult has stored
        // a row with a token.
        return getCurrentUser().token;
    }



    /**
     * 加载当前用户信息
     * @param uid
     */
    public static void loadCurrentUser(String uid) {
        // Replaces the cache outright. If ShowApp.sInstance is null, queryUser returns null and
        // the next getCurrentUser starts over.
        currentUser = queryUser(ShowApp.sInstance, uid);
    }

    /**
     * Both sets the cache and returns it, so getCurrentUser's own assignment puts back the same
     * object.
     */
    public static User loadUserFromPrefs(Context context) {
        String uid = PrefsHelper.getString(context, "prefs_uid", null);
        loadCurrentUser(uid);

        return currentUser;
    }



    /**
     * 查询用户
     * @param context
     * @param uid
     * @return
     */
    public static User queryUser(Context context,String uid)
    {
        // Returns null only for a null context; in every other case it returns a User.
        if (context == null)
        {
            return null;
        }
        User user = null;
        if (!TextUtils.isEmpty(uid))
        {
            Cursor cursor = null;
            try
            {
                cursor =  context.getContentResolver().query(ShowyuContract.UserTable.TABLE_URI, null, "user_id=?", new String[]{uid}, null);
                // Only the first matching row is used.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    user = new User();
                    user.id = cursor.getString(cursor.getColumnIndex("user_id"));
                    // If the stored id is empty, the requested uid is kept so that the object
                    // stays tied to that user.
                    if (TextUtils.isEmpty(user.id))
                    {
                        user.id = uid;//对象关联
                    }
                    user.name = cursor.getString(cursor.getColumnIndex("name"));
                    user.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    user.sex = cursor.getInt(cursor.getColumnIndex("sex"));
                    user.headIcon = cursor.getString(cursor.getColumnIndex("head_icon"));
                    user.type = cursor.getInt(cursor.getColumnIndex("type"));
                    user.isManager = cursor.getInt(cursor.getColumnIndex("is_manager"));
                    // Only rows written by saveLoginResult hold token and im_token; rows written
                    // only by saveUser leave them null.
                    user.token = cursor.getString(cursor.getColumnIndex("token"));
                    user.imToken = cursor.getString(cursor.getColumnIndex("im_token"));
                    user.shopId = cursor.getString(cursor.getColumnIndex("shop_id"));
                    user.description = cursor.getString(cursor.getColumnIndex("description"));
                    user.employeeNumber = cursor.getString(cursor.getColumnIndex("employee_number"));
                    user.position = cursor.getString(cursor.getColumnIndex("position"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }


        // A missing row, an empty uid or a failed query all give a placeholder holding just the
        // uid, with token and the other fields null.
        if (user == null)
        {
            user = new User();
            user.id = uid;//对象关联
        }

        return user;
    }

    /**
     * Clearing the cache makes the next getCurrentUser read from the table again; the app-wide
     * score is reset as well.
     */
    public static void clearSession() {
        currentUser = null;
        ShowApp.sScore = 0;
        ShowApp.sScoreInit = false;
    }

    /**
     * 查询最后的message id
     * @param context
     * @param uid
     * @return
     */
    public static String queryLastMessageId(Context context,String uid)
    {
        Cursor cursor = null;
        String messageId = null;
        try
        {
            // Sorting by id descending puts the row that sorts highest first, and only that row is
            // read. No rows or a failed query give null.
            cursor = context.getContentResolver().query(ShowyuContract.MessageTable.TABLE_URI, new String[]{"id"}, "user_id=?", new String[]{uid}, "id desc ");
            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    messageId = cursor.getString(0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return messageId;
    }


    /**
     * 从服务器获取新消息并保存到本地
     * @param context
     */
    private static void syncMessages(final Context context,String uid) {

        // Without a network nothing happens, and the "message" timestamp is not updated either.
        if (NetworkUtil.isNetworkAvailable(context)) {
            String lastMessageId = queryLastMessageId(context, uid);
            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("token", getToken());
            // With no earlier message, last_id is left out and the request goes without it.
            if (!TextUtils.isEmpty(lastMessageId)) {
                urlParams.put("last_id", lastMessageId);
            }
            ApiClient.request(context, ApiClient.listMessageUrl, urlParams, new JsonCallback() {

                @Override
                public void onResponse(JSONObject jsonobject, Map<String, String> headers) {
                    try {
                        if (ApiClient.handleResult(jsonobject, false)) {
                            JSONArray jsonArray = jsonobject.optJSONArray("data");
                            if (jsonArray != null) {
                                int size = jsonArray.length();
                                if (size != 0) {
                                    ContentValues[] bulkToInsert = new ContentValues[size];
                                    for (int i = 0; i < size; i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        ContentValues values = new ContentValues();
                                        values.put("id", jsonObject.optString("id"));
                                        // Every stored message starts with new = 1.
                                        values.put("new", 1);
                                        values.put("created_at", jsonObject.optString("timestamp"));
                                        // The owner is the current user's id, not the uid passed
                                        // in, so the two can differ if the session changed in
                                        // between.
                                        values.put("user_id", getUserId());
                                        String content = jsonObject.optString("content");
                                        if (!TextUtils.isEmpty(content)) {
                                            // content is a JSON string in its own right. One
                                            // malformed entry throws, which skips the whole batch
                                            // and the timestamp write below.
                                            JSONObject obj = new JSONObject(content);
                                            values.put("content", obj.optString("content"));
                                            JSONObject extraObj = obj.optJSONObject("extras");
                                            if (extraObj != null) {
                                                values.put("extra", extraObj.toString());
                                                values.put("type", extraObj.optInt("message_type"));
                                                values.put("description", extraObj.optString("desc"));
                                            }
                                        }
                                        bulkToInsert[i] = values;
                                    }
                                    if (ShowApp.sInstance.getContentResolver().bulkInsert(ShowyuContract.MessageTable.TABLE_URI, bulkToInsert) > 0) {
                                    }
                                }
                            }
                            // Records the time of the last successful sync, even when the server
                            // returned no messages.
                            PrefsStore.putLong(ShowApp.sInstance,"message", System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                // Failures of the message sync are dropped silently, and the listener is not told.
                @Override
                public void onFail(String error) {
                }
            }, true);
        }

    }
}
