// Stand-in for the Iapppay OpenID SDK's log-in callback (the SDK is not served by any registry).
package com.iapppay.openid.channel;

public interface LoginResultCallback {
	void onLoginResult(int resultCode, String resultInfo);
}
