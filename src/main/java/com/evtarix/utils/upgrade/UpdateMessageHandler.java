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
            case 4:
            case 0:
            case 3:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    if (null != manager.downloadDialog && manager.downloadDialog.isShowing()) {
                        manager.downloadDialog.dismiss();
                    }
                }

                if (msg.what == 0) {
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_no_sdcard);
                } else if(msg.what==3){
                    if(manager.mProDialog!=null && manager.mProDialog.isShowing()){
                        manager.mProDialog.dismiss();
                        manager.mProDialog=null;
                    }
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_net_error);
                }else if(msg.what==4) {
                    if(manager.mProDialog!=null && manager.mProDialog.isShowing()){
                        manager.mProDialog.dismiss();
                        manager.mProDialog=null;
                    }
                    ToastUtils.showMessage(manager.mContext,
                            R.string.update_download_no_space);
                }
                break;
            // download finished
            case 2:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    if (null != manager.downloadDialog && manager.downloadDialog.isShowing()) {
                        manager.downloadDialog.dismiss();
                    }
                }
                manager.installApk();
                break;
            // download progress
            case 1:
                if (manager.updateType != 3
                        && manager.updateType != 4
                        && manager.updateType != 2) {
                    manager.mProgress.setProgress(manager.progress);
                    manager.mProgressText.setText(manager.tmpFileSize + "/" + manager.apkFileSize);
                }
                break;
            default:
                break;
        }
    }

}
