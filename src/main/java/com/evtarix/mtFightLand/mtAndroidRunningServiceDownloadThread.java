/*
 * Downloads one picture URL into the given target file on a background thread, connecting through
 * the proxy from mtAndroidUtil.detectProxy when one is returned. When the body is written, the
 * file's MD5 is checked with service.isFileValid. On success the thread sends message 1, carrying
 * PICTURE_ID and PORTRAIT_GET_FROM, to service.mHandler, so the rename and native notification run
 * on the handler's thread. On any failure the file is deleted and no message is sent.
 */
package com.evtarix.mtFightLand;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

class mtAndroidRunningServiceDownloadThread extends Thread {
	 /**
	  * Must equal the case value in mtAndroidRunningServiceInternalHandler, which also uses 1.
	  */
	 private static final int MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED = 1;
	 private final File targetFile;
	 private final int picID;
	 private final String picMD5;
	 private final String picUrl;
	 final mtAndroidRunningService service;
	 private final int getFrom;

	 mtAndroidRunningServiceDownloadThread(final mtAndroidRunningService service, File targetFile, int picID, String md5, String url, final int getFrom)
	{
		 this.service = service;
	  this.targetFile = targetFile;
	  this.picID = picID;
	  this.picMD5 = md5;
	  this.picUrl = url;
	  this.getFrom = getFrom;
	 }

	 @Override
	public void run() {
		Log.i("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture -> thread of download start runnning!!!");
		
		// A null proxy means a direct connection.
		Proxy proxy = mtAndroidUtil.detectProxy(service);
		InputStream in = null;
        FileOutputStream fileout = null;
        
        boolean successFlag = false;
        int thePicID = picID;
        String theFilePath = targetFile.getAbsolutePath();
        
        HttpURLConnection conn = null;
        try {
        	if (proxy != null) {
        		conn = (HttpURLConnection)new URL(picUrl).openConnection(proxy);
        	} else {
        		conn = (HttpURLConnection)new URL(picUrl).openConnection();
        	}
			// Only a connect timeout is set, so a stalled read is not cut short here.
			conn.setConnectTimeout(10*1000);
			conn.setRequestMethod("GET");

			in = conn.getInputStream();
			fileout = new FileOutputStream(targetFile);
			byte[] buffer = new byte[4096];
			int len = 0;
			
			// The ID is registered as in progress only after the response stream opened.
			service.mDownloadingPics.put(thePicID, picUrl);
			while((len = in.read(buffer)) > 0){
				fileout.write(buffer, 0, len);
			}
		} catch (IOException e) {
			Log.e("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture ->IOException");
			service.mDownloadingPics.remove(-thePicID);
			// A failure is recorded by negating the ID and clearing the path; for picID 42,
			// thePicID becomes -42, and the check after cleanup sees the mismatch.
			thePicID = -picID;
			theFilePath = ""; 
			e.printStackTrace();
		} catch (Exception ex) {
			Log.e("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture ->Exception");
			service.mDownloadingPics.remove(-thePicID);
			thePicID = -picID;
			theFilePath = ""; 
			ex.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
				if (in != null) {
					in.close();
				}
				if (fileout != null) {
					fileout.close();
				}
			} catch (IOException e) {
					e.printStackTrace();
		  		} catch (Exception ex) {
		  			ex.printStackTrace();
		  		}
			
			// The in-progress entry is removed whether the download succeeded or failed.
			service.mDownloadingPics.remove(picID);
			File file = new File(theFilePath);
			// On failure the partial file is deleted, and returning from finally ends the thread
			// without a message.
			if (picID != thePicID) {
				Log.i("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture -> picID ("+picID+") != thePicID("+thePicID+")");
				if (file != null) { //下载失败，清空文件
					targetFile.delete();
				}
				return;
			}
			// A complete transfer still has to match the expected MD5, and a mismatched file is
			// deleted.
			boolean valid = service.isFileValid(theFilePath, picMD5);
			if (valid) {
				successFlag = true;
			} else {
				Log.e("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture -> completed md5 not same!!!");
				if (file != null) { //下载失败，清空文件
					file.delete();
				}
				return;
			}
		}
			    
		if (successFlag == true) { //回调通知
			Bundle bundle = new Bundle();
			bundle.putInt("PICTURE_ID", thePicID);
			bundle.putInt("PORTRAIT_GET_FROM", getFrom);
			Message msg = new Message();
			Log.i("mtAndroidRunningService", "mtAndroidRunningService:downloadShopGoodPicture -> send msg:MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED");
			msg.what = MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED;
			msg.setData(bundle);
			// The message is queued on the handler's looper, so
			// notifyPortraitPictureDownloadCompleted runs there and not on this thread.
			service.mHandler.sendMessage(msg);
		}
	}
}
