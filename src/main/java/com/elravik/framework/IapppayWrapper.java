/*
 * Single shared instance holding the payment SDK's config and the login state used by both the
 * user adapter and the payment adapter. initSDK records the calling adapter, runs its setup only
 * once, reads app ID, public key and force-login flag from config, and on the main thread starts
 * the openid and payment SDKs. userLogin runs the SDK login, stores user ID, name and token, then
 * getAccessToken exchanges them with the backend, which sets the login flag and replaces the user
 * ID with the server's. enterPlatform opens the account centre and repeats the exchange when the
 * token has changed, reporting through the user adapter. The stored context must be an Activity
 * for each SDK call.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravik.Util.SdkHttpListener;
import com.iapppay.openid.channel.IpayOpenidApi;
import com.iapppay.openid.channel.LoginResultCallback;
import com.iapppay.sdk.main.IAppPay;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	IapppayPlugin
 */
public class IapppayWrapper {
	/**用户适配器*/
	private UserIapppay mUserAdapter = null;
	/**支付适配器*/
	private IAPOnlineIapppay mIAPAdapter = null;
	/**用户id*/
	private String mUid = "";

	/**调试模式*/
	private boolean mDebug = false;
	
	/**版本号*/
	private static final String SDK_VERSION = "3.4.7";
	/**
	 * Evaluates to "2.0.4_3.4.7".
	 */
	private static final String PLUGIN_VERSION = "2.0.4_" + SDK_VERSION;
	/**渠道标识*/
	private static final String CHANNEL = "iapppay";
	private static final String PLUGIN_ID = "98";
	private static final String LOG_TAG = "IapppayWrapper";
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static IapppayWrapper mInstance = null;

	private Context mContext = null;
	
	/**是否登录*/
	private boolean isLogined = false;

	/**是否初始化*/
	private boolean isInited = false;
	
	/** 是否强制登录 */
	private boolean forceLogin = false;
	
	/** token */
	private String token = "";
	
	/**
	 * Login name from the latest SDK login or account-centre result.
	 */
	private String userName = "";
	
	/**以下参数需要由cp配置*/
	/** Iapppay平台申请的AppId */
	private String appId = "";
	
	/**
	 * Read by the payment adapter to verify signatures on payment results.
	 */
	private String publicKey = "";
	
	/**
	 * Token most recently sent to getAccessToken; enterPlatform compares the current token against
	 * it to detect an account switch.
	 */
	private String preToken = "";

	public static IapppayWrapper getInstance() {
		if (null == mInstance)
			mInstance = new IapppayWrapper();
		return mInstance;
	}
	
	/**
	 * 渠道SDK初始化
	 * @param curCPInfo 配置信息
	 * @param obj Adapter对象
	 * @param listener 回调
	 */
	public boolean initSDK(final Context context, final Hashtable<String, String> curCPInfo,Object obj,final ILoginCallback listener) {
		
		// An object implementing neither interface is ignored, and the call still proceeds with
		// setup.
		if(obj instanceof InterfaceUser){
			mUserAdapter = (UserIapppay)obj;
		}else if(obj instanceof InterfaceIAP){
			mIAPAdapter = (IAPOnlineIapppay)obj;
		}
		
		// The flag is set before the SDK calls run, so every later call returns true without
		// rereading config or calling its listener.
		if (isInited) {
			return isInited;
		}else{
			isInited = true;
		}
		mContext = context;
		mDebug = PluginHelper.getDebugModeStatus();
		appId = curCPInfo.get("iapppay_AppId");
		publicKey = curCPInfo.get("iapppay_Publickey");
		// parseBoolean yields false for a missing value or anything but "true" in any letter case.
		forceLogin = Boolean.parseBoolean(curCPInfo.get("iapppay_ForceLogin"));
		
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				
				//0：横屏，1：竖屏
				int orientationType = 1;
				// Orientation stays 1 unless the app reports "landscape".
				if ("landscape".equals(PluginHelper.getApplicationOrientation())) {
					orientationType = 0;
				} else if ("portrait".equals(PluginHelper.getApplicationOrientation())) {
					orientationType = 1;
				}
				IpayOpenidApi.getInstance().initOpenId((Activity)mContext, orientationType, IapppayWrapper.this.appId);
				
				IAppPay.init((Activity)mContext,orientationType, IapppayWrapper.this.appId);

				// Success is reported straight after both SDK init calls, with no result taken
				// from either.
				listener.onSuccessed(0, "init success");
				
			}
		});
		
		
		return isInited;
	}
	
	/**
	 * 用户登录
	 */
	public void userLogin(final ILoginCallback listener) {

		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				
				// forceLogin from config is passed through to the SDK login screen.
				IpayOpenidApi.getInstance().loginOpenId((Activity)mContext,IapppayWrapper.this.appId,IapppayWrapper.this.forceLogin, new LoginResultCallback(){
					@Override
					public void onLoginResult(int resultCode, String resultInfo) {
						LogD("-------resultCode："+resultCode + ";resultInfo=" +resultInfo);
						// Only code 0 is parsed; a missing userID, loginName or loginToken key
						// throws and becomes failure code 5, like any other login code.
						if (resultCode == 0) {
							try {
								JSONObject jsonObject = new JSONObject(resultInfo);
								mUid = jsonObject.getString("userID");
								IapppayWrapper.this.userName = jsonObject.getString("loginName");
								IapppayWrapper.this.token = jsonObject.getString("loginToken");
								LogD("------uid："+mUid + ";userName=" +IapppayWrapper.this.userName);
								// Login completes only after the backend token exchange.
								getAccessToken(listener);
							} catch (JSONException e) {
								LogE("get login result exception", e);
								isLogined = false;
								listener.onFailed(5,"get login result exception");
							}
						} else {
							isLogined = false;
							listener.onFailed(5,"login fail");
						}
					}
				});
				
			}

		});

	}
	
	public void getAccessToken(final ILoginCallback listener){
		Hashtable<String, String> codeParams =  new Hashtable<String, String>();
		
		//plugin_id
		codeParams.put("plugin_id", getPluginId());
		//channel
		codeParams.put("channel", CHANNEL);
		//uid
		codeParams.put("uid", mUid);
		//userName
		codeParams.put("userName", userName);
		//token
		codeParams.put("token", token);
		// Recorded before the request, so it changes even if the exchange later fails.
		this.preToken = token;
		
		//日志中不输出token
		Hashtable<String, String> logParams = new Hashtable<String, String>(codeParams);
		logParams.remove("token");
		LogD("getAccessTokenParams:"+logParams.toString());
		
		UserWrapper.getAccessToken(mContext,codeParams,new SdkHttpListener(){
			@Override
			public void onResponse(String response) {
				LogD("getAccessToken response:"+ response);
				try {
					JSONObject jsonObj = new JSONObject(response);
					String retStatus = jsonObj.optString("status");
					if (retStatus != null && retStatus.equals("ok")) {
						isLogined = true;
						//uid
						mUid = jsonObj.getJSONObject("common").optString("uid");
						//ext
						String userInfo = jsonObj.optString("ext");
						userInfo = userInfo == null ? "" : userInfo;
						// Success is code 2 with the ext string, which optString makes "" when
						// absent.
						listener.onSuccessed(2, userInfo);
					} else {
						isLogined = false;
						//error_no
						String errorCode = jsonObj.getJSONObject("data").optString("error_no");
						//error
						String error = jsonObj.getJSONObject("data").optString("error");
						// The message joins both parts with no separator, e.g.
						// "error_no=7error=bad".
						listener.onFailed(5, "error_no="+errorCode+"error="+error);
					}
				} catch (Exception e) {
					LogE("getAccessToken response error", e);
					isLogined = false;
					listener.onFailed(5,"getAccessToken error");
				}
			}

			@Override
			public void onError() {
				isLogined = false;
				listener.onFailed(5,"getAccessToken onError");
			}
		});
	}

	/**
	 * Unlike userLogin this is not posted to the main thread, and every outcome uses mUserAdapter,
	 * so initSDK must have been called with the user adapter first.
	 */
	public void enterPlatform() {
		IpayOpenidApi.getInstance().settingCenterOpenId((Activity)mContext,this.appId,new LoginResultCallback() {
			
			@Override
			public void onLoginResult(int resultCode, String resultInfo) {
				LogD("------userCenter--resultCode："+resultCode + ";resultInfo=" +resultInfo);
				if (resultCode == 0) {
					try {
						JSONObject jsonObject = new JSONObject(resultInfo);
						mUid = jsonObject.getString("userID");
						IapppayWrapper.this.userName = jsonObject.getString("loginName");
						IapppayWrapper.this.token = jsonObject.getString("loginToken");
						
						//token变化时视为切换账号
						if(!IapppayWrapper.this.token.equals(IapppayWrapper.this.preToken)){
							getAccessToken(new ILoginCallback() {
								
								@Override
								public void onSuccessed(int resultCode, String resultInfo) {
									// A switch reports 15 on success and 16 on failure through the
									// user adapter.
									mUserAdapter.actionResult(15, resultInfo);
								}
								
								@Override
								public void onFailed(int resultCode, String resultInfo) {
									mUserAdapter.actionResult(16, "account switch fail");
								}
							});
						}
						
					} catch (JSONException e) {
						LogE("get login result exception", e);
						isLogined = false;
						mUserAdapter.actionResult(16,"get login result exception");
					}
				} else {
					isLogined = false;
					mUserAdapter.actionResult(16,"login fail");
				}
			}
		});
	}
	
	public String getPluginVersion(){
		return PLUGIN_VERSION;
	}
	
	/**
	 * 获取渠道sdk的版本号
	 */
	public String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * 获取渠道标识
	 */
	public String getPluginId() {
		return PLUGIN_ID;
	}


	/**
	 * 获取UserID
	 */
	public String getUserID() {
		return mUid;
	}
	
	/**
	 * 获取是否已登陆
	 */
	public boolean isLogined() {
		return isLogined;
	}
	
	/**
	 * 获取是否已InitSDK
	 */
	public boolean isInited() {
		return isInited;
	}
	
	protected void setActivityCallback() {
		// Registers a callback whose handlers all do nothing.
		PluginWrapper.setActivityCallback(new IActivityCallback() {
			@Override
			public void onResume() {
			}

			@Override
			public void onPause() {
			}

			@Override
			public void onStop() {
			}

			@Override
			public void onDestroy() {
			}

			@Override
			public void onRestart() {
			}

			@Override
			public void onNewIntent(Intent intent) {
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
			}
		});
	}

	protected void LogE(String msg, Exception e) {
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg,e);
		}
	}

	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		// A value set before the first initSDK call is overwritten by the config read there.
		this.appId = appId;
	}


	public String getPublicKey() {
		return publicKey;
	}


	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

}
