package com.support.libs.net.mime.content;

import java.io.File;

/**
 * httpmime's file part under the library's name.
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody {
	public FileBody(File file) {
		super(file);
	}
}
