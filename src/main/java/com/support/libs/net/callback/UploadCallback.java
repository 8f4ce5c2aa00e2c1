package com.support.libs.net.callback;

/**
 * Another name for {@link com.support.libs.net.request.UploadCallback}.
 */
public interface UploadCallback extends com.support.libs.net.request.UploadCallback {
}
