/*
 * Builds a launcher intent for mtAndroidMainActivity, wraps it with the app name and logo in the
 * install-shortcut broadcast, and then sets a preference flag so that later calls return early.
 */
package com.evtarix.mtFightLand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Puts a launcher shortcut for the game through the launcher's install-shortcut broadcast, once:
 * the "shortcut" preferences remember it, so later starts add none.
 */
public class ShortCutUtil {
	private static final String KEY_CREATED = "SHORTCUT_CREATED";

	public static void createShortCutIcon(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
		// Once the flag is set the method returns before building anything. Until then, each call
		// sends one broadcast.
		if (pref.getBoolean(KEY_CREATED, false)) {
			return;
		}
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(activity, mtAndroidMainActivity.class);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.logo));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// A false "duplicate" extra asks the launcher not to add a second icon of the same name.
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
		Log.i("ShortCutUtil", "ShortCutUtil:createShortCutIcon -> shortcut added");

		// The flag is written only after sendBroadcast returns, and commit stores it
		// synchronously. A launcher that ignores the broadcast still leaves the flag set.
		pref.edit().putBoolean(KEY_CREATED, true).commit();
	}
}
