// Stand-in for the Iapppay pay SDK (billing is not rebuilt). It answers every payment "not paid",
// unless a test's own call to setNextResult set the next answer.
package com.iapppay.sdk.main;

import android.app.Activity;

import com.iapppay.interfaces.callback.IPayResultCallback;

import org.json.JSONObject;

public class IAppPay {
	public static final int NOT_PAID = 2;

	/** What init was given, and the voucher of the last payment (null for the plain form). */
	public static String appId = null;
	public static int orientation = -1;
	public static JSONObject lastVoucher = null;

	private static int sNextCode = NOT_PAID;
	private static String sNextSignvalue = "";

	public static void init(Activity activity, int orientation, String appId) {
		IAppPay.orientation = orientation;
		IAppPay.appId = appId;
	}

	public static void startPay(Activity activity, String params, IPayResultCallback callback) {
		startPay(activity, params, null, callback);
	}

	public static void startPay(Activity activity, String params, JSONObject voucher, IPayResultCallback callback) {
		lastVoucher = voucher;
		int code = sNextCode;
		String signvalue = sNextSignvalue;
		setNextResult(NOT_PAID, "");
		callback.onPayResult(code, signvalue, code == 0 ? "paid " + params : "not paid " + params);
	}

	/** For tests only: the answer of the next payment. */
	public static void setNextResult(int code, String signvalue) {
		sNextCode = code;
		sNextSignvalue = signvalue;
	}
}
