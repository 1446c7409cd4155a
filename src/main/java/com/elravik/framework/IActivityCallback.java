/*
 * Mirrors the Activity lifecycle methods of the same names; PluginWrapper holds one implementation
 * at a time.
 */
package com.elravik.framework;

import android.content.Intent;

/**
 * Lifecycle hooks of the game's Activity that a plug-in registers through PluginWrapper.
 */
public interface IActivityCallback {
	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onRestart();

	void onNewIntent(Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
