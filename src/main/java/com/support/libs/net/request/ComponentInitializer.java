/*
 * Creates one Volley RequestQueue on the application context on first use and tags and enqueues
 * requests on it. addRequest calls init itself, so callers need not.
 */
package com.support.libs.net.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.support.libs.App;

/**
 * Holds the one Volley queue of the app, made on first use.
 */
public class ComponentInitializer {
	private static RequestQueue requestQueue;

	public static synchronized void init(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	/**
	 * The tag lets a whole group be cancelled through RequestQueue.cancelAll(tag).
	 */
	public static <T> void addRequest(Request<T> request, String tag) {
		init(App.sInstance);
		request.setTag(tag);
		requestQueue.add(request);
	}
}
