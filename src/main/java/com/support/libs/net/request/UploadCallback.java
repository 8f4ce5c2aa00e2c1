package com.support.libs.net.request;

/**
 * Result of RequestHelper.uploadImage.
 */
public interface UploadCallback {
	/**
	 * @param url  the uploaded image's URL (data.urls.origin)
	 * @param path the local file that was sent
	 */
	void onSuccess(String url, String path);

	/**
	 * path is the local file that was being sent.
	 */
	void onFailure(String message, String path);
}
