/*
 * Runs APK downloads in an unbound started service and shows each one as an ongoing notification.
 * A "start" command creates a Downloader keyed by URL in a static map, stores its notification
 * holder as the downloader's tag, starts it and records the target path and a state in
 * preferences; any other non-empty action pauses the download and reports state 4. The downloader
 * calls back onProgress and onStateChanged, which post messages to a Handler created with the
 * service on the main thread. There the notification is updated or cancelled, state 5 opens the
 * install screen, and finished, cancelled or failed tasks are removed, with the service stopping
 * once the map is empty.
 */
package com.valrara.showyu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.support.libs.storage.AppConfig;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.NetworkUtil;
import com.support.libs.util.ToastUtils;
import com.support.libs.util.TraceLog;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.VersionDownloadActivity;
import com.valrara.showyu.download.Downloader;
import com.valrara.showyu.download.ProgressListener;
import com.valrara.showyu.download.StateListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本升级下载service
 */
public class VersionDownService extends Service implements ProgressListener,
        StateListener {
    /**
     * Filled on first use by getNotificationManager.
     */
    private NotificationManager notificationManager;

    /** 正在下载的任务列表 */
    public static Map<String, Downloader> downloadTasks;


    /**
     * Only logs whether a network is available; it does not pause or resume any download.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = NetworkUtil.isNetworkAvailable(context);
            if (AppConfig.debugEnabled) {
                TraceLog.debug("wjy","网络状态发生改变："+connected);
            }
        }
    };

    /**
     * 发送消息的handler
     */
    private Handler handler = new Handler() {
        // msg.what is a downloader state (3 progress, 4 cancelled, 5 complete, 6 error) and
        // msg.obj is the Downloader. Its tag may be null when buildNotification failed, so each
        // case checks it before touching the notification.
        @Override
        public void handleMessage(Message msg) {
            try {
                Downloader downloader = (Downloader) msg.obj;
                if (downloader != null) {
                    DownloadNotification mDownloadNotification = (DownloadNotification) downloader
                            .getTag();
                    switch (msg.what) {
                        case 5: // 下载完成
                            if (mDownloadNotification != null) {
                                getNotificationManager().cancel(
                                        mDownloadNotification.notificationId);
                                Intent intentSuccess = new Intent(
                                        VersionDownService.this,
                                        VersionDownloadActivity.class);
                                // The service has no task of its own, so starting an activity from
                                // it needs FLAG_ACTIVITY_NEW_TASK.
                                intentSuccess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentSuccess.putExtra("action", VersionDownloadActivity.ACTION_INSTALL_APK);
                                startActivity(intentSuccess);

                                // Records state 5 after state 1 was written at start.
                                PrefsStore.putInt(VersionDownService.this,
                                        "pref_download_apk_state",
                                        5);
                            }
                            // The handler only has the Downloader, not its URL key, so the entry
                            // is removed by value through the values view.
                            downloadTasks.values().remove(downloader);
                            // Stops the service only when no other download is left in the map.
                            if (downloadTasks.size() == 0) { // 任务都完成时关闭服务
                                VersionDownService.this.stopSelf();
                            }
                            break;
                        case 4: // 取消下载
                            if (mDownloadNotification != null) {
                                getNotificationManager().cancel(
                                        mDownloadNotification.notificationId);
                            }
                            downloadTasks.values().remove(downloader);
                            if (downloadTasks.size() == 0) { // 任务都完成时关闭服务
                                VersionDownService.this.stopSelf();
                            }
                            break;
                        case 6: // 下载出错
                            if (mDownloadNotification != null) {
                                getNotificationManager().cancel(
                                        mDownloadNotification.notificationId);
                            }
                            downloadTasks.values().remove(downloader);
                            if (downloadTasks.size() == 0) { // 任务都完成时关闭服务
                                VersionDownService.this.stopSelf();
                            }
                            break;
                        case 3: // 当前下载进度
                            if (mDownloadNotification != null) {
                                // Redraws text and bar only below 100; e.g. progress 42 sets "42%"
                                // and a bar at 42 of 100. At 100 the notification is posted again
                                // unchanged.
                                if(mDownloadNotification.progress< 100){
                                    RemoteViews contentView = mDownloadNotification.notification.contentView;
                                    contentView.setTextViewText(R.id.download_rate,
                                            mDownloadNotification.progress + "%");
                                    contentView.setProgressBar(R.id.download_progress, 100,
                                            mDownloadNotification.progress, false);
                                }

                                getNotificationManager().notify(
                                        mDownloadNotification.notificationId,
                                        mDownloadNotification.notification);
                            }
                            break;

                    }
                }
            } catch (Exception e) {
                // Any exception, such as a ClassCastException from an unexpected msg.obj, is
                // printed and the message is dropped.
                e.printStackTrace();
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is static, so each new service instance replaces it with an empty one and drops
        // entries from earlier instances.
        downloadTasks = new HashMap<String, Downloader>();
    }

    /**
     * 获取通知管理器
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // Without the extra, the id is 0, so such downloads share and overwrite one
                // notification.
                int mNotificationId = intent.getIntExtra("notificationId", 0);
                String action = intent.getStringExtra("action");
                // An intent with no action starts nothing, and it stops the service only when
                // nothing is downloading.
                if (TextUtils.isEmpty(action)) {
                    if (downloadTasks.size() == 0) {
                        this.stopSelf();
                    }
                    return super.onStartCommand(intent, flags, startId);
                }

                String url = intent.getStringExtra("url");
                String fileName = intent.getStringExtra("name");
                if (action.equals("start")) {
                    Downloader downloaderOld = downloadTasks.get(url);
                    // State 3 counts as running; a second start for the same URL then only shows a
                    // toast. In any other state the old entry is replaced by the put below.
                    if (downloaderOld != null
                            && downloaderOld.getState() == 3) {
                        // 正在下载中时不重复下载
                        ToastUtils.showToast(ShowApp.sInstance,
                                "正在下载");
                        return super.onStartCommand(intent, flags, startId);
                    }

                    // The target path joins downloadDirPath and the file name with no separator
                    // added; the service is both state listener here and progress listener on the
                    // next line.
                    Downloader downloader = new Downloader(ShowApp.sInstance,
                            url, AppConfig.downloadDirPath + fileName, 1, 0L, this);
                    downloader.setProgressListener(this);
                    // Tapping the notification opens the download screen with the stop action and
                    // this URL.
                    Intent stopIntent = new Intent(VersionDownService.this,
                            VersionDownloadActivity.class);
                    stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    stopIntent.putExtra("url", url);
                    stopIntent.putExtra("action", VersionDownloadActivity.ACTION_STOP_DOWN);
                    DownloadNotification mDownloadNotification = buildNotification(
                            VersionDownService.this, "开始下载", fileName, stopIntent,
                            mNotificationId);
                    // The map entry and tag are set before start, because the callbacks look the
                    // downloader up by URL and read its tag; an early callback would otherwise
                    // find nothing.
                    downloadTasks.put(url, downloader);
                    downloader.setTag(mDownloadNotification);
                    downloader.start();
                    // 保存下载地址
                    PrefsStore.putString(VersionDownService.this,
                            "pref_apk_url",
                            AppConfig.downloadDirPath + fileName);
                    PrefsStore.putInt(VersionDownService.this,
                            "pref_download_apk_state",
                            1);
                } else {
                    // Every action other than "start" is treated as stop: pause if known, then
                    // post state 4 so the handler cancels the notification and removes the task.
                    // An unknown URL does nothing.
                    Downloader downloader = downloadTasks.get(url);
                    if (downloader != null) {
                        downloader.pause();
                    }
                    onStateChanged(url, 4, null);
                }
            } else {
                // A null intent, as on a system restart of the service, has nothing to resume, so
                // the service stops.
                this.stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download notification state carried as the Downloader's tag; lastUpdateTime throttles
     * progress redraws.
     */
    class DownloadNotification {
        Notification notification;
        int progress;
        int notificationId;
        long lastUpdateTime;
        String title = "";
        String text = "";
        boolean finished;
    }

    /**
     * 创建通知
     *
     * @param context
     * @param content
     * @param title
     */
    public DownloadNotification buildNotification(Context context,
                                                  String content, String title, Intent intent,
                                                  int notificationId) {
        // Returns null if any step throws; the caller still stores that null as the tag, and the
        // handler then skips notification work for it.
        DownloadNotification mDownloadNotification = null;
        try {
            mDownloadNotification = new DownloadNotification();
            long when = System.currentTimeMillis();
            mDownloadNotification.notification = new Notification(R.mipmap.ic_launcher,
                    content, when);
            mDownloadNotification.notificationId = notificationId;
            // FLAG_ONGOING_EVENT keeps the user from swiping it away, so the handler must cancel
            // it explicitly.
            mDownloadNotification.notification.flags = Notification.FLAG_ONGOING_EVENT;
            RemoteViews contentView = new RemoteViews(getPackageName(),
                    R.layout.download_notification_layout);
            contentView.setTextViewText(R.id.download_title, getString(R.string.app_name)
                    + title);
            mDownloadNotification.notification.contentView = contentView;
            // Every notification uses request code 1 and the same activity, and
            // Intent.filterEquals ignores extras, so FLAG_UPDATE_CURRENT makes all of them share
            // one PendingIntent carrying the latest URL.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 点击通知时打开的页面
            mDownloadNotification.notification.contentIntent = contentIntent;
            // The content argument is shown as ticker text; the title line reads the app name
            // followed directly by the file name.
            getNotificationManager().notify(notificationId,
                    mDownloadNotification.notification);
        } catch (Exception e) {
            e.printStackTrace();
            mDownloadNotification = null;
        }

        return mDownloadNotification;
    }

    /**
     * progress is refreshed on every call, but a redraw is posted at most once per second. Since
     * lastUpdateTime starts at 0, the first call always posts. With the last post at 10,000 ms, a
     * call at 10,800 is skipped and one at 11,200 posts.
     */
    @Override
    public void onProgress(String url, long completeSize,
                           long currentDownloadSize, Object tag) {
        Downloader downloader = downloadTasks.get(url);
        if (downloader != null) {
            DownloadNotification mDownloadNotification = (DownloadNotification) downloader
                    .getTag();
            if (mDownloadNotification != null) {
                mDownloadNotification.progress = downloader.getPercent();
                if (!mDownloadNotification.finished
                        && (System.currentTimeMillis()
                        - mDownloadNotification.lastUpdateTime > 1 * 1000)) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = downloader;
                    handler.sendMessage(msg);
                    mDownloadNotification.lastUpdateTime = System
                            .currentTimeMillis();
                }
            }
        }
    }

    /**
     * State 2 calls startDownload directly instead of going through the handler; other states are
     * posted as messages. A URL not in the map is ignored.
     */
    @Override
    public void onStateChanged(String url, int state, Object tag) {
        Downloader downloader = downloadTasks.get(url);
        if (downloader != null) {
            if (state == 2) {
                downloader.startDownload();
            } else {
                Message msg = new Message();
                msg.what = state;
                msg.obj = downloader;
                handler.sendMessage(msg);
            }
        }
    }
}
