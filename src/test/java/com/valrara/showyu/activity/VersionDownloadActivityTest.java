/*
 * Exercises the update flow against the test server: the version check in VersionDownloadActivity
 * and its dialog, the VersionDownService download with its progress notification, the hand-off to
 * the system installer, pausing from the notification, and the already-latest answer. The service
 * downloads on its own threads into a .te file beside the target apk, which no longer exists once
 * it finishes. The tests steer it by holding the lock on PieceStore.class, where the download
 * waits at each piece update. Before each test the apk and its partial file are deleted and any
 * progress dialog left in ApiClient is dismissed, so no earlier download's state carries over.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.support.libs.storage.AppConfig;
import com.support.libs.storage.PrefsStore;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.download.db.PieceStore;
import com.valrara.showyu.service.VersionDownService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import server.ShowyuServer;

@RunWith(RobolectricTestRunner.class)
public class VersionDownloadActivityTest {

    /**
     * The release apk on the test server, read again at the end to compare bytes with the
     * downloaded file.
     */
    private static final String APK_URL = "http://api.example/showyu/files/showyu-1.1.0.apk";
    /**
     * Opens the activity in its version-check mode.
     */
    private static final Intent CHECK = new Intent().putExtra("action", VersionDownloadActivity.ACTION_GET_VERSION);
    /**
     * The target file is named by the version alone under the download dir; its partial copy adds
     * .te.
     */
    private final File apk = new File(AppConfig.downloadDirPath + "1.1.0");
    private NotificationManager notifications;

    @Before
    public void clean() {
        TestSupport.startServer();
        // A progress dialog left from an earlier test would otherwise be taken for this one's.
        ApiClient.dismissProgressDialog();
        apk.delete();
        new File(apk + ".te").delete();
        notifications = (NotificationManager) ShowApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the update check, as Setup and Person do, and answers the dialog with "update"; returns the service intent. */
    private Intent update() {
        VersionDownloadActivity a = Robolectric.buildActivity(VersionDownloadActivity.class, CHECK).setup().get();
        // The dialog appears only after the server answers, so the wait checks both that one
        // exists and that it is showing.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("新增积分游戏"));
        assertEquals("现在更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the finish and the service start have happened before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The service is started through the application context, so it is read from the
        // application's shadow.
        Intent service = shadowOf(ShowApp.sInstance).getNextStartedService();
        assertEquals(VersionDownService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /**
     * A Notification holds RemoteViews, not views, so they are inflated into a throwaway parent to
     * read a text.
     */
    private static String shownText(Notification n, int id) {
        View v = n.contentView.apply(ShowApp.sInstance, new FrameLayout(ShowApp.sInstance));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void newerReleaseIsDownloadedWithProgressAndOffersInstall() throws Exception {
        // Flags 0 and start id 1; the pause in the next test is delivered as start id 2.
        ServiceController<VersionDownService> service = Robolectric.buildService(VersionDownService.class, update()).create().startCommand(0, 1);
        Notification n = shadowOf(notifications).getNotification(VersionDownloadActivity.NOTIFICATION_ID);
        assertTrue(shownText(n, R.id.download_title).endsWith("1.1.0"));
        // the download runs on its own threads and is held at each piece update while the main looper redraws
        String rate = "0%";
        // Polls for up to 10 seconds. Holding the lock while idling keeps the download from moving
        // on while the notification is read.
        long end = System.currentTimeMillis() + 10000;
        while (rate.equals("0%") && System.currentTimeMillis() < end) {
            synchronized (PieceStore.class) {
                shadowOf(Looper.getMainLooper()).idle();
                n = shadowOf(notifications).getNotification(VersionDownloadActivity.NOTIFICATION_ID);
                // A missing notification reads as "gone", which ends the loop and then fails the
                // pattern below.
                rate = n == null ? "gone" : shownText(n, R.id.download_rate);
            }
        }
        // Accepts a whole percentage from 1 upward, such as 37%; 0% or "gone" fail, with the value
        // as the message.
        assertTrue(rate, rate.matches("[1-9]\\d*%"));
        View drawn = n.contentView.apply(ShowApp.sInstance, new FrameLayout(ShowApp.sInstance));
        assertTrue(((ProgressBar) drawn.findViewById(R.id.download_progress)).getProgress() > 0);

        // The service stopping itself marks the end, after which the partial file and the
        // notification must be gone.
        waitFor("done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(new File(apk + ".te").exists());
        assertNull(shadowOf(notifications).getNotification(VersionDownloadActivity.NOTIFICATION_ID));
        // The stored state must read 5, and pref_apk_url holds the local file path, not the remote
        // URL.
        assertEquals(5, PrefsStore.getInt(ShowApp.sInstance, "pref_download_apk_state", 0));
        assertEquals(apk.getPath(), PrefsStore.getString(ShowApp.sInstance, "pref_apk_url", null));
        // Fetches the same apk straight from the server to compare byte for byte.
        try (InputStream in = new URL(APK_URL).openStream()) {
            assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(apk.toPath()));
        }

        // The service asks for the install by starting the activity with ACTION_INSTALL_APK.
        Intent install = shadowOf(ShowApp.sInstance).getNextStartedActivity();
        assertEquals(VersionDownloadActivity.ACTION_INSTALL_APK, install.getIntExtra("action", 0));
        // With that action the activity hands the apk to the system installer as a VIEW intent of
        // the package-archive type, then finishes.
        VersionDownloadActivity a = Robolectric.buildActivity(VersionDownloadActivity.class, install).setup().get();
        Intent installer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
        assertTrue(a.isFinishing());

        // a second check finds the finished download and installs it without downloading again
        VersionDownloadActivity again = Robolectric.buildActivity(VersionDownloadActivity.class, CHECK).setup().get();
        // No new download runs this time, so the dialog offers to install at once.
        waitFor("install dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即安装", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
        assertNull(shadowOf(ShowApp.sInstance).getNextStartedService());
    }

    @Test
    public void stopFromNotificationPausesTheDownload() throws Exception {
        ServiceController<VersionDownService> service;
        synchronized (PieceStore.class) { // holds the download before its first piece
            service = Robolectric.buildService(VersionDownService.class, update()).create().startCommand(0, 1);
            Notification n = shadowOf(notifications).getNotification(VersionDownloadActivity.NOTIFICATION_ID);
            // getSavedIntent gives the intent that the notification's PendingIntent would launch.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            VersionDownloadActivity a = Robolectric.buildActivity(VersionDownloadActivity.class, tap).setup().get();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // The stop prompt names the app.
            assertTrue(shadowOf(ask).getMessage().toString().contains(a.getString(R.string.app_name)));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
            Intent pause = shadowOf(ShowApp.sInstance).getNextStartedService();
            assertEquals("pause", pause.getStringExtra("action"));
            // The pause reaches the same service instance as start id 2 while the lock is still
            // held.
            service.withIntent(pause).startCommand(0, 2);
        }
        waitFor("stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(VersionDownloadActivity.NOTIFICATION_ID));
        // The short sleep gives any download thread time to write; the apk must still not exist.
        Thread.sleep(300);
        assertFalse(apk.exists());
    }

    @Test
    public void noNewerReleaseSaysLatestAndCloses() {
        // setReleaseVersion returns the previous release, which finally restores so other tests
        // still see a newer one.
        String release = ShowyuServer.setReleaseVersion("1.0.0");
        try {
            VersionDownloadActivity a = Robolectric.buildActivity(VersionDownloadActivity.class, CHECK).setup().get();
            // A progress dialog shows while the server is asked; it must be gone by the time the
            // toast appears.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertNotNull(progress);
            waitFor("answer", a::isFinishing);
            assertEquals("已经是最新版本啦！", ShadowToast.getTextOfLatestToast());
            assertFalse(progress.isShowing());
        } finally {
            ShowyuServer.setReleaseVersion(release);
        }
    }
}
