/*
 * Coordinates the in-app update flow. checkAppUpdate throttles and then starts a background
 * request, and UpdateCheckHandler fills this object's package fields from the reply and calls
 * showNoticeDialog. The notice's button listeners start a download, open a page or postpone the
 * update. DownloadRunnable, run on a fresh thread by downloadApk, writes progress and paths into
 * the same fields and posts DOWN_* codes to mHandler, which updates the progress views and calls
 * installApk. These fields are shared between the UI thread and the download thread.
 */
package com.evtarix.utils.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtarix.mtFightLand.R;
import com.evtarix.utils.bean.Update;
import com.evtarix.utils.common.DateUtil;
import com.evtarix.utils.common.FileUtils;
import com.evtarix.utils.data.UpdateData;
import com.evtarix.utils.http.HttpUtils;
import com.evtarix.utils.log.LogUtils;
import com.gmogame.inf.PayInf;

import java.io.File;

public class UpdateManager {

    /**
     * The download thread posts the DOWN_* codes to mHandler; UpdateRequestThread also posts
     * DOWN_FAIL when the check request throws.
     */
    static final int DOWN_UPDATE = 1;

    static final int DOWN_OVER = 2;

    static final int DOWN_FAIL = 3;

    static final int DOWN_NOSDCARD = 0;

    static final int DOWN_SD_NO_SPACE = 4;

    static final int DIALOG_TYPE_LATEST = 0;

    static final int DIALOG_TYPE_FAIL = 1;

    String apkUrl = "";

    String savePath = "";

    String apkFilePath = "";

    String tmpFilePath = "";

    /**
     * apkFileSize and tmpFileSize are formatted as "0.00MB" by the download loop and shown
     * together as the progress text.
     */
    String apkFileSize;

    String tmpFileSize;

    ProgressBar mProgress;

    TextView mProgressText;

    /**
     * A percentage from 0 to 100 written by the download thread; it stays 0 when the server sends
     * no content length.
     */
    int progress;

    private Thread downLoadThread;

    /**
     * Set by either cancel listener; the download loop checks it after each chunk and stops.
     */
    boolean interceptFlag;

    final Handler mHandler = new UpdateMessageHandler(this);

    int curVersionCode;

    String saveName = "";
    
    int reqType;

    String updateMsg = "";

    String title = "";

    /**
     * Copied from the server reply. Types 2, 3 and 4 run without the download dialog, so the
     * download and message code skip dialog updates for them.
     */
    int updateType;

    int downNet;

    String md5 = "";

    /**
     * When true, listener and download events are reported through ApiClient.updateUpload on
     * short-lived threads.
     */
    boolean isUpload = false;

    ProgressDialog mProDialog;

    Context mContext;

    Update mUpdate;

    private Dialog noticeDialog;

    Dialog downloadDialog;

    private Dialog latestOrFailDialog;

    private String curVersionName = "";

    static LogUtils log = LogUtils.getLogger(UpdateManager.class);

    private final Runnable mdownApkRunnable = new DownloadRunnable(this);

    /**
     * Each call starts a new thread over the same runnable, which keeps no state of its own and
     * reads everything from this manager.
     */
    final void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * If the package lookup fails, the previous version code stays (initially 0), so any positive
     * server version code counts as newer.
     */
    private void getCurrentVersion() {
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(
                            mContext.getPackageName(),
                            0);
            curVersionName = info.versionName;
            curVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Opens the package-archive viewer on the file, then ends the process with PayInf.exit and
     * System.exit, so nothing after this call runs. A missing or mismatching file returns without
     * any message.
     */
    final void installApk() {
        File apkfile = new File(apkFilePath);
        // the file is checked again against the MD5, as it may have changed since the download
        if (!apkfile.exists() || !md5.equalsIgnoreCase(FileUtils.getMd5ByFile(apkfile))) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
        PayInf.exit();
        System.exit(0);
    }

    /**
     * Builds the download dialog, stores the progress bar and text that UpdateMessageHandler
     * updates, then starts the download. For types other than 2, 3 and 4 this must run before
     * progress messages arrive, because the handler uses those views.
     */
    final void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.update_downloading);

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View v = inflater.inflate(R.layout.update_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        mProgressText = (TextView) v.findViewById(R.id.update_progress_text);

        // update type 1 is a forced update
        if (updateType == 1) {
            builder.setCancelable(false);
        }

        builder.setView(v);

        builder.setNegativeButton(R.string.cancel, new CancelDownloadListener(this));
        builder.setOnCancelListener(new DownloadCancelListener(this));

        downloadDialog = builder.create();
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();

        downloadApk();
    }

    /**
     * Keeps at most one latest-or-fail dialog by dismissing the previous one; a type other than
     * the two constants shows a title with no message.
     */
    final void showLatestOrFailDialog(int type) {
        if (null != this.latestOrFailDialog) {
            this.latestOrFailDialog.dismiss();
            this.latestOrFailDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.update_tip_title);
        if (type == DIALOG_TYPE_LATEST) {
            builder.setMessage(R.string.update_tip_alread_newest);
        } else if (type == DIALOG_TYPE_FAIL) {
            builder.setMessage(R.string.update_check_error);
        }

        builder.setPositiveButton(R.string.update_confirm, null);
        this.latestOrFailDialog = builder.create();
        this.latestOrFailDialog.show();
    }

    final void showNoticeDialog() {
        // isShow stays true for forced updates and for reqType 1, bypassing the once-a-day gate
        // that LaterListener sets by storing today.
        boolean isShow=true;
        UpdateData data = UpdateData.getAppConfig(mContext);
        // unless forced or requested in front, show the notice at most once a day
        if(1!=updateType && 1!=reqType){
        	if(!data.getUpdateTime().equals(DateUtil.getCurrentDay())){
        		isShow=true;
        	}else{
        		isShow=false;
        	}
        }
        if(isShow){
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setTitle(title);
        	builder.setMessage(updateMsg);
        	if (updateType == 2) {
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new AutoDownloadListener(this));
        	} else if (updateType == 3) {
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new NextDownloadListener(this));
        	} else if (updateType == 4) {
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new OpenUrlListener(this));
        	} else if (updateType == 1) {
        		builder.setCancelable(false);
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new ForceDownloadListener(this));
        	}else if (updateType == 5) {
        		builder.setCancelable(false);
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new WebPageListener(this));
        	} else {
        		builder.setPositiveButton(mUpdate.getLeftBtnTxt(), new ShowDownloadListener(this));
        	}
        	// A forced update gets no later button and is not cancelable, so the user can only go
        	// ahead.
        	if(1!=updateType){
        		builder.setNegativeButton(mUpdate.getRightBtnTxt(), new LaterListener(this,data));
        	}
        	noticeDialog = builder.create();
        	noticeDialog.show();
        }
    }

    public void checkAppUpdate(Context context, boolean isShowMsg, int reqType) {
        this.mContext = context;
        this.reqType = reqType;

        if (!HttpUtils.isConnNet(this.mContext)) {
            log.d("Check new version, no network!");
            return;
        }

        UpdateData data = UpdateData.getAppConfig(this.mContext);
        long currTime = System.currentTimeMillis();
        // background requests check at most every 6 hours
        if ((currTime - data.getCheckTime()) <= (6 * 60 * 60 * 1000)
        		&& reqType == 0) {
            log.d("Check new version,check time less than 6 hour!");
            return;
        }
        // The check time is stored before the request runs, so a check that later fails still
        // restarts the 21,600,000 ms window.
        data.setCheckTime(currTime);

        getCurrentVersion();
        // For visible checks the first call creates the checking dialog; a later call while it or
        // a result dialog is showing returns without sending a second request.
        if (isShowMsg) {
            if (null == mProDialog) {
                mProDialog = ProgressDialog
                        .show(mContext, null, context
                                .getString(R.string.update_checking), true, false);
            } else if (mProDialog.isShowing()
                    || (null != latestOrFailDialog && latestOrFailDialog
                    .isShowing())) {
                return;
            }
        }
        UpdateCheckHandler handler = new UpdateCheckHandler(this, isShowMsg);
        UpdateRequestThread thread = new UpdateRequestThread(this, this.reqType, handler);
        thread.start();
    }

    /**
     * Dismisses the notice only when it exists and is showing, so calling it before any check does
     * nothing.
     */
    public void closeNoticeDialog() {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

}
