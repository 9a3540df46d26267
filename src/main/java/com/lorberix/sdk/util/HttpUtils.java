package com.lorberix.sdk.util;

import android.os.Handler;
import android.os.Looper;

import com.syberen.moga.mogasdk.utils.ConnectionUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

	/**
	 * Posts the params as a form off the main thread. The listener is called on the main thread:
	 * onResponse with the body on HTTP 200, onCancelled on any failure.
	 */
	public static void postAsync(final String url, final Map<String, String> params, final HttpListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ConnectionUtils.HitResult hitResult = ConnectionUtils.sendPost(null, url,
						new HashMap<String, String>(params), new HashMap<String, String>());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (hitResult.isSuccess()) {
							listener.onResponse(hitResult.getResult());
						} else {
							listener.onCancelled();
						}
					}
				});
			}
		}).start();
	}
}
