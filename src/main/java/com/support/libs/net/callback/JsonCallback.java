package com.support.libs.net.callback;

/**
 * Another name for {@link com.support.libs.net.request.JsonCallback}.
 */
public interface JsonCallback extends com.support.libs.net.request.JsonCallback {
}
