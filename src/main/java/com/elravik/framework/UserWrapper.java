/*
 * Passes user-adapter outcomes to the one game listener set with setActionListener, and sends
 * token checks to the framework server. Token checks reuse IAPWrapper.post and share its
 * threading: the request runs off the main thread, and the SdkHttpListener hears the answer later
 * on the main thread.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

/**
 * The framework's side of users: token checks on the framework server and user actions to the game.
 */
public class UserWrapper {
	private static final String LOG_TAG = "UserWrapper";

	/** How the game hears user actions. */
	public interface ActionResultListener {
		void onActionResult(InterfaceUser adapter, int code, String msg);
	}

	private static ActionResultListener sListener = null;

	public static void setActionListener(ActionResultListener listener) {
		sListener = listener;
	}

	public static void onActionResult(InterfaceUser adapter, int code, String msg) {
		PluginHelper.LogD(LOG_TAG, "onActionResult(" + code + ", " + msg + ")");
		// With no listener the outcome is dropped; it is logged only in debug mode.
		if (null != sListener) {
			sListener.onActionResult(adapter, code, msg);
		}
	}

	public static void getAccessToken(Context context, Hashtable<String, String> params, SdkHttpListener listener) {
		// The parameters go to server_url plus /token; a failed request or a non-200 answer ends
		// in onError.
		IAPWrapper.post("/token", params, listener);
	}
}
