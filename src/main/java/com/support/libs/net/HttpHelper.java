package com.support.libs.net;

/**
 * Another name for {@link RequestHelper}.
 */
public class HttpHelper extends RequestHelper {
}
