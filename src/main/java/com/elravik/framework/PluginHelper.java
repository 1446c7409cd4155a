/*
 * Holds the developer settings, loaded lazily from a class-path properties file into one shared
 * table, plus helpers for network state, screen orientation and logging. getParamsInfo returns the
 * same table object on every call, so a key put into it, as the tests do with server_url, is seen
 * by every later reader. That includes post and the debug switch, which LogD rereads on each call.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The developer settings (developer_config.properties on the class path), device facts and logging.
 */
public class PluginHelper {
	private static final String CONFIG_FILE = "/developer_config.properties";
	private static Hashtable<String, String> sParams = null;

	/**
	 * The developer settings, read once: iapppay_AppId, iapppay_Publickey, iapppay_ForceLogin,
	 * debug_mode and server_url, the framework server's address.
	 */
	public static synchronized Hashtable<String, String> getParamsInfo() {
		// Loading happens only on the first call, under the class lock. A missing file leaves the
		// table empty; after a read error it holds whatever properties had loaded. In both cases
		// the table is cached and never reloaded.
		if (null == sParams) {
			Properties properties = new Properties();
			// getResourceAsStream gives null for a missing file; try-with-resources accepts a null
			// resource and skips closing it.
			try (InputStream in = PluginHelper.class.getResourceAsStream(CONFIG_FILE)) {
				if (in != null) {
					properties.load(in);
				}
			} catch (IOException e) {
				// LogE does not read the settings, so logging here cannot re-enter this method.
				LogE("PluginHelper", "cannot read " + CONFIG_FILE, e);
			}
			sParams = new Hashtable<String, String>();
			for (String name : properties.stringPropertyNames()) {
				sParams.put(name, properties.getProperty(name));
			}
		}
		return sParams;
	}

	public static boolean networkReachable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network the info is null, which counts as unreachable.
		return info != null && info.isConnected();
	}

	public static boolean getDebugModeStatus() {
		// Only the text true, in any letter case, turns debug on; a missing key gives null and so
		// false.
		return Boolean.parseBoolean(getParamsInfo().get("debug_mode"));
	}

	/**
	 * "landscape" or "portrait", from the device's configuration.
	 */
	public static String getApplicationOrientation() {
		// Reads the system-wide configuration, not the Activity's; every other value, including
		// undefined, maps to portrait.
		int orientation = Resources.getSystem().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}

	public static void LogD(String tag, String msg) {
		if (getDebugModeStatus()) {
			Log.d(tag, msg);
		}
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogE(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
