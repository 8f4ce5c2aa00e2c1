/*
 * Drives the app update flow and finishes itself when each path ends; getLayoutResource returns 0.
 * The action extra picks the path. ACTION_GET_VERSION asks the server for the latest release; if
 * it is newer than the installed version, a dialog either starts VersionDownService or installs an
 * APK that is already downloaded. ACTION_STOP_DOWN asks whether to delete the running download
 * and, on confirmation, tells the service to pause. ACTION_INSTALL_APK and ACTION_OPEN_DIALOG
 * clear the download notification, and the first also installs. Whether an APK is ready is read
 * from the PrefsStore keys pref_apk_url and pref_download_apk_state.
 */
package com.valrara.showyu.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.AppConfig;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.JPush.JPushUtils;
import com.valrara.showyu.service.VersionDownService;
import com.valrara.showyu.session.UpdateChecker;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.DialogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该activity用来出来获取网络版本信息和用户控制更新操作<br>
 */
public class VersionDownloadActivity extends BaseActivity implements DialogInterface.OnCancelListener {
    /**
     * Id of the download notification. It is passed to VersionDownService and cancelled here on
     * the install and open-dialog actions.
     */
    public static final int NOTIFICATION_ID = 10;
    /**
     * Values of the action extra read in onCreate; any other value, or an Intent without extras,
     * finishes the activity at once.
     */
    public final static int ACTION_GET_VERSION = 0x1;
    public final static int ACTION_STOP_DOWN = 0x2;
    public final static int ACTION_INSTALL_APK = 0x3;
    public final static int ACTION_OPEN_DIALOG = 0x4;

    private int action = 0;// 动作
    private boolean silent = false;// 是否静默模式，打开时，可避免弹出提示框
    /**
     * Set when force_upgrade equals 1. Together with silent, it turns the negative button into an
     * exit that kills the process.
     */
    private boolean forceUpgrade = false;
    private String description;
    private String versionName;
    /**
     * True when the stored APK path matches this version's file and passes the checks, so the
     * positive button installs instead of downloading.
     */
    private boolean apkDownloaded;
    private String downloadUrl;

    /**
     * Starts the activity with ACTION_GET_VERSION, which runs a release check.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, VersionDownloadActivity.class).putExtra("action",
                ACTION_GET_VERSION));
    }

    public static void start(Context context, int action) {
        context.startActivity(new Intent(context, VersionDownloadActivity.class).putExtra("action", action));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            action = intent.getExtras().getInt("action");
            if (ACTION_GET_VERSION == action) {
                checkVersion();
            } else if (ACTION_STOP_DOWN == action) {
                downloadUrl = intent.getStringExtra("url");
                createStopDialog();
            } else if (ACTION_INSTALL_APK == action) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(NOTIFICATION_ID);
                installApk();
            } else if (ACTION_OPEN_DIALOG == action) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(NOTIFICATION_ID);
                finish();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public int getLayoutResource() {
        return 0;
    }

    /**
     * Dismisses the progress dialog first. On code "0" with no data, it reports that the app is
     * already up to date. On code "0" with data, it stores version, url, description and the force
     * flag, then calls checkUpdate. Any other code reports a request error and finishes.
     */
    private JsonCallback versionCallback = new JsonCallback() {

        @Override
        public void onResponse(JSONObject json, Map<String, String> params) {
            ApiClient.dismissProgressDialog();
            try {
                if (json != null) {
                    String code = json.optJSONObject("result").optString("code");
                    if ("0".equals(code)) {
                        JSONObject jsonObject = json.optJSONObject("data");
                        // An absent data object means the server has no newer release.
                        if (null == jsonObject) {
                            if (!silent) {
                                ToastUtils.showToast(VersionDownloadActivity.this, "已经是最新版本啦！");
                            }
                            finish();
                        } else {
                            versionName = jsonObject.optString("version");
                            downloadUrl = jsonObject.optString("url");
                            description = jsonObject.optString("description");
                            forceUpgrade = jsonObject.optInt("force_upgrade") == 1;
                            checkUpdate();
                        }
                    } else {
                        if (!silent) {
                            ToastUtils.showToast(VersionDownloadActivity.this, "请求错误");
                        }
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String error) {
            ToastUtils.showToast(VersionDownloadActivity.this, "获取版本信息失败！");
            finish();
        }
    };

    /**
     * 检查版本更新
     *
     */
    public void checkVersion() {
        // Sends platform "2", channel 7 and the installed version name. The last argument is
        // !silent, so a silent check passes false.
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "2");
        params.put("version", JPushUtils.getVersionName(this));
        params.put("channel", String.valueOf(7));// 渠道标识
        ApiClient.request(this, ApiClient.releaseVersionUrl, params, versionCallback, !silent);
    }

    /**
     * 检测是否需要更新
     */
    public void checkUpdate() {
        // Any failure while building the dialog is swallowed.
        if (isNeedUpdate()) {
            try {
                showUpdateDialog();
            } catch (Exception e) {
            }
        } else {
            if (!silent) ToastUtils.showToast(this, "已经是最新版本啦！");
            finish();
        }
    }

    /**
     * 是否需要更新
     */
    public boolean isNeedUpdate() {
        // UpdateChecker.isNewer compares the server's version string with the installed one. An
        // equal or older server version leads checkUpdate to finish the activity.
        String currentVersion = JPushUtils.getVersionName(this);
        return UpdateChecker.isNewer(versionName, currentVersion);
    }


    /**
     * 显示更新提示
     *
     */
    private void showUpdateDialog() {

        // Expected location of this version's APK: the download directory path plus the version
        // name; for example, versionName "2.1" gives downloadDirPath + "2.1".
        String pathName = AppConfig.downloadDirPath + versionName;
        String apkUrl = PrefsStore.getString(this, "pref_apk_url", null);
        // All three checks must hold: the stored path equals this version's path, the stored state
        // is 5, and CommonUtils.isApkValid accepts the file. Otherwise the dialog offers a fresh
        // download.
        apkDownloaded = TextUtils.equals(apkUrl, pathName) && PrefsStore.getInt(this, "pref_download_apk_state", 0) == 5 && CommonUtils.isApkValid(this, apkUrl);

        String pos = apkDownloaded ? "立即安装" : "现在更新";
        // Only a forced upgrade in silent mode offers exiting instead of cancelling.
        String neg = (forceUpgrade && silent) ? "退出应用" : "取消更新";
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    if (apkDownloaded) {
                        installApk();
                    } else {
                        // Hands the download to VersionDownService with action "start", the
                        // notification id, the url and the version name.
                        startService(new Intent(VersionDownloadActivity.this, VersionDownService.class).putExtra("action", "start")
                                .putExtra("notificationId", NOTIFICATION_ID)
                                .putExtra("url", downloadUrl)
                                .putExtra("name", versionName));
                    }
                } else {
                    // Refusing a forced upgrade in silent mode ends the whole process, not just
                    // this activity.
                    if (forceUpgrade && silent) {
                        try {
                            Process.killProcess(Process.myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
                // Every button press closes this activity, whichever branch ran.
                finish();
            }
        };

        // The dialog cannot be dismissed by back or by touching outside, so one of its two buttons
        // must be chosen. The cancel listener still finishes the activity if the dialog is
        // cancelled some other way.
        Dialog dialog = DialogUtils.showDialog(this, description, pos, neg, listener);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(this);
    }

    /**
     * 安装apk文件
     *
     */
    public void installApk() {
        // Installs from the path stored in pref_apk_url, not from a path rebuilt from versionName.
        String apkUrl = PrefsStore.getString(this, "pref_apk_url", null);
        File file = new File(apkUrl);
        if (!file.exists()) {
            // A missing file resets the stored state to 1, which is not 5, so the next check
            // offers a download again.
            PrefsStore.putInt(this, "pref_download_apk_state", 1);
            ToastUtils.showToast(this, "找不到下载apk，请重新下载");
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
            Intent intent;
            try {
                intent = new Intent();
                // 执行动作
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // 执行的数据类型
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showToast(this, "找不到安装程序");
            }
        }
        // Finishes whether or not the installer could be started.
        finish();
    }

    /**
     * Asks whether to delete the download task. Confirming sends "pause" with the url to
     * VersionDownService, and either choice finishes the activity.
     */
    public void createStopDialog() {
        String appName = getString(R.string.app_name);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(VersionDownloadActivity.this, VersionDownService.class);
                    intent.putExtra("notificationId", NOTIFICATION_ID);
                    intent.putExtra("action", "pause");
                    intent.putExtra("url", downloadUrl);
                    startService(intent);
                }
                finish();
            }
        };
        Dialog dialog = DialogUtils.showDialog(this, getString(R.string.delete_task_message, appName), "删除", "取消",
                listener);
        dialog.setOnCancelListener(this);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Any dialog cancel ends the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
