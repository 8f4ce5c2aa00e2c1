/*
 * Callback for a download's whole-number percentage, with its URL and tag.
 */
package com.valrara.showyu.download;

public interface PercentListener {
    void onPercent(String urlStr, int percent, Object tag);

}
