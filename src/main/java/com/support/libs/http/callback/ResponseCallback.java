package com.support.libs.http.callback;

/**
 * Another name for {@link com.support.libs.net.request.JsonCallback}.
 */
public interface ResponseCallback extends com.support.libs.net.request.JsonCallback {
}
