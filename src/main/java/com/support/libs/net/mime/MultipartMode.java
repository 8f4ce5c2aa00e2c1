package com.support.libs.net.mime;

/**
 * Multipart modes, as httpmime's HttpMultipartMode.
 */
public enum MultipartMode {
	BROWSER_COMPATIBLE
}
