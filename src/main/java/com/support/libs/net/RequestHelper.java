/*
 * Sends HTTP requests for the app: form-parameter requests through Volley via
 * ComponentInitializer, and image uploads as multipart POSTs on an AsyncTask. Each path checks
 * connectivity, may show one progress dialog held in a static field, and reports the outcome to a
 * callback. Volley errors become toasts in the listener built by createErrorListener, while
 * uploads parse the JSON reply in handleResponse. The dialog is shown before work starts and
 * dismissed on a Volley error, when an upload finishes or when it is cancelled.
 */
package com.support.libs.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.support.libs.R;
import com.support.libs.storage.AppConfig;
import com.support.libs.net.request.ComponentInitializer;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.net.request.ParamsRequest;
import com.support.libs.net.request.UploadCallback;
import com.support.libs.util.NetworkUtil;
import com.support.libs.util.ToastUtils;
import com.support.libs.util.TraceLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
	/**
	 * One dialog shared by all requests; while it is non-null, further show calls do nothing, and
	 * dismissProgressDialog resets it.
	 */
	protected static Dialog progressDialog;

	/**
	 * Queues the request under url only when the network is available; otherwise a toast is shown
	 * and the request's listeners are not called.
	 */
	private static <T> void executeRequest(Request<T> request, Context context,
			String url, boolean showProgress) {
		if (NetworkUtil.isNetworkAvailable(context)) {
			if (showProgress) {
				showProgressDialog(context);
			}
			ComponentInitializer.addRequest(request, url);
		} else {
			ToastUtils.showToast(context, R.string.error_no_network);
		}
	}

	public static void showProgressDialog(Context context) {
		// Only an Activity can host the dialog, so any other context, including null, shows
		// nothing; exceptions while building or showing it are swallowed.
		if (progressDialog == null && context instanceof Activity) {
			try {
				progressDialog = new Dialog(context, R.style.ThemeRequestDialog);
				progressDialog.setContentView(new ProgressBar(context));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resetting the field lets the next showProgressDialog create a fresh dialog.
	 */
	public static void dismissProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The query string is built only for the log; e.g. params {a=1, b=2} log as url?a=1&b=2, in
	 * map iteration order and unencoded. Without network the callback gets onFail with a fixed
	 * message and a toast is shown.
	 */
	public static void request(final Context context, String url,
			Map<String, String> params, JsonCallback callback,
			boolean showProgress) {
		StringBuilder builder = null;
		if (params != null) {
			for (String key : params.keySet()) {
				if (builder == null) {
					builder = new StringBuilder();
					builder.append("?");
					builder.append(key + "=" + params.get(key));
				} else {
					builder.append("&");
					builder.append(key + "=" + params.get(key));
				}
			}
		}
		Log.i("http", "url:" + url
				+ (builder == null ? "" : builder.toString()));
		if (NetworkUtil.isNetworkAvailable(context)) {
			ParamsRequest request = new ParamsRequest(url, callback,
					createErrorListener(context, callback), params);
			executeRequest(request, context, url, showProgress);
		} else {
			if (callback != null) {
				callback.onFail("网络未开启");
			}
			ToastUtils.showToast(context, R.string.error_no_network);
		}
	}

	public static void uploadImage(Context context, String uploadUrl,
			String token, String fileCategory, String filePath,
			UploadCallback callback) {
		// Path and category are passed to execute in that order, so they arrive in upload as
		// params[0] and params[1].
		new UploadTask(context, uploadUrl, token, callback).execute(filePath,
				fileCategory);
	}

	public static class UploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Weak references let the callback and context be collected; if the context is gone no
		 * dialog is shown, and if the callback is gone no result is reported.
		 */
		private WeakReference<UploadCallback> listenerRef;
		private WeakReference<Context> contextRef;
		private String uploadUrl;
		/**
		 * Set in upload from params[0] and handed back to the callback with the result.
		 */
		private String filePath;
		private String token;

		public UploadTask(Context context, String uploadUrl, String token,
				UploadCallback callback) {
			this.listenerRef = new WeakReference<UploadCallback>(callback);
			this.contextRef = new WeakReference<Context>(context);
			this.uploadUrl = uploadUrl;
			this.token = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(contextRef.get());
		}

		/**
		 * Only dismisses the dialog; onPostExecute does not run for a cancelled task, so the
		 * callback hears nothing.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissProgressDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			return upload(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}

		// params[0] is the file path, params[1] the file category
		protected String upload(String... params) {
			// Both a path and a category are needed; with fewer arguments null is returned, which
			// handleResponse reports as a failure.
			if (params == null || params.length <= 1) {
				return null;
			}
			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder sb = new StringBuilder(uploadUrl);
			sb.append("?file_category=");
			// An empty category becomes 1. E.g. category 2 and token abc give
			// uploadUrl?file_category=2&token=abc&platform=2.
			if (TextUtils.isEmpty(params[1])) {
				params[1] = "1";
			}
			sb.append(Uri.encode(params[1]));
			if (!TextUtils.isEmpty(token)) {
				sb.append("&token=");
				sb.append(Uri.encode(token));
			}
			sb.append("&platform=").append("2");
			HttpPost httpPost = new HttpPost(sb.toString());
			File file = new File(params[0]);
			// A missing file returns null before any request is sent, so filePath is not set for
			// the callback.
			if (!file.exists()) {
				TraceLog.error("http", "上传图片失败：" + params[0] + "图片不存在");
				return null;
			}
			filePath = params[0];
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("img", new FileBody(file));
			httpPost.setEntity(entity);
			try {
				// The body is returned whatever the status code; handleResponse decides success
				// from the JSON. Protocol and I/O errors end in null.
				HttpResponse response = httpClient.execute(httpPost);
				int code = response.getStatusLine().getStatusCode();
				String json = EntityUtils.toString(response.getEntity(), "UTF-8");
				return json;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shuts down the connection manager of this one-off client on every path.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		protected void handleResponse(String json) {
			// Dismisses the dialog first, then reports only if the callback is still reachable and
			// the task was not cancelled.
			dismissProgressDialog();
			if (listenerRef != null && listenerRef.get() != null
					&& !isCancelled()) {
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						JSONObject result = jsonObj.optJSONObject("result");
						// A reply without a result object makes no callback at all.
						if (result != null) {
							int code = result.optInt("code");
							// Code 0 is success and passes the origin URL, or null if absent; any
							// other code passes the server's message.
							if (code == 0) {
								// A reply without data or urls throws and reaches onFailure below.
								String respUrl = jsonObj.getJSONObject("data")
										.getJSONObject("urls")
										.optString("origin", null);
								listenerRef.get().onSuccess(respUrl, filePath);
							} else {
								listenerRef.get().onFailure(
										result.optString("message"), filePath);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listenerRef.get().onFailure(e.getMessage(), filePath);
					}
				} else {
					// A null or empty body means no reply was read, from a network error or a
					// missing file.
					listenerRef.get().onFailure("上传失败，请检查网络链接", filePath);
				}
			}
		}

	}

	/**
	 * Maps each Volley error type to its own toast, then always passes the error message to the
	 * callback. NoConnectionError is a NetworkError subtype, so the network branch excludes it to
	 * let it reach its own message.
	 */
	public static Response.ErrorListener createErrorListener(final Context context,
			final JsonCallback callback) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					dismissProgressDialog();
				} catch (Exception e) {
				}

				if (error instanceof TimeoutError) {
					ToastUtils.showToast(context, R.string.error_timeout);
				} else if (error instanceof AuthFailureError) {
					ToastUtils
							.showToast(context, R.string.error_auth_failure);
				} else if (error instanceof ServerError) {
					ToastUtils.showToast(context, R.string.error_server);
				} else if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
					ToastUtils.showToast(context, R.string.error_network);
				} else if (error instanceof NoConnectionError) {
					ToastUtils
							.showToast(context, R.string.error_no_connection);
				} else {
					// Errors of any other type show their raw message only when debug is on.
					if (AppConfig.debugEnabled) {
						ToastUtils.showToast(context, error.getMessage());
					} else {
						ToastUtils.showToast(context, R.string.error_server);
					}
				}

				if (callback != null) {
					callback.onFail(error.getMessage());
				}
			}
		};
	}

	/**
	 * Works like request, except the URL is logged only when debug is on and the request gets a
	 * 15000 ms timeout with 0 retries and backoff multiplier 0.
	 */
	public static void requestWithRetry(final Context context, String url,
			Map<String, String> params, JsonCallback callback,
			boolean showProgress) {
		if (AppConfig.debugEnabled) {
			StringBuilder builder = null;
			if (params != null) {
				for (String key : params.keySet()) {
					if (builder == null) {
						builder = new StringBuilder();
						builder.append("?");
						builder.append(key + "=" + params.get(key));
					} else {
						builder.append("&");
						builder.append(key + "=" + params.get(key));
					}
				}
			}
			TraceLog.info("http",
					"url:" + url + (builder == null ? "" : builder.toString()));
		}
		if (NetworkUtil.isNetworkAvailable(context)) {
			ParamsRequest request = new ParamsRequest(url, callback,
					createErrorListener(context, callback), params);
			request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
			executeRequest(request, context, url, showProgress);
		} else {
			if (callback != null) {
				callback.onFail("网络未开启");
			}
			ToastUtils.showToast(context, R.string.error_no_network);
		}
	}
}
