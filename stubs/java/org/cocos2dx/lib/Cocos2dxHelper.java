/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: it keeps the activity's handler, to which
 * the engine posts its requests (such as 0x703, exit).
 */
package org.cocos2dx.lib;

import android.os.Handler;

public class Cocos2dxHelper {
	private static Handler sHandler;

	public static void setHandler(Handler handler) {
		sHandler = handler;
	}
}
