/*
 * Connects the plugin's payment interface to the payment SDK and the backend order service. The
 * constructor starts SDK setup through the shared IapppayWrapper singleton and reports the setup
 * result through payResult. payForProduct checks setup and the network, asks the backend for an
 * order, takes the transid from the reply and hands it to IAppPay.startPay. The SDK's answer
 * reaches iPayResultCallback, which checks the signature against the wrapper's public key before
 * reporting success. Every outcome goes through payResult to IAPWrapper.onPayResult, and the flow
 * reads wrapper state: init flag, user ID, app ID and public key.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;

import com.elravik.Util.SdkHttpListener;
import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.openid.channel.IpayOpenidApi;
import com.iapppay.sdk.main.IAppPay;
import com.iapppay.sdk.main.IAppPayOrderUtils;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineIapppay implements InterfaceIAP {
	/**LOG_TAG*/
	private static final String LOG_TAG = "IAPOnlineIapppay";
	/**context*/
	private Context mContext = null;
	/**IAdapter*/
	private IAPOnlineIapppay mAdapter = null;
	/**notify url*/
	private String notifyUrl = "http://pay.example/v5/IapppayPayNotice/iapppayPayNotice/";
	
	/**
	 * Filled from data.order_id of the backend order reply before the SDK payment starts; stays ""
	 * until the first good reply, then keeps the latest value.
	 */
	private String mOrderId = "";
	
	/**
	 * Filled from data.channel_product_id of the same order reply.
	 */
	private String mChannelProductId = "";
	
	public String getOrderId() {
		return mOrderId;
	}

	
	public IAPOnlineIapppay(Context context) {
		mContext = context;
		// Keeps a reference to this instance so that initSDK and IAPWrapper.onPayResult receive
		// this adapter.
		mAdapter = this;
		
		// Setup is posted to the main thread, so the wrapper's init flag is set only once that
		// runnable runs, not by the time the constructor returns.
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}
	
	/**
	 * 	获取sdk对应的插件id
	 */
	public String getPluginId() {
		LogD("getPluginId() invoked!");
		return IapppayWrapper.getInstance().getPluginId();
	}

	/**
	 * 	获取Iapppay对应的插件version
	 */
	public String getPluginVersion() {
		LogD("getPluginVersion() invoked!");
		return IapppayWrapper.getInstance().getPluginVersion();
	}

	/**
	 * 获取sdk的渠道sdk版本，Iapppay的sdk版本号
	 */
	public String getSDKVersion() {
		LogD("getSDKVersion() invoked!");
		return IapppayWrapper.getInstance().getSDKVersion();
	}

	/**
	 * 商品购买
	 * @param curCPInfo  购买商品时应用账号相关信息
	 */
	public void payForProduct(final Hashtable<String, String> curCPInfo) {
		LogD("payForProduct(" + curCPInfo.toString() + ")invoked!");
		// The guard checks and the order request start on the main thread; a failed check ends the
		// purchase with code 1 or 3 and no request is sent.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				
				//判断初始化方法是否执行
				if(!IapppayWrapper.getInstance().isInited()){
					payResult(1, "init fail");
					return;
				}
				
				if (!PluginHelper.networkReachable(mContext)) {
					payResult(3,
							"Network not available!");
					return;
				}
				getPayOrderId(curCPInfo);
				
			}
		});
	}
	
	/**
	 * getMethods also lists public methods inherited from Object, so "payForProduct" and also
	 * "toString" both give true; only the name is compared, never the parameters.
	 */
	public boolean isFunctionSupported(String funcName) {
		LogD("isFunctionSupported(" + funcName + ") invoked!");
		boolean ret = false;
		Method[] methods = IAPOnlineIapppay.class.getMethods();
		for (int i = 0; i < methods.length; ++i) {
			if (methods[i].getName().equals(funcName)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	public void setDebugMode(boolean debug) {
		LogD("setDebugMode(" + debug + ") invoked! it is not used.");
	}
	
	/**
	 * 应用信息
	 */
	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {

				// Success is reported as code 5 and failure as code 6.
				final ILoginCallback listener = new ILoginCallback() {
					@Override
					public void onSuccessed(int resultCode, String resultInfo) {
						//初始化成功
						payResult(5, resultInfo);
					}
					
					@Override
					public void onFailed(int resultCode, String resultInfo) {
						//初始化失败
						payResult(6, resultInfo);
					}
				};
				
				// initSDK returns true at once if setup already ran, and then this listener is
				// never called, so a second adapter gets no code 5.
				boolean ret = IapppayWrapper.getInstance().initSDK(mContext,cpInfo,mAdapter,listener);
				if(!ret){
					//初始化失败
					payResult(6,"initSDK false");
				}
				
				
			}
		});
	}
	
	private void getPayOrderId(Hashtable<String, String> curCPInfo){
		// The order's user is the wrapper's user ID when it is non-empty, otherwise Role_Id from
		// curCPInfo; with no login, for example, Role_Id "r42" is used.
		Hashtable<String, String> orderParams = IAPWrapper.getOrderInfo(curCPInfo, ("".equals(IapppayWrapper.getInstance().getUserID()) ? curCPInfo.get("Role_Id"):IapppayWrapper.getInstance().getUserID()));
		// A null order table from IAPWrapper.getOrderInfo ends the purchase with code 4.
		if (null != orderParams) {
			//pluginId
			orderParams.put("plugin_id", getPluginId());
			//notifyUrl
			orderParams.put("notifyurl",IAPWrapper.replaceNotifyURL(IAPOnlineIapppay.class,notifyUrl));
			LogD("orderInfo:"+orderParams.toString());
			//获取订单号
			IAPWrapper.getPayOrderId(mContext,orderParams, new SdkHttpListener(){
				@Override
				public void onResponse(String response) {
					LogD("getPayOrderId onResponse:" + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						String retStatus = jsonObject.getString("status");
						// Expects status "ok" with data.order_id, data.channel_product_id and
						// data.order_expand; any missing key throws JSONException, which ends in
						// code 1.
						if (retStatus != null && retStatus.equals("ok")) {
							JSONObject json = jsonObject.getJSONObject("data");
							mOrderId = json.getString("order_id");
							IAPOnlineIapppay.this.mChannelProductId = json.getString("channel_product_id");
							
							JSONObject order_expand = json.getJSONObject("order_expand");
							// Only an inner status of "ok" leads to payment; otherwise err_msg is
							// appended to the code 1 message.
							if(order_expand.getString("status").equals("ok")){
								
								String expandOrderId = order_expand.getString("transid");
								
								payInSDK(expandOrderId);
							
							}else{
								
								payResult(1,"getPayOrderId faild,get expandOrderId fail,error msg is :" + order_expand.getString("err_msg"));
								
							}
							
						} else {
							//status不为ok时的错误提醒
							payResult(1,"status error");
						}
					} catch (JSONException e) {
						LogE("getPayOrderId response error", e);
						payResult(1,"getPayOrderId onResponse error");
					}
				}
				
				@Override
				public void onError() {
					payResult(1,"getPayOrderId onError");
				}
			});
		}
		else{
			payResult(4, "something is null");
		}
	}
	
	private void payInSDK(final String transId){
		try {
			
			// Builds the SDK order string, e.g. transid T1 with app ID A9 gives
			// "transid=T1&appid=A9".
			final String params = "transid="+transId+"&appid="+IapppayWrapper.getInstance().getAppId();
			
			LogD("pay params:");
			
			// The try block only covers building the string and posting; errors inside the
			// runnable surface later on the main thread.
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A non-empty user ID means an SDK login happened, so the payment carries the
					// login voucher; a null voucher ends in code 1 with no payment.
					if(!"".equals(IapppayWrapper.getInstance().getUserID())){
						// mContext must be an Activity for this cast and for startPay.
						JSONObject voucher = IpayOpenidApi.getInstance().getVoucher_AppId((Activity)mContext);
						if(voucher!=null){
							IAppPay.startPay((Activity)mContext, params, voucher, iPayResultCallback);
						}
						else{
							payResult(1, "voucher is null");
						}
					}
					else{
						IAppPay.startPay((Activity)mContext, params, iPayResultCallback);
					}
				}
			});
		} catch (Exception e) {
			LogE("payInSDK error",e);
			payResult(1,"payInSDK error");
		}
	}


	IPayResultCallback iPayResultCallback = new IPayResultCallback(){

		@Override
		public void onPayResult(int resultCode, String signvalue,
				String resultInfo) {
			// SDK code 0 is reported only after the signature check; 2 passes the SDK text
			// through; 4 reports nothing; every other code becomes 1.
			switch (resultCode) {
			    case 0:
					//校验支付结果签名
					boolean payState = IAppPayOrderUtils.checkPayResult(signvalue,IapppayWrapper.getInstance().getPublicKey());
					if(payState){
						payResult(0, "resultCode = " + resultCode);
					}else{
						payResult(1, "check sign fail");
					}
					break;
			    case 2:
			    	payResult(2, resultInfo);
			    	break;
			    case 4:
			    	break;
				default:
					payResult(1, "error code = "+resultCode);
					break;
			}
			LogD("resultCode:"+ resultCode + ",signvalue:"+ signvalue + ",resultInfo:" + resultInfo);
		}
	};

	protected void LogE(String msg, Exception e) {
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg,e);
		}
	}

	/**
	 * Any exception thrown while logging is caught and passed to LogE.
	 */
	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}


	private static final int PAYRESULT_EXIT    		= 30001;

	public void payResult(int code, String msg) {
		LogD("payResult( " + code + ", " + msg + ") invoked!");
		// Every payment outcome is routed here with this adapter as the source.
		IAPWrapper.onPayResult(mAdapter, code, msg);
	}
	
}
