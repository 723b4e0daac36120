/*
 * Keeps a sticky Android service alive, optionally in the foreground with a status-bar
 * notification, and fetches portrait pictures named by incoming intents. Each portrait action ends
 * in downloadPortraitPicture. That method reuses an on-disk file whose MD5 matches, or else saves
 * the picture's record and starts a download thread that writes to "<fileName>_tmp". The thread
 * posts success to mHandler, which calls notifyPortraitPictureDownloadCompleted. That renames the
 * temp file to the name stored in the record, tells mtAndroidNativeBright, and clears the ID from
 * mDownloadingPics. mDownloadingPics is shared with the download threads, and an ID found in it is
 * not downloaded again.
 */
package com.evtarix.mtFightLand;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.evtarix.utils.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class mtAndroidRunningService extends Service {
	private static final String Tag = "mtAndroidRunningService";
	private static final String NO_VALID_PICTURE_PATH = "";
	private static final int DDZ_NOTIFICATION_ID = 1;
	private static final int MSG_SHOPGOOD_PICTURE_DOWNLOAD_COMPLETED = 1;
	
	/**
	 * Created during field initialisation, so completion messages from download threads are
	 * handled on the thread that built the service.
	 */
	final mtAndroidRunningServiceInternalHandler mHandler = new mtAndroidRunningServiceInternalHandler(this, this); //Handler
	/**
	 * Picture ID (autoboxed Integer) to URL for downloads in progress. The download thread adds an
	 * entry once the response stream is open and removes it when it finishes;
	 * notifyPortraitPictureDownloadCompleted also removes it.
	 */
	final Map mDownloadingPics = new HashMap();
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; callers drive the service only through startService intents
		// handled in onStartCommand.
		return null;
	}
	
    @Override
	public void onDestroy() {
    	Log.i(Tag, "mtAndroidRunningService:onDestroy");
    	// Drops the foreground notification before the service is torn down.
    	closeNotification();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Tag, "mtAndroidRunningService:onStartCommand");
		// The intent is null when the system restarts this sticky service without a pending start,
		// so nothing is dispatched in that case.
		if (intent != null) {
			final String action_value = intent.getAction();
			final Bundle bundle = intent.getExtras();
			
			if (action_value != null && action_value.length() > 0) {
				if ("open_notification".equals(action_value)) {
					openNotification();
				} else if ("close_notification".equals(action_value)) {
					closeNotification();
				}
				else if ("load_portrait_picid".equals(action_value)) {
					if (bundle != null) {
						// The -1 defaults for the ID and the source make downloadPortraitPicture
						// reject a request that lacks either value.
						final int picId = bundle.getInt("PICTURE_ID", -1);
						final String picUrl = bundle.getString("PICTURE_URL");
						final String filename = bundle.getString("PICTURE_FILENAME");
						final String md5 = bundle.getString("PICTURE_MD5");
						final String picName = bundle.getString("PICTURE_SHOW_NAME");
						final int picCost = bundle.getInt("PICTURE_COST", 8888);
						final int Portrait_Get_From = bundle.getInt("PORTRAIT_GET_FROM", -1);
						// loadPortraitRecord takes no page number and supplies a fixed one itself.
						loadPortraitRecord(picId, picUrl, filename, md5, picName, picCost, Portrait_Get_From);
					}
				}
				else if ("load_portraits_pageno".equals(action_value)) {
					if (bundle != null) {
						final int pageNo = bundle.getInt("PAGE_NO", -1);
						final int Portrait_Get_From = bundle.getInt("PORTRAIT_GET_FROM", -1);
						loadPortraitRecordForPageNo(pageNo, Portrait_Get_From);
					}
				}
				else if ("get_portrait_picture".equals(action_value)) {
					if (bundle != null) {		
						final int pageNo = bundle.getInt("PAGE_NO", -1);
						final int picId = bundle.getInt("PICTURE_ID", -1);
						final String picUrl = bundle.getString("PICTURE_URL");
						final String filename = bundle.getString("PICTURE_FILENAME");
						final String md5 = bundle.getString("PICTURE_MD5");
						final String picName = bundle.getString("PICTURE_SHOW_NAME");
						final int picCost = bundle.getInt("PICTURE_COST", 8888);
						final int Portrait_Get_From = bundle.getInt("PORTRAIT_GET_FROM", -1);
						Log.i(Tag, "mtAndroidRunningService:onStartCommand -> pageNo="+pageNo + "picID="+picId + "picUrl="+picUrl + "fileName ="+filename
								+ "MD5="+md5 + "picName="+picName + "picCost="+picCost + "getFrom="+Portrait_Get_From);
						
						downloadPortraitPicture(pageNo, picId, picUrl, filename, md5, picName, picCost, Portrait_Get_From);
					}
				}
				
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent has to be tolerated.
		return START_STICKY;
	}

	private void closeNotification() {
    	// Passing true also removes the notification shown by openNotification.
    	stopForeground(true);
	}

	//保存头像下载信息记录
	private void savePortraitInfoRecord(final int pageNo, final int picID, final String url, final String fileName, final String md5,
			final String picName, final int picCost) {
		Log.i(Tag, "mtAndroidRunningService:savePortraitInfoRecord -> pageNo = "+pageNo+ ",picID = "+picID+ ",picUrl = "+url+ ",fileName = "+fileName +
				",picMD5 = "+md5+ ",picName = "+picName+ ",picCost = "+picCost);
		
		// The saved record is what notifyPortraitPictureDownloadCompleted later reads to choose
		// the final file name, and what loadPortraitRecordForPageNo reads to repeat a download.
		mtAndroidUtil.Portrait record = new mtAndroidUtil.Portrait();
		record.setBelongToPageNo(pageNo);
		record.setPicID(picID);
		record.setPicCost(picCost);
		record.setPicFileName(fileName);
		record.setPicMD5(md5);
		record.setPicShowName(picName);
		record.setPicUrl(url);
		
		mtAndroidUtil.savePortrait(mtAndroidRunningService.this, record);
	}

	//根据url,filename,md5下载头像
	private void downloadPortraitPicture(final int pageNo, final int picID, final String url, final String fileName, final String md5,
			final String picName, final int picCost, final int getFrom) {
		Log.i(Tag, "mtAndroidRunningService:downloadPortraitPicture -> getFrom = "+getFrom+" ; pageNo = " + pageNo + " ; picID = "+picID +
				" ; picUrl = "+url+ " ; fileName = "+fileName+ " ; picMD5 = "+md5 + " ; picName = "+picName+ " ; picCost = "+picCost);

		// picName may be null, but a negative ID, page or source, or a missing URL, name or MD5,
		// ends the request with only a log line.
		if (getFrom < 0 || pageNo < 0 || picID < 0 || url == null || fileName == null || md5 == null) {
			Log.e(Tag, "mtAndroidRunningService:downloadPortraitPicture -> Get product picture parameter error!!!");
			return;
		}
		// An ID that a running thread has already registered is skipped, so repeated requests for
		// it start no second download.
		if (mDownloadingPics.containsKey(picID)) {
			Log.i(Tag, "mtAndroidRunningService:downloadPortraitPicture -> picID("+picID+") is downloading!!!");
			return;
		}
		
		// Yields an existing file or a newly created empty one inside the download directory, so a
		// zero length below means nothing usable is on disk yet.
		final File file = getDownloadTargetFile(fileName);
		if (file == null) {
			Log.e(Tag, "mtAndroidRunningService:downloadPortraitPicture -> Create a picture file failed!!!");
			return;
		}
		
		boolean downloadFlag = false;
		if (file.length() > 0) { //文件有内容
			final String path = file.getAbsolutePath();
			// A file already on disk with the right MD5 needs no download. The record is still
			// saved, and completion is reported straight away on this thread; with no temp file
			// present, the rename step only logs.
			if (isFileValid(path, md5)) {
				savePortraitInfoRecord(pageNo, picID, url, fileName, md5, picName, picCost);
				notifyPortraitPictureDownloadCompleted(picID, getFrom);
				return;
			} else { 
				Log.e(Tag, "mtAndroidRunningService:downloadPortraitPicture ->  check file md5 error and delete old file path:" + path);
				// The stale file is deleted and recreated empty. If createNewFile throws,
				// downloadFlag stays false and the request ends with no record saved and no
				// download.
				file.delete(); //删除并重新生成文件
				try {
					Log.i(Tag, "mtAndroidRunningService:downloadPortraitPicture -> -check file md5 error create new file:" + path);
					file.createNewFile();
					downloadFlag = true;
				} catch (IOException e) {
					Log.e(Tag, "mtAndroidRunningService:downloadPortraitPicture -> " +
							"IOException fileName = "+ file.getName());
					e.printStackTrace();
				}
			}
		} else {
			downloadFlag = true;
		}
		
		if (downloadFlag == true) {
			Log.i(Tag, "mtAndroidRunningService:downloadPortraitPicture -> start download picture");
			// The record is saved before the thread starts so it already exists when the
			// completion handler looks up the file name.
			savePortraitInfoRecord(pageNo, picID, url, fileName, md5, picName, picCost);
			
			//先下载到临时文件，完成后再改名
			File newFile = getDownloadTargetFile(fileName+"_tmp");
			// Removes the empty placeholder so the final name stays absent until the rename.
			file.delete();
			downloadShopGoodPicture(picID, url, newFile, md5, getFrom);
		}	
	}
	
	private void loadPortraitRecord(final int picID, final String url, final String fileName, final String md5,
			final String picName, final int picCost, final int getFrom) {
		Log.i(Tag, "mtAndroidRunningService:loadPortraitRecord -> picID = "+picID+",url = "+url+ ",MD5 = "+md5+ ",fileName = "+fileName + 
				",picName = "+picName+",getFrom = "+getFrom+",picCost = "+picCost);
		// Single-picture requests are always recorded under the fixed page number 99999.
		final int pageNo = 99999;

		downloadPortraitPicture(pageNo, picID, url, fileName, md5, picName, picCost, getFrom);
	}

	//分页下载
	private void loadPortraitRecordForPageNo(final int pageNo, final int getFrom) {
		Log.i(Tag, "mtAndroidRunningService:loadPortraitRecordForPageNo -> pageNo = " + pageNo + ","+"getFrom = " + getFrom);
		
		if (pageNo < 0) {
			Log.e(Tag, "mtAndroidRunningService:loadPortraitRecordForPageNo -> pageNo(" + pageNo + ") is Invalid!!!");
			return;
		}
		
		// A page's IDs come back as one semicolon-separated string. For example, "3;7" starts
		// downloads for pictures 3 and 7, each using its stored URL, name and MD5.
		String picIds = mtAndroidUtil.getPortraitIdsForPageNo(mtAndroidRunningService.this, pageNo);
		Log.i(Tag, "mtAndroidRunningService:loadPortraitRecordForPageNo -> pic id = " + picIds);
		if (picIds != null && picIds.length() > 0) {
			//支持多个Id同时查询，用分号: ; 做为分隔
            String appids[] = picIds.split(";");
            if (appids != null && appids.length > 0) {
    		    for (String appid : appids) {
    		    	// Integer.valueOf throws NumberFormatException for a piece that is not a
    		    	// number, and it is not caught here.
    		    	final int picID = Integer.valueOf(appid);
    		    	
    		    	mtAndroidUtil.Portrait record = mtAndroidUtil.getPortrait(mtAndroidRunningService.this, picID);
    				Log.i(Tag, "mtAndroidRunningService:loadPortraitRecordForPageNo -> "+ record.toString());
    				
    				//下载
    				downloadPortraitPicture(pageNo, picID, record.getPicUrl(), record.getPicFileName(), record.getPicMD5(), record.getPicShowName(), 
    						record.getPicCost(), getFrom);
    		    }
            }
		}
	}
	
	private void downloadShopGoodPicture(final int picID, final String url, final File targetFile, final String md5, final int getFrom) {
		Log.i(Tag, "mtAndroidRunningService:loadPortraitRecord -> " + "picID = " + picID +",picUrl = "+url + ",targetFile = " + targetFile.getAbsolutePath()
				+ ",picMD5 = "+md5 + ",getFrom = "+getFrom);
		
		// Each picture gets its own thread, and this method returns at once; the outcome arrives
		// later through mHandler.
		new mtAndroidRunningServiceDownloadThread(mtAndroidRunningService.this, targetFile, picID, md5, url, getFrom).start();
	}
	
	private void openNotification() {
		Log.i(Tag, "mtAndroidRunningService:openNotification");
		
    	final Notification n = new Notification();
    	final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status);
	    n.contentView = contentView;
	    // The status layout supplies the content, and the logo is the status-bar icon.
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    n.icon = R.drawable.logo; // 显示在状态栏的图标
	    
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // 设置程序启动的Activity
	    intent.setComponent(new ComponentName(this.getPackageName(), mtAndroidMainActivity.class.getName()));
	    // NEW_TASK is required to start an activity from a service context. RESET_TASK_IF_NEEDED
	    // brings the launcher task back the way a home-screen tap would.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    
	    PendingIntent pi = PendingIntent.getActivity(this, 0,
	    intent, 0);
	    
	    n.contentIntent = pi;

	    //设置为前台的Service
	    startForeground(DDZ_NOTIFICATION_ID, n);
	}
	
	final void notifyPortraitPictureDownloadCompleted(final int picID, final int getFrom) {
		Log.i(Tag, "mtAndroidRunningService:notifyPortraitPictureDownloadCompleted -> picID = " + picID + ", getFrom = "+getFrom);
		
		// IDs below 1 are refused, which covers the -1 default the handler uses when the bundle
		// lacks PICTURE_ID.
		if (picID <= 0) {
			Log.e(Tag, "mtAndroidRunningService:notifyShopGoodPictureDownloadCompleted -> picID(" + picID + ") error!!!");
			return;
		}
		
		String dir = mtAndroidNativeBright.GetPictureDownloadDir();
		File wantCreateDir = new File(dir);
		// mkdir creates only the last path level, so a missing parent directory leaves the later
		// rename to fail.
		if (!wantCreateDir.exists()) {
			wantCreateDir.mkdir();
		}
		// The name is the request's, kept in the picture's record; for example, a record naming
		// a.png renames a.png_tmp to a.png. Without a whole record, picID 42 gives 42.png.
		final mtAndroidUtil.Portrait record = mtAndroidUtil.getPortrait(this, picID);
		final String fileName = record != null ? record.getPicFileName() : String.valueOf(picID) + ".png";
		final String tmpFileName = fileName + "_tmp";
		File oldFile = new File(wantCreateDir, tmpFileName);
		if (!oldFile.exists()) {
			Log.e(Tag, "mtAndroidRunningService:notifyShopGoodPictureDownloadCompleted -> oldFile("+tmpFileName+") not exist!!!");
		} else {
			// The result of the rename is only logged; the native side is told about the picture
			// either way.
			if (oldFile.renameTo(new File(wantCreateDir, fileName))) {
				Log.i(Tag, "mtAndroidRunningService:notifyShopGoodPictureDownloadCompleted ->  oldFile("+tmpFileName+") ==> newFile("+fileName+") success!!!");
			} else {
				Log.i(Tag, "mtAndroidRunningService:notifyShopGoodPictureDownloadCompleted ->  oldFile("+tmpFileName+") ==> newFile("+fileName+") fail!!!");
			}
		}
		mtAndroidNativeBright.pictureDownloaded(picID, getFrom);
		// Removing the ID lets a later request for the same picture start a new download.
		mDownloadingPics.remove(picID);
	}

	final boolean isFileValid(final String path, final String md5) {
		Log.i(Tag, "mtAndroidRunningService:isFileValid -> path = " + path + ",MD5 = " + md5);
		
		boolean valid = false;
		// A null or empty path, or a null expected MD5, counts as invalid without reading the
		// file.
		if (path == null || path.length() <= 0 || md5 == null) {
			return valid;
		}
		File f = new File(path);
		final String md5_local = FileUtils.getMd5ByFile(f);
		// The comparison ignores case, so upper- and lower-case hex digests of the same bytes
		// match; a null digest from FileUtils counts as a mismatch.
		if (md5_local != null && md5_local.equalsIgnoreCase(md5)) {
			valid = true;
		} else {
			Log.e(Tag, "mtAndroidRunningService:isFileValid -> md5_local("+md5_local+") != md5_server("+md5+")");
		}
		return valid;
	}
	
	private File getDownloadTargetFile(final String fileName) {
		Log.i(Tag, "mtAndroidRunningService:getDownloadTargetFile -> fileName = " + fileName);
		
		String dir = mtAndroidNativeBright.GetPictureDownloadDir();
		File wantCreateDir = new File(dir);
		if (!wantCreateDir.exists()) {
			wantCreateDir.mkdir();
		}
		
		File file = new File(wantCreateDir, fileName);
		try {
			// Names that resolve outside the download directory are refused. For example, with
			// directory /d, "../x.png" resolves to /x.png and null is returned.
			if (!isInsideDir(wantCreateDir, file)) {
				Log.e(Tag, "mtAndroidRunningService:getDownloadTargetFile -> fileName outside download dir");
				return null;
			}
		} catch (IOException e) {
			Log.e(Tag, "mtAndroidRunningService:getDownloadTargetFile -> IOException fileName");
			e.printStackTrace();
			return null;
		}
		// Creating the empty file here lets callers tell a fresh target (length 0) from an earlier
		// download.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(Tag, "mtAndroidRunningService:getDownloadTargetFile -> IOException fileName");
				e.printStackTrace();
				return null;
			}
		}
		Log.i(Tag, "mtAndroidRunningService:getDownloadTargetFile -> path = " + file.getAbsolutePath());
		return file;
	}

	private static boolean isInsideDir(final File dir, final File file) throws IOException {
		// Canonical paths resolve "..", "." and symlinks before comparing. The trailing separator
		// stops /d2/x from passing as inside /d, and a name that resolves to the directory itself
		// also fails.
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
