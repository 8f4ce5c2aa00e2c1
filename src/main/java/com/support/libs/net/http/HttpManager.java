package com.support.libs.net.http;

import com.support.libs.net.request.ComponentInitializer;

/**
 * Another name for {@link ComponentInitializer}: init(Context) makes the shared Volley queue.
 */
public class HttpManager extends ComponentInitializer {
}
