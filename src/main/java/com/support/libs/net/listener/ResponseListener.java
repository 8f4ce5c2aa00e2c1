package com.support.libs.net.listener;

/**
 * Another name for {@link com.support.libs.net.request.JsonCallback}.
 */
public interface ResponseListener extends com.support.libs.net.request.JsonCallback {
}
