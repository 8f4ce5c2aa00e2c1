/*
 * Callback on every Downloader state change, with its URL and tag.
 */
package com.valrara.showyu.download;

public interface StateListener {
    void onStateChanged(String urlStr, int state, Object tag);

}
