package com.evtarix.mtFightLand;

/**
 * The project's log, over android.util.Log. i and v write only while debug logging is on, which
 * onCreate sets from the SERVER meta-data; e always writes.
 */
public class Log {
	private static boolean sDebug = false;

	public static void setDebug(int debug) {
		sDebug = debug != 0;
	}

	public static void i(String tag, String msg) {
		if (sDebug) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (sDebug) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
