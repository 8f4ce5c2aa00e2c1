package com.support.libs.net.mime;

import org.apache.http.entity.mime.HttpMultipartMode;

/**
 * httpmime's multipart entity under the library's name.
 */
@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
	public MultipartEntity(MultipartMode mode) {
		super(HttpMultipartMode.valueOf(mode.name()));
	}
}
