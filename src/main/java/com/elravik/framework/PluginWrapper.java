/*
 * Each call makes a new Handler on the main looper and posts to it. The runnable is always queued,
 * never run inline, even when the caller is already on the main thread.
 */
package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs plug-in work on the game's main thread and keeps the plug-in's lifecycle hooks.
 */
public class PluginWrapper {
	private static IActivityCallback sActivityCallback = null;

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void setActivityCallback(IActivityCallback callback) {
		sActivityCallback = callback;
	}
}
