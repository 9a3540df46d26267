package com.lorberix.sdk.util;

/**
 * Result of HttpUtils.postAsync, called on the main thread.
 */
public interface HttpListener {
	void onResponse(String result);

	void onCancelled();
}
