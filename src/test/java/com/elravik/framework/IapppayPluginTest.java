/*
 * Drives the payment and user adapters end to end under Robolectric against a local
 * FrameworkServer, and checks what the game hears. setUp clears the two shared singletons, starts
 * a server on a free port and points server_url at it. Each test then triggers one action at a
 * time and calls await with the expected running total of results. await pumps the main looper, so
 * the callbacks queued by post and by the adapters actually run. Results are compared as
 * code-and-message strings in the order they arrived.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elravik.server.FrameworkServer;
import com.iapppay.openid.channel.IpayOpenidApi;
import com.iapppay.sdk.main.IAppPay;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plug-in as a game drives it, against the SDK stand-ins and the framework server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class IapppayPluginTest {
	/** Every pay result, user action and log-in outcome that reaches the game, as "code message". */
	private final List<String> results = new ArrayList<>();
	private final ILoginCallback login = new ILoginCallback() {
		@Override
		public void onSuccessed(int code, String info) {
			results.add(code + " " + info);
		}

		@Override
		public void onFailed(int code, String info) {
			results.add(code + " " + info);
		}
	};
	private FrameworkServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Clearing each class's static mInstance makes the next getInstance build a new object, so
		// nothing held in it carries over from an earlier test.
		for (Class<?> shared : new Class<?>[] {IapppayWrapper.class, IpayOpenidApi.class}) {
			Field instance = shared.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Port 0 lets the system pick a free port; getUrl reports the port chosen.
		server = new FrameworkServer(0);
		// The settings table is shared, so this put sends every later request from the code under
		// test to this server.
		PluginHelper.getParamsInfo().put("server_url", server.getUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAPWrapper.setResultListener((adapter, code, msg) -> results.add(code + " " + msg));
		UserWrapper.setActionListener((adapter, code, msg) -> results.add(code + " " + msg));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the game has heard count results, or a few seconds have passed. */
	private void await(int count) throws InterruptedException {
		// Runs up to 500 rounds of queued main-thread work, sleeping 10 ms between rounds, so the
		// wait is at least five seconds in all; it stops early once count results are in.
		for (int i = 0; i < 500 && results.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last idle, then an exact count check, so a result beyond count also fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(results.toString(), count, results.size());
	}

	private IAPOnlineIapppay startedPay() throws InterruptedException {
		// Constructing the pay adapter yields one result, its init outcome, which every test
		// counts as the first.
		IAPOnlineIapppay pay = new IAPOnlineIapppay(activity);
		await(1);
		return pay;
	}

	private static Hashtable<String, String> product(String price) {
		Hashtable<String, String> info = new Hashtable<>();
		info.put("Product_Id", "gold_100");
		info.put("Product_Name", "100 gold");
		info.put("Product_Price", price);
		info.put("Product_Count", "1");
		info.put("Role_Id", "role_7");
		return info;
	}

	/**
	 * Builds the signvalue JSON that IAppPayOrderUtils.checkPayResult reads: the transdata plus
	 * its SHA256withRSA signature in Base64.
	 */
	private static String signed(PrivateKey key, String transdata) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(transdata.getBytes(StandardCharsets.UTF_8));
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		return new JSONObject().put("transdata", transdata).put("sign", sign).toString();
	}

	@Test
	public void startUpSetsUpTheSdkForTheConfiguredAppInPortrait() throws Exception {
		startedPay();
		// The pay adapter's init reports code 5, unlike the user adapter's 0 in
		// userLogsInThroughTheTokenCheck. The app id comes from the settings, and portrait reaches
		// the SDK as orientation 1.
		assertEquals(List.of("5 init success"), results);
		assertEquals("3000000001", IAppPay.appId);
		assertEquals("3000000001", IpayOpenidApi.getInstance().appId);
		assertEquals(1, IAppPay.orientation);
	}

	@Test
	@Config(qualifiers = "land")
	public void startUpInLandscapeGivesOrientationZero() throws Exception {
		startedPay();
		// Under the land qualifier getApplicationOrientation gives landscape, which reaches the
		// SDK as 0.
		assertEquals(0, IAppPay.orientation);
	}

	@Test
	public void pluginFacts() throws Exception {
		IAPOnlineIapppay pay = startedPay();
		assertEquals("98", pay.getPluginId());
		assertEquals("2.0.4_3.4.7", pay.getPluginVersion());
		assertEquals("3.4.7", pay.getSDKVersion());
		assertTrue(pay.isFunctionSupported("payForProduct"));
		assertFalse(pay.isFunctionSupported("refund"));
	}

	@Test
	public void buyingAProductUnpaidKeepsTheServersOrderId() throws Exception {
		IAPOnlineIapppay pay = startedPay();
		pay.payForProduct(product("6"));
		await(2);
		// IAppPay answers code 2 with the order parameters it was given: the transid from the
		// server's order_expand and the configured app id. Nobody is signed in, so the plain
		// startPay form runs and no voucher is recorded.
		assertTrue(results.get(1), results.get(1).matches("2 not paid transid=[0-9a-f-]{36}&appid=3000000001"));
		assertTrue(pay.getOrderId(), pay.getOrderId().matches("[0-9a-f-]{36}"));
		assertEquals(null, IAppPay.lastVoucher);
	}

	@Test
	public void paidAnswerCountsOnlyWithTheConfiguredKeysSignature() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Two key pairs are involved: the configured one, whose public half checks the signature,
		// and a fresh one, whose signature must be refused.
		generator.initialize(1024);
		KeyPair configured = generator.generateKeyPair();
		IAPOnlineIapppay pay = startedPay();
		IapppayWrapper.getInstance().setPublicKey(Base64.getEncoder().encodeToString(configured.getPublic().getEncoded()));
		// IAppPay.startPay resets the next result after one payment, so each payment here sets its
		// own answer.
		IAppPay.setNextResult(0, signed(configured.getPrivate(), "order paid"));
		pay.payForProduct(product("6"));
		await(2);
		IAppPay.setNextResult(0, signed(generator.generateKeyPair().getPrivate(), "order paid"));
		pay.payForProduct(product("6"));
		await(3);
		// The same transdata gives code 0 when signed by the configured key, and 1 check sign fail
		// when signed by another key.
		assertEquals(List.of("0 resultCode = 0", "1 check sign fail"), results.subList(1, 3));
	}

	@Test
	public void payFailuresReachTheGame() throws Exception {
		IAPOnlineIapppay pay = startedPay();
		Hashtable<String, String> noRole = product("6");
		noRole.remove("Role_Id");
		// With nobody signed in, a missing Role_Id stops the payment with code 4.
		pay.payForProduct(noRole);
		await(2);
		// The server refuses price -1 with a fail status, which the game hears as 1 status error.
		pay.payForProduct(product("-1"));
		await(3);
		server.stop();
		// With the server stopped, post ends in onError, which the game hears as 1 getPayOrderId
		// onError.
		pay.payForProduct(product("6"));
		await(4);
		// Clearing the active network gives code 3.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pay.payForProduct(product("6"));
		await(5);
		assertEquals(List.of("4 something is null", "1 status error", "1 getPayOrderId onError",
				"3 Network not available!"), results.subList(1, 5));
	}

	@Test
	public void loggedInUserPaysWithTheVoucher() throws Exception {
		IpayOpenidApi.getInstance().signIn("u1", "Ann", "token1");
		IAPOnlineIapppay pay = startedPay();
		// The account was signed in before the adapter started; this log-in adds the second
		// result.
		IapppayWrapper.getInstance().userLogin(login);
		await(2);
		Hashtable<String, String> noRole = product("6");
		noRole.remove("Role_Id");
		// With a signed-in user, the missing Role_Id does not stop the payment as it does in
		// payFailuresReachTheGame, and the account's voucher goes along with it.
		pay.payForProduct(noRole);
		await(3);
		assertTrue(results.get(2), results.get(2).startsWith("2 not paid"));
		assertEquals("u1", IAppPay.lastVoucher.getString("userID"));
	}

	@Test
	public void userLogsInThroughTheTokenCheck() throws Exception {
		IpayOpenidApi.getInstance().signIn("u1", "Ann", "token1");
		new UserIapppay(activity);
		IapppayWrapper.getInstance().userLogin(login);
		await(2);
		// The user adapter's init reports 0. Log-in reports 2 with the ext text from /token, and
		// the user id is iapppay joined by an underscore to the account's uid.
		assertEquals(List.of("0 init success", "2 userName=Ann"), results);
		assertTrue(IapppayWrapper.getInstance().isLogined());
		assertEquals("iapppay_u1", IapppayWrapper.getInstance().getUserID());
	}

	@Test
	public void logInFailuresReportFive() throws Exception {
		new UserIapppay(activity);
		// With nobody signed in, openid log-in gives code 1, which reaches the game as 5 login
		// fail.
		IapppayWrapper.getInstance().userLogin(login);
		await(2);
		IpayOpenidApi.getInstance().signIn("u1", "Ann", "");
		// The server refuses an empty token with error 2002; the result text runs the error number
		// and the error message together.
		IapppayWrapper.getInstance().userLogin(login);
		await(3);
		IpayOpenidApi.getInstance().signIn("u1", "Ann", "token1");
		server.stop();
		// With the server stopped, the token check ends in onError.
		IapppayWrapper.getInstance().userLogin(login);
		await(4);
		assertEquals(List.of("5 login fail", "5 error_no=2002error=token is empty", "5 getAccessToken onError"),
				results.subList(1, 4));
		assertFalse(IapppayWrapper.getInstance().isLogined());
	}

	@Test
	public void userCentreReportsAccountSwitches() throws Exception {
		IpayOpenidApi.getInstance().signIn("u1", "Ann", "token1");
		new UserIapppay(activity);
		IapppayWrapper.getInstance().userLogin(login);
		await(2);
		IpayOpenidApi.getInstance().signIn("u2", "Bob", "token2");
		// Opening the user centre after another account signs in reports the switch as 15 and
		// changes the user id.
		IapppayWrapper.getInstance().enterPlatform();
		await(3);
		assertEquals("iapppay_u2", IapppayWrapper.getInstance().getUserID());
		IapppayWrapper.getInstance().enterPlatform();
		// Opening it again with the same account adds no result, so the count stays at 3.
		await(3);
		IpayOpenidApi.getInstance().signIn("u3", "Cy", "");
		// An account with an empty token fails the token check, reported as 16.
		IapppayWrapper.getInstance().enterPlatform();
		await(4);
		assertEquals(List.of("15 userName=Bob", "16 account switch fail"), results.subList(2, 4));
	}
}
