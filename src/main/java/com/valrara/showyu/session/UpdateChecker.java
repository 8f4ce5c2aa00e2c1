/*
 * Asks the release-version API whether a newer build exists and, if so, offers it in a dialog that
 * either installs an APK already downloaded or starts a download service. checkUpdate stores the
 * calling activity and sends the request. updateCallback copies the version, url, description and
 * force flag into static fields, then showUpdateIfNeeded compares versions with isNewer. All state
 * is static, so a later check overwrites the activity and fields of an earlier one. For a forced
 * upgrade the dialog cannot be cancelled, and either button finishes the activity.
 */
package com.valrara.showyu.session;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.AppConfig;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.JPush.JPushUtils;
import com.valrara.showyu.activity.VersionDownloadActivity;
import com.valrara.showyu.service.VersionDownService;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.DialogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Filled by updateCallback and read when the dialog is built and clicked, so checkUpdate must
     * run first.
     */
    private static String apkUrl;
    private static String versionName;
    private static String updateDescription;
    private static Activity activity;// 此activity要得到更新后需要退出app
    private static boolean apkDownloaded;
    private static boolean forceUpgrade;

    public static void checkUpdate(Activity c) {
        activity = c;
        Map<String, String> params = new HashMap<>();
        params.put("platform", "2");
        params.put("version", JPushUtils.getVersionName(activity));
        params.put("channel", String.valueOf(7));
        ApiClient.request(activity, ApiClient.releaseVersionUrl, params, updateCallback, false);
    }

    private static JsonCallback updateCallback = new JsonCallback() {
        @Override
        public void onResponse(JSONObject response, java.util.Map<String, String> params) {
            try {
                if (response != null) {
                    JSONObject obj = response.optJSONObject("result");
                    // The code is compared through optString, so both a string "0" and a number 0
                    // match.
                    if ("0".equals(obj.optString("code"))) {
                        obj = response.optJSONObject("data");
                        if (obj != null) {
                            versionName = obj.optString("version");
                            apkUrl = obj.optString("url");
                            updateDescription = obj.optString("description");
                            // Only the value 1 forces the upgrade, and a missing field reads as 0.
                            forceUpgrade = (obj.optInt("force_upgrade") == 1);
                            showUpdateIfNeeded();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String reason) {

        }
    };

    private static void showUpdateIfNeeded() {
        if (isNewerVersion()) {
            try {
                showUpdateDialog();
            } catch (Exception e) {

            }
        }
    }

    // 判断版本号是否是最新版本
    private static boolean isNewerVersion() {
        String localVersion = JPushUtils.getVersionName(ShowApp.sInstance);
        return isNewer(versionName, localVersion);
    }

    // 逐段按数字比较版本号，如 1.10.0 新于 1.9.0，1.0.0 与 1.0 相同
    public static boolean isNewer(String version, String localVersion) {
        // Missing segments count as 0. For example, 1.10 against 1.9.0 gives 1-1=0, then 10-9=1,
        // so true. 1.0 against 1.0.0 never differs and returns false.
        String[] v = version.split("\\."), l = localVersion.split("\\.");
        for (int i = 0; i < Math.max(v.length, l.length); i++) {
            int d = CommonUtils.toInt(i < v.length ? v[i] : "0") - CommonUtils.toInt(i < l.length ? l[i] : "0");
            if (d != 0) return d > 0;
        }
        return false;
    }

    private static void showUpdateDialog() {
        Dialog alertDialog;
        String cancelText;
        if (forceUpgrade)
            cancelText = "退出应用";
        else
            cancelText = "取消更新";
        String urlPath = AppConfig.downloadDirPath + versionName;
        String apkPath = PrefsStore.getString(ShowApp.sInstance, "pref_apk_url", null);
        // The APK counts as downloaded only if three checks pass: the stored path equals the
        // download dir plus this version name, the stored state is 5, and isApkValid accepts the
        // file.
        apkDownloaded = (TextUtils.equals(apkPath, urlPath) && PrefsStore.getInt(ShowApp.sInstance, "pref_download_apk_state", 0) == 5)
                && CommonUtils.isApkValid(ShowApp.sInstance, apkPath);
        String actionOk;
        if (apkDownloaded) {// 已下载要安装
            actionOk = "立即安装";
        } else
            actionOk = "现在更新";
        alertDialog = DialogUtils.showDialog(activity, updateDescription, actionOk, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (apkDownloaded) {
                        installApk(ShowApp.sInstance);
                    } else {
                        // Otherwise the download service starts with action "start", the shared
                        // notification id, the url and the version name.
                        activity.startService(new Intent(activity, VersionDownService.class)
                                .putExtra("action", "start")
                                .putExtra("notificationId", VersionDownloadActivity.NOTIFICATION_ID)
                                .putExtra("url", apkUrl)
                                .putExtra("name", versionName));
                    }
                }
                // This runs for both buttons, so with a forced upgrade the activity finishes even
                // right after starting an install or download.
                dialog.dismiss();
                if (forceUpgrade) {
                    try {
                        activity.finish();// 强制退出
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (forceUpgrade)
            alertDialog.setCancelable(false);// onKeyDown中back事件无效
    }

    // 安装apk
    public static void installApk(Context context) {
        String urlPath = PrefsStore.getString(context, "pref_apk_url", null);
        File apkfile = new File(urlPath);
        if (!apkfile.exists()) {
            // Resetting the state to 1 means the next dialog offers a download instead of an
            // install.
            PrefsStore.putInt(context, "pref_download_apk_state", 1);
            ToastUtils.showToast(context, "找不到下载apk，请重新下载");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is cleared before handing off to the installer.
        notificationManager.cancel(VersionDownloadActivity.NOTIFICATION_ID);
        try {
            Intent intent = new Intent();
            // NEW_TASK is needed because the context can be the application rather than an
            // activity. The package-archive type routes the intent to the system installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showToast(context, "找不到安装程序");
        }
    }
}
