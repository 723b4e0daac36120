/*
 * Wraps android.util.Log with a tag fixed from the class's simple name. d and e always write, and
 * e includes the stack trace.
 */
package com.evtarix.utils.log;

import android.util.Log;

/** A logger tagged with a class name. */
public class LogUtils {
	private final String mTag;

	private LogUtils(String tag) {
		mTag = tag;
	}

	public static LogUtils getLogger(Class<?> cls) {
		return new LogUtils(cls.getSimpleName());
	}

	public void d(String msg) {
		Log.d(mTag, msg);
	}

	public void e(Throwable e) {
		Log.e(mTag, e.toString(), e);
	}
}
