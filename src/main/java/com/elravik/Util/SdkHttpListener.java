package com.elravik.Util;

/**
 * Answer of a request to the framework server, handed back on the main thread.
 */
public interface SdkHttpListener {
	/** The body of a 200 answer. */
	void onResponse(String response);

	/** The request failed, or the server answered with another status. */
	void onError();
}
