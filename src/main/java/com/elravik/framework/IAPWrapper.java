/*
 * Moves payment data between the game, the payment adapters and the framework server. An adapter
 * builds its order parameters with getOrderInfo, sends them through getPayOrderId, which hands
 * them to post, and later reports the outcome through onPayResult, which passes it to the one
 * listener the game set with setResultListener. post does its network work on a new thread and,
 * once the request completes or fails with an IOException, queues exactly one listener call on the
 * main thread, so callers never hear the answer before their own call returns. All state is static
 * and shared by every adapter.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * The framework's side of payment: order requests to the framework server and pay results to the game.
 */
public class IAPWrapper {
	private static final String LOG_TAG = "IAPWrapper";
	private static final int TIMEOUT = 10000;

	/** How the game hears pay results. */
	public interface PayResultListener {
		void onPayResult(InterfaceIAP adapter, int code, String msg);
	}

	/**
	 * The single game listener; a later setResultListener replaces it, and setting null turns
	 * delivery off.
	 */
	private static PayResultListener sListener = null;

	public static void setResultListener(PayResultListener listener) {
		sListener = listener;
	}

	public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
		PluginHelper.LogD(LOG_TAG, "onPayResult(" + code + ", " + msg + ")");
		// With no listener set, the result is only logged, and only when debug_mode is true, so
		// otherwise it is lost.
		if (null != sListener) {
			sListener.onPayResult(adapter, code, msg);
		}
	}

	/**
	 * The order parameters: the game's product info and the uid, or null when the info, the uid or
	 * its Product_Id is missing.
	 */
	public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> info, String uid) {
		// Only null is refused here; an empty Product_Id still passes.
		if (null == info || null == uid || null == info.get("Product_Id")) {
			return null;
		}
		// Copies info, so the caller's table stays unchanged; a uid key already in info is
		// overwritten by the uid argument.
		Hashtable<String, String> orderInfo = new Hashtable<String, String>(info);
		orderInfo.put("uid", uid);
		return orderInfo;
	}

	/**
	 * The notify URL with its scheme and host replaced by the configured server's.
	 */
	public static String replaceNotifyURL(Class<?> adapterClass, String url) {
		URI server = URI.create(PluginHelper.getParamsInfo().get("server_url"));
		URI notify = URI.create(url);
		String replaced = server.getScheme() + "://" + server.getRawAuthority() + notify.getRawPath();
		PluginHelper.LogD(LOG_TAG, adapterClass.getSimpleName() + " notify url: " + replaced);
		return replaced;
	}

	public static void getPayOrderId(Context context, Hashtable<String, String> params, SdkHttpListener listener) {
		// The parameters go as a form to server_url plus /order; see post for how the listener is
		// then called.
		post("/order", params, listener);
	}

	/**
	 * POSTs the parameters, form-encoded, to the configured server off the main thread; the body of a
	 * 200 answer goes to onResponse, anything else to onError, on the main thread.
	 */
	static void post(final String path, final Hashtable<String, String> params, final SdkHttpListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> entry : params.entrySet()) {
						// Pairs are joined with & in the Hashtable's iteration order, which is
						// unspecified; keys and values are URL-encoded as UTF-8, so Product_Name
						// 100 gold is sent as Product_Name=100+gold.
						form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					// A missing server_url makes this the text null/order, which URL rejects with
					// a MalformedURLException; that is an IOException, so it is caught below and
					// ends in onError.
					URL url = new URL(PluginHelper.getParamsInfo().get("server_url") + path);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// Both limits are 10 seconds; a connect or read that runs past them throws an
					// IOException and so ends in onError.
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					// Writing a body with doOutput set makes HttpURLConnection send a POST.
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.toString().getBytes("UTF-8"));
					}
					// Any status other than 200 leaves body null, which the listener hears as
					// onError even when the server sent a body.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = connection.getInputStream()) {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							// Reads 4096-byte chunks until read returns -1; an empty 200 body
							// becomes the empty string, which goes to onResponse, not onError.
							for (int n; (n = in.read(buffer)) != -1;) {
								bytes.write(buffer, 0, n);
							}
							body = bytes.toString("UTF-8");
						}
					}
					connection.disconnect();
				} catch (IOException e) {
					PluginHelper.LogE(LOG_TAG, "request " + path + " failed", e);
				}
				// body is reassigned above, so the inner class needs this final copy to capture
				// it.
				final String response = body;
				// The answer is queued on the main looper rather than delivered here, so the
				// listener runs on the main thread after this thread's work is done.
				PluginWrapper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (null == response) {
							listener.onError();
						} else {
							listener.onResponse(response);
						}
					}
				});
			}
		}).start();
	}
}
