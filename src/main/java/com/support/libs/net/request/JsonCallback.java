package com.support.libs.net.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Result of RequestHelper.request.
 */
public interface JsonCallback {
	/**
	 * @param response the parsed JSON reply
	 * @param params   the params the request was sent with
	 */
	void onResponse(JSONObject response, Map<String, String> params);

	/**
	 * message describes why the request failed.
	 */
	void onFail(String message);
}
