/*
 * Success and failure each carry a result code and its text.
 */
package com.elravik.framework;

/**
 * Outcome of a channel SDK call (init, log-in, token check).
 */
public interface ILoginCallback {
	void onSuccessed(int resultCode, String resultInfo);

	void onFailed(int resultCode, String resultInfo);
}
