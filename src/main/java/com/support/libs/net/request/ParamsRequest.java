package com.support.libs.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.support.libs.net.RequestHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of form params whose reply is parsed as JSON. A reply that is not JSON goes to the error
 * listener as a ParseError.
 */
public class ParamsRequest extends Request<JSONObject> {
	private final JsonCallback callback;
	private final Map<String, String> params;

	public ParamsRequest(String url, JsonCallback callback,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		this.callback = callback;
		this.params = params;
		// The reply depends on the params, which the URL cache key does not hold.
		setShouldCache(false);
	}

	/**
	 * Volley form-encodes these as the POST body.
	 */
	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset from the Content-Type header, or UTF-8 when none is given.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// Cache headers are passed along, though the constructor turns caching off for this
			// request.
			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley delivers on the main thread. The progress dialog is dismissed even when there is
		// no callback.
		RequestHelper.dismissProgressDialog();
		if (callback != null) {
			// Hands back the same params map this request sent.
			callback.onResponse(response, params);
		}
	}
}
