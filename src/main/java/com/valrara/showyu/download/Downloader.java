/*
 * Downloads one URL with several threads, each fetching its own byte range through an HTTP Range
 * request into a shared ".te" temporary file. When every range is complete, the temporary file is
 * renamed to the target path. start() runs on a background thread: it reads the content length
 * when totalSize is 0, then calls splitPieces, which moves the state from 1 to 2. The caller must
 * then call startDownload, which does nothing until pieces exist. Each piece's progress is saved
 * through PieceStore, listeners hear about state, chunk sizes and percent, and pause flags the
 * workers to stop after their current chunk.
 */
package com.valrara.showyu.download;

import android.content.Context;

import com.support.libs.storage.AppConfig;
import com.support.libs.util.LogUtils;
import com.valrara.showyu.download.db.PieceStore;
import com.valrara.showyu.download.model.PieceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
    private Context context;

    private ProgressListener progressListener;
    private PercentListener percentListener;
    private StateListener stateListener;
    private Object tag;
    private String url;
    private String filePath;
    private int threadCount;
    private long totalSize;
    private long downloadedBytes;
    // 1 idle, 2 ready, 3 downloading, 4 paused, 5 finished, 6 error
    private int state = 1;
    /**
     * There is one PieceInfo per thread; worker threads grow each piece's completeSize as they
     * write.
     */
    private List<PieceInfo> pieces;
    private List<PieceWorker> workers;

    /**
     * A totalSize of 0 means the size is fetched over HTTP when start runs.
     */
    public Downloader(Context context, String url, String filePath, int threadCount, long totalSize, StateListener stateListener) {
        this.context = context;
        if (url == null) {
            this.url = null;
        } else {
            this.url = url.trim();
        }
        this.filePath = filePath;
        this.threadCount = threadCount;
        this.totalSize = totalSize;
        this.stateListener = stateListener;
    }

    public void start() {
        startFetching();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 第一步：计算每个线程负责的片段起始／终止位置
     */
    public void splitPieces() {
        if (threadCount < 1) {
            threadCount = 1;
        }
        if (checkUrl(url)) {
            // Example: totalSize 10 and threadCount 3 give perSize 3 and the ranges 0-2, 3-5 and
            // 6-9, with the last piece taking the remainder.
            long perSize = totalSize / threadCount;
            pieces = new ArrayList<PieceInfo>();
            for (int i = 0; i < threadCount - 1; i++) {
                PieceInfo info = new PieceInfo(i, i * perSize, (i + 1) * perSize - 1, 0, url);
                pieces.add(info);
            }
            PieceInfo info = new PieceInfo(threadCount - 1, (threadCount - 1) * perSize, totalSize - 1, 0, url);
            pieces.add(info);
            try {
                // This deletes the final target file, not the ".te" file that workers write into.
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PieceStore.insertPieces(context, pieces);
        } else {
            pieces = PieceStore.queryPieces(context, url);
            int downloaded = 0;
            for (PieceInfo piece : pieces) {
                if (piece.completeSize >= (piece.endPos - piece.startPos)) {
                    piece.completeSize = 0;
                }
                if (piece.endPos <= 0) {
                    piece.endPos = totalSize;
                }
                downloaded += piece.completeSize;
            }
            downloadedBytes = downloaded;
        }
        if (AppConfig.debugEnabled) {
            LogUtils.d("wjy", "checkPieceInfo state :" + state + ",url:" + url);
        }
        // 表明是文件大小请求成功，可以开始下载操作了
        if (state == 1) {
            setState(2);
        }
    }

    public int getPercent() {
        updateDownloadedBytes();
        // Multiplying before dividing keeps integer precision; for example, 512 of 2048 bytes
        // gives 25.
        return (int) (downloadedBytes * 100 / totalSize);
    }

    private void updateDownloadedBytes() {
        if (pieces != null) {
            long downloaded = 0;
            for (PieceInfo piece : pieces) {
                downloaded += piece.completeSize;
            }
            // A sum of 0 keeps the previous value instead of resetting it.
            if (downloaded != 0) {
                downloadedBytes = downloaded;
            }
        }
    }

    /**
     * The size request and the splitting run on a new thread; any exception, including a malformed
     * URL, sets state 6.
     */
    private void startFetching() {
        setState(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The HTTP request is made only when no size was passed to the constructor.
                    if (totalSize == 0) {
                        URL fileUrl = new URL(url);
                        conn = (HttpURLConnection) fileUrl.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        totalSize = conn.getContentLength();
                        if (AppConfig.debugEnabled) {
                            LogUtils.d("Downloader", "get file size from http:" + totalSize);
                        }
                    }

                    splitPieces();
                } catch (Exception e) {
                    e.printStackTrace();
                    setState(6);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    private boolean checkUrl(String urlStr) {
        return true;
    }

    /**
     * The listener is called on whichever thread changes the state, which may be a worker thread.
     */
    private void setState(int state) {
        this.state = state;
        if (AppConfig.debugEnabled) {
            LogUtils.d("Downloader", "changeState:" + this.state + ",url:" + url);
        }
        if (this.stateListener != null) {
            stateListener.onStateChanged(url, this.state, tag);
        }
    }

    public int getState() {
        return this.state;
    }

    public void startDownload() {
        // This returns silently if splitPieces has not run yet, and the next check ignores
        // repeated calls while downloading.
        if (pieces == null) {
            return;
        }
        if (AppConfig.debugEnabled) {
            LogUtils.d("wjy", "download state :" + state + ",url:" + url);
        }
        if (state == 3) {
            return;
        }

        // Workers from an earlier run are dropped from the list, so only the workers started now
        // can be cancelled by pause.
        if (workers != null) {
            workers.clear();
        } else {
            workers = new ArrayList<PieceWorker>();
        }

        // Set before any worker starts, so a piece that finishes at once still sees state 3 in
        // finishIfComplete.
        setState(3);

        boolean isFinished = true;
        for (PieceInfo piece : pieces) {
            // Example: totalSize 0 with one thread yields the piece 0 to -1, so listeners see
            // state 3 and then 6.
            if (piece.endPos <= 0) {
                setState(6);
                return;
            }
            // A piece gets a worker only while completeSize is below endPos - startPos; finished
            // pieces are skipped.
            if (piece.endPos - piece.startPos > piece.completeSize) {
                isFinished = false;
                PieceWorker worker = new PieceWorker(piece);
                worker.start();
                workers.add(worker);
            }
        }

        // If every piece is already complete, no worker will call finishIfComplete, so it is
        // called here.
        if (isFinished) {
            finishIfComplete();
        }
    }

    /**
     * This is synchronized because every worker calls it when its stream ends. It finalizes only
     * while the state is still 3 and the ".te" file length equals totalSize; it then renames the
     * file, sets state 5 and deletes the stored pieces.
     */
    public synchronized void finishIfComplete() {
        boolean isFinished = true;
        if (pieces != null) {
            long dSize = 0;
            for (PieceInfo info : pieces) {
                dSize += info.completeSize;
                if (info.completeSize < (info.endPos - info.startPos)) {
                    isFinished = false;
                }
            }
            if (dSize != 0) {
                downloadedBytes = dSize;
            }
        }
        if (isFinished && state == 3) {
            File download = new File(filePath + ".te");
            if (download.exists() && download.length() == totalSize) {
                new File(filePath + ".te").renameTo(new File(filePath));
                setState(5);
                clearPieces(url);
            }
        }
    }

    public void clearPieces(String url) {
        PieceStore.deletePieces(context, url);
    }

    public void pause() {
        if (AppConfig.debugEnabled) {
            LogUtils.d("wjy", "changeState pause :4,url:" + url);
        }
        // The state is set without notifying listeners; workers report state 4 when they notice
        // the flag or the state.
        this.state = 4;
        if (workers != null) {
            for (PieceWorker work : workers) {
                work.cancel();
            }
        }
    }

    /**
     * One thread per piece, each opening its own RandomAccessFile on the shared ".te" file and
     * writing only within its range.
     */
    public class PieceWorker extends Thread {
        private PieceInfo piece;
        private boolean stopped;

        public void cancel() {
            this.stopped = true;
        }

        public PieceWorker(PieceInfo info) {
            this.piece = info;
        }

        @Override
        public void run() {
            RandomAccessFile out = null;
            InputStream input = null;
            HttpURLConnection conn = null;
            try {
                URL requestUrl = new URL(Downloader.this.url);
                conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                // Example: startPos 3, completeSize 1 and endPos 5 request "bytes=4-5", so the
                // worker resumes where the piece left off.
                conn.setRequestProperty("Range", "bytes=" + (piece.startPos + piece.completeSize) + "-" + piece.endPos);
                if (AppConfig.debugEnabled) {
                    LogUtils.d("wjy", "connection path:" + filePath + ",startPos:" + piece.startPos + ",completeSize:" + piece.completeSize +"，endPos:"+ piece.endPos);
                }
                File file = new File(filePath + ".te");
                try {
                    // A mkdirs failure is ignored; if the directory is missing, opening the file
                    // throws and the task moves to state 6.
                    file.getParentFile().mkdirs();
                } catch (Exception e) {

                }
                // The "rwd" mode writes file content synchronously to storage on each write.
                out = new RandomAccessFile(file, "rwd");
                // This seeks to the same offset the Range header starts at, so the received bytes
                // land in their place in the file.
                out.seek(piece.startPos + piece.completeSize);
                input = conn.getInputStream();
                byte[] buffer = new byte[1024 << 2];
                while (true) {
                    int count = input.read(buffer);

                    if (count == -1) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    piece.completeSize += count;
                    // Once cancelled, a worker reports paused and leaves after writing the current
                    // chunk without saving it to PieceStore.
                    if (!stopped) {
                        PieceStore.updateCompleteSize(context, piece.threadId, piece.completeSize, url);
                        if (progressListener != null) {
                            // The second argument is the size of this chunk only, not a running
                            // total.
                            progressListener.onProgress(url,count, totalSize, tag);
                        }
                        if (percentListener != null) {
                            // getPercent sums completeSize across all pieces on every chunk.
                            percentListener.onPercent(url,getPercent(), tag);
                        }
                    } else {
                        setState(4);
                        return;
                    }
                    // State 4 from pause, or 6 from another worker's failure, stops this worker
                    // too, and it reports 4.
                    if (state == 4 || state == 6) {
                        setState(4);
                        return;
                    }
                }

                // Every worker calls this at the end of its stream; only a call that finds all
                // pieces complete and the file length equal to totalSize finalizes.
                finishIfComplete();
            } catch (Exception e) {
                e.printStackTrace();
                // Setting state 6 makes the other workers stop at their next state check.
                setState(6);
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
