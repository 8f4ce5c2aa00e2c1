/*
 * Callback for byte progress, with the download's URL, total size and tag.
 */
package com.valrara.showyu.download;

public interface ProgressListener {
    void onProgress(String urlStr, long downloadedBytes, long totalBytes, Object tag);

}
