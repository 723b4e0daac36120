/*
 * Turns the DOWN_* codes posted by the download thread and the request thread into UI work on the
 * handler's thread: closing dialogs, showing toasts, drawing progress and, on DOWN_OVER,
 * installing. Types 2, 3 and 4 never open the download dialog, so dialog dismissal and progress
 * drawing are skipped for them.
 */
package com.evtarix.utils.upgrade;

import android.os.Handler;
import android.os.Message;

import com.evtarix.mtFightLand.R;
import com.evtarix.utils.toast.ToastUtils;

class UpdateMessageHandler extends Handler {
    final UpdateManager manager;

    UpdateMessageHandler(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            // 4: no space left, 0: no sdcard, 3: download failed
            case UpdateManager.DOWN_SD_NO_SPACE:
            case UpdateManager.DOWN_NOSDCARD:
            case UpdateManager.DOWN_FAIL:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    if (null != manager.downloadDialog && manager.downloadDialog.isShowing()) {
                        manager.downloadDialog.dismiss();
                    }
                }

                if (msg.what == UpdateManager.DOWN_NOSDCARD) {
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_no_sdcard);
                } else if(msg.what==UpdateManager.DOWN_FAIL){
                    // DOWN_FAIL also arrives when the update request itself throws, so the
                    // checking dialog is closed here as well.
                    if(manager.mProDialog!=null && manager.mProDialog.isShowing()){
                        manager.mProDialog.dismiss();
                        manager.mProDialog=null;
                    }
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_net_error);
                }else if(msg.what==UpdateManager.DOWN_SD_NO_SPACE) {
                    if(manager.mProDialog!=null && manager.mProDialog.isShowing()){
                        manager.mProDialog.dismiss();
                        manager.mProDialog=null;
                    }
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_no_space);
                }
                break;
            // download finished
            case UpdateManager.DOWN_OVER:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    if (null != manager.downloadDialog && manager.downloadDialog.isShowing()) {
                        manager.downloadDialog.dismiss();
                    }
                }
                // installApk checks the MD5 once more and, when it matches, starts the installer
                // and ends the process.
                manager.installApk();
                break;
            // download progress
            case UpdateManager.DOWN_UPDATE:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    // Example: 1,048,576 of 2,097,152 bytes read gives progress 50 and the text
                    // "1.00MB/2.00MB".
                    manager.mProgress.setProgress(manager.progress);
                    manager.mProgressText.setText(manager.tmpFileSize + "/" + manager.apkFileSize);
                }
                break;
            default:
                break;
        }
    }

}
