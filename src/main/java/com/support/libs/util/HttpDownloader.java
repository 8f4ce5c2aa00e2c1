/*
 * Downloads a URL synchronously into a .tmp file beside the target and renames it into place only
 * after the whole body is copied. A failed transfer therefore leaves no partial target. The call
 * blocks, so it belongs off the main thread.
 */
package com.support.libs.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
    /**
     * Blocking GET of url into the file target. The file appears only once it is complete.
     */
    public static void downloadFile(Context context, String url, String target) throws IOException {
        File file = new File(target);
        File temp = new File(target + ".tmp");
        // A failure to create the directories shows up later as FileNotFoundException when the
        // temp file is opened.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200, such as 206 or 404, throws before anything is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            // After a successful rename the temp file is gone and this does nothing; after a
            // failure it removes the partial download.
            temp.delete();
            conn.disconnect();
        }
    }
}
