package com.evtarix.utils.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The updater's preferences: the day the notice was put off, the time of the last check and the
 * path of an update downloaded for the next start.
 */
public class UpdateData {
	private final SharedPreferences mPref;

	private UpdateData(Context context) {
		mPref = context.getSharedPreferences("update_config", Context.MODE_PRIVATE);
	}

	public static UpdateData getAppConfig(Context context) {
		return new UpdateData(context);
	}

	public String getUpdateTime() {
		return mPref.getString("update_time", "");
	}

	public void setUpdateTime(String day) {
		mPref.edit().putString("update_time", day).commit();
	}

	public long getCheckTime() {
		return mPref.getLong("check_time", 0);
	}

	public void setCheckTime(long time) {
		mPref.edit().putLong("check_time", time).commit();
	}

	public void setUpdateApk(String path) {
		mPref.edit().putString("update_apk", path).commit();
	}
}
