/*
 * Posts every message onto the main looper and dispatches on msg.what. Each case reads its bundle
 * and forwards the values to a static mtAndroidNativeBright callback. The payment case first runs
 * PayInf.pay on this thread, then reports success or error. Message codes not listed here are
 * dropped silently.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtarix.mtFightLand.Log;
import com.evtarix.mtFightLand.mtAndroidNativeBright;
import com.gmogame.inf.PayInf;

/**
 * Hands the bridge's results to the native game on the main looper: each message's bundle is read
 * by the keys its sender in mtAndroidNativeBright or mtAndroidMainActivity writes.
 */
public class Cocos2dxHandler extends Handler {
	private static final String Tag = "Cocos2dxHandler";
	public static final int MT_PAYENTRY = 0x100003;
	public static final int MT_PICTURE_DOWNLOADED = 0x100004;
	public static final int MT_UPDATE_RESULT = 0x100006;
	public static final int MT_NOTIFY_INSTALL = 0x100007;
	public static final int MT_SERVER_IP_PORT = 0x100008;

	private final Activity mActivity;

	public Cocos2dxHandler(Activity activity) {
		// The main looper is used whatever thread constructs this, so every native callback runs
		// on the main thread.
		super(Looper.getMainLooper());
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// getData creates an empty bundle when none was set. A sender that omits a key therefore
		// yields 0, false or null, not an exception.
		Bundle bd = msg.getData();
		Log.i(Tag, "Cocos2dxHandler:handleMessage -> msg = " + msg.what);
		switch (msg.what) {
		case MT_SERVER_IP_PORT:
			mtAndroidNativeBright.GetServerIPAndPortCallBack(bd.getLong("ip"), bd.getInt("port"));
			break;
		case MT_PICTURE_DOWNLOADED:
			mtAndroidNativeBright.PictureDownloaded(bd.getInt("picID"), bd.getInt("getFrom"));
			break;
		case MT_UPDATE_RESULT:
			mtAndroidNativeBright.updateInfo(bd.getString("content"), bd.getInt("selecttype"), bd.getInt("iresult"));
			break;
		case MT_NOTIFY_INSTALL:
			mtAndroidNativeBright.notifyInstall(bd.getBoolean("isforce"));
			break;
		case MT_PAYENTRY: {
			int money = bd.getInt("money");
			int payPoint = bd.getInt("paypoint");
			// The payment runs synchronously on the main thread. Its boolean alone chooses between
			// the success and error codes passed back.
			boolean paid = PayInf.pay(mActivity, money, payPoint);
			mtAndroidNativeBright.PayCallback(money, payPoint, bd.getInt("userid"),
					paid ? mtAndroidNativeBright.MT_PAYBACK_SUCCESS : mtAndroidNativeBright.MT_PAYBACK_ERROR,
					bd.getInt("chargetype"), bd.getInt("serverid"));
			break;
		}
		// Unknown codes, such as a message sent with what 0, do nothing.
		default:
			break;
		}
	}
}
