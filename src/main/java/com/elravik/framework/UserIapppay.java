/*
 * Creating one starts the shared Iapppay setup with the developer settings. The setup's result,
 * success or failure alike, goes unchanged into actionResult, so the game tells the two apart only
 * by the code.
 */
package com.elravik.framework;

import android.content.Context;

/**
 * User adapter. It shares the Iapppay setup with the payment adapter; every outcome reaches the
 * framework through actionResult, which forwards to UserWrapper.onActionResult with this adapter.
 */
public class UserIapppay implements InterfaceUser {
	public UserIapppay(Context context) {
		IapppayWrapper.getInstance().initSDK(context, PluginHelper.getParamsInfo(), this, new ILoginCallback() {
			@Override
			public void onSuccessed(int resultCode, String resultInfo) {
				actionResult(resultCode, resultInfo);
			}

			@Override
			public void onFailed(int resultCode, String resultInfo) {
				actionResult(resultCode, resultInfo);
			}
		});
	}

	public void actionResult(int code, String msg) {
		UserWrapper.onActionResult(this, code, msg);
	}
}
