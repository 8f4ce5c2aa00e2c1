/*
 * Robolectric tests for Downloader against the local test server: a full ranged download, a pause
 * and resume, a pause at start, and a server error. The downloader helper records every reported
 * state in a thread-safe list. It starts the transfer when state 2 arrives and pauses when the
 * state equals pauseAt; waitForState polls that list. Results are checked against bytes read
 * straight from the server and against the .te part file.
 */
package com.valrara.showyu.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final String APK_URL = "http://api.example/showyu/files/showyu-1.1.0.apk";

    /**
     * Download threads write to this list while the test thread reads it, hence a
     * CopyOnWriteArrayList.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Stays zero unless a test sets it; pauseAsTheTransferStartsIsReported sets it to 2.
     */
    private int pauseAt;
    private final File path = new File(ShowApp.sInstance.getCacheDir(), "dl/app.apk");

    /** Starts the next step when ready, as VersionDownService does. */
    private Downloader downloader(String url, int threads) {
        TestSupport.startServer();
        // A one-element array lets the callback reach the Downloader before the constructor has
        // returned.
        Downloader[] d = new Downloader[1];
        d[0] = new Downloader(ShowApp.sInstance, url, path.getPath(), threads, 0L, (u, state, tag) -> {
            states.add(state);
            // Because state 2 triggers startDownload, calling start() alone drives the whole
            // transfer.
            if (state == 2) d[0].startDownload();
            if (state == pauseAt) d[0].pause();
        });
        return d[0];
    }

    private void waitForState(int state) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then asserts, so a failure message lists every state
        // seen.
        long end = System.currentTimeMillis() + 10000;
        while (!states.contains(state) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("state " + state + " in " + states, states.contains(state));
    }

    /**
     * Fetches the file directly, so the expected bytes never depend on the downloader under test.
     */
    private static byte[] served() throws Exception {
        try (InputStream in = new URL(APK_URL).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadsInRangedPiecesThenRenames() throws Exception {
        Downloader d = downloader(APK_URL, 3);
        d.start();
        waitForState(5);
        assertArrayEquals(served(), Files.readAllBytes(path.toPath()));
        // Once the file is renamed into place, the .te part file must no longer exist.
        assertFalse(new File(path + ".te").exists());
        assertEquals(100, d.getPercent());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        Downloader d = downloader(APK_URL, 1);
        AtomicLong fetched = new AtomicLong();
        d.setProgressListener((url, bytes, total, tag) -> {
            // getAndAdd returns the total from before this chunk, so only the first chunk sees 0
            // and triggers the pause.
            if (fetched.getAndAdd(bytes) == 0) d.pause(); // the user pauses after the first chunk
        });
        d.start();
        waitForState(4);
        long before = fetched.get();
        File part = new File(path + ".te");
        // The part file must hold exactly the bytes reported so far, and fewer than the whole
        // file.
        assertTrue(part.length() == before && before < served().length);
        assertFalse(path.exists());

        d.startDownload();
        waitForState(5);
        assertArrayEquals(served(), Files.readAllBytes(path.toPath()));
        // The byte total over both runs equals the file size, which shows that resuming did not
        // fetch the first chunk again.
        assertEquals("only the rest is fetched again", served().length, fetched.get());
    }

    @Test
    public void pauseAsTheTransferStartsIsReported() throws Exception {
        // State 2 now both starts the workers and pauses them in the same callback, so the pause
        // lands as the transfer begins.
        pauseAt = 2; // the user pauses as soon as the workers start
        downloader(APK_URL, 1).start();
        waitForState(4);
        assertFalse(path.exists());
    }

    @Test
    public void serverErrorEndsInErrorState() throws Exception {
        Downloader d = downloader("http://api.example/showyu/files/missing.apk", 1);
        d.start();
        // 6 is the error state, and the target path must hold no file.
        waitForState(6);
        assertEquals(6, d.getState());
        assertFalse(path.exists());
    }
}
