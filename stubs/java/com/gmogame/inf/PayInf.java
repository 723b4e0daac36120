/*
 * Stand-in for the carrier billing SDK's PayInf (the SDK is not served by any registry). Billing
 * is not rebuilt: every order answers unpaid, unless a test itself calls setPaidForTest.
 */
package com.gmogame.inf;

import android.app.Activity;
import android.util.Log;

public class PayInf {
	private static boolean sPaid = false;

	public static void init(Activity activity) {
		Log.i("PayInf", "init " + activity.getPackageName());
	}

	public static void exit() {
		Log.i("PayInf", "exit");
	}

	/** Hands an order to the billing SDK; returns whether it was paid. */
	public static boolean pay(Activity activity, int money, int payPoint) {
		Log.i("PayInf", "pay money=" + money + " payPoint=" + payPoint + " paid=" + sPaid);
		return sPaid;
	}

	/** For tests only: makes the following orders answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}
}
