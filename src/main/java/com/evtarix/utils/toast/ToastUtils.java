package com.evtarix.utils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	/** A short toast of the string resId. */
	public static void showMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
