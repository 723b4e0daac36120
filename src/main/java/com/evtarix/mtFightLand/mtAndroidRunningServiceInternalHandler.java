/*
 * Receives download-completion messages for the service and calls its
 * notifyPortraitPictureDownloadCompleted with the picture ID and source from the message bundle.
 * The service is read through a WeakReference, and a message arriving after that reference is
 * cleared is dropped.
 */
package com.evtarix.mtFightLand;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class mtAndroidRunningServiceInternalHandler extends Handler {
	private static final int MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED = 1;
	private WeakReference mRef = null;
	final mtAndroidRunningService owner;
	
	public mtAndroidRunningServiceInternalHandler(mtAndroidRunningService owner, Service srv)
	{
		// The no-argument Handler constructor binds to the Looper of the creating thread, which
		// here is the one that builds the service.
		super();
		this.owner = owner;
		mRef = new WeakReference(srv);
	}
	  
	@Override
	public void handleMessage (Message msg)	{
		mtAndroidRunningService ins = null;
		try {
			// The constructor is given the service itself, so the cast matches. A failed cast
			// leaves ins null and the message ignored.
			ins = (mtAndroidRunningService) mRef.get();
		} catch (ClassCastException e) {
			Log.e("mtAndroidRunningService", "mtAndroidRunningService:handleMessage -> ClassCastException");
			e.printStackTrace();
		}
	  
		if (ins != null) {
			Log.i("mtAndroidRunningService", "mtAndroidRunningService:handleMessage -> msg = " + msg.what);
				
			Bundle bundle = msg.getData();
			switch (msg.what) {
				case MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED:
					if (bundle != null) {
						// Missing values default to -1, which
						// notifyPortraitPictureDownloadCompleted rejects for the ID.
						final int picId = bundle.getInt("PICTURE_ID", -1);
						final int Portrait_Get_From = bundle.getInt("PORTRAIT_GET_FROM", -1);
						ins.notifyPortraitPictureDownloadCompleted(picId, Portrait_Get_From);
					}
						
					break;
				// Any other message code is ignored.
				default:
					break;
				}
			}
		}
	}
