package com.support.libs.http;

import com.support.libs.net.RequestHelper;

/**
 * Another name for {@link RequestHelper}.
 */
public class HttpClient extends RequestHelper {
}
