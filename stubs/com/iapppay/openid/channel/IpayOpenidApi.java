// Stand-in for the Iapppay OpenID sign-in SDK (sign-in is not rebuilt). It answers with the account
// that a test's own call to signIn signed in, and code 1 when none is.
package com.iapppay.openid.channel;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class IpayOpenidApi {
	private static IpayOpenidApi mInstance = null;

	/** The app id that initOpenId was given. */
	public String appId = null;

	private JSONObject mAccount = null;

	public static IpayOpenidApi getInstance() {
		if (null == mInstance)
			mInstance = new IpayOpenidApi();
		return mInstance;
	}

	public void initOpenId(Activity activity, int orientation, String appId) {
		this.appId = appId;
	}

	public void loginOpenId(Activity activity, String appId, boolean forceLogin, LoginResultCallback callback) {
		settingCenterOpenId(activity, appId, callback);
	}

	public void settingCenterOpenId(Activity activity, String appId, LoginResultCallback callback) {
		if (null == mAccount) {
			callback.onLoginResult(1, "not signed in");
		} else {
			callback.onLoginResult(0, mAccount.toString());
		}
	}

	/** The voucher of the signed-in account for this app, or null when nobody is signed in. */
	public JSONObject getVoucher_AppId(Activity activity) {
		try {
			return null == mAccount ? null
					: new JSONObject().put("appid", appId).put("userID", mAccount.getString("userID"));
		} catch (JSONException e) {
			return null;
		}
	}

	/** For tests only: signs an account in (a later call switches accounts). */
	public void signIn(String userID, String loginName, String loginToken) throws JSONException {
		mAccount = new JSONObject().put("userID", userID).put("loginName", loginName).put("loginToken", loginToken);
	}
}
