// Stand-in for the Iapppay pay SDK's result callback (the SDK is not served by any registry).
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
	void onPayResult(int resultCode, String signvalue, String resultInfo);
}
