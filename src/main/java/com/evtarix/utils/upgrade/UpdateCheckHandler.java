/*
 * Receives the result of the update request on the handler's thread and decides what the user
 * sees. A message with what 1 carries an Update. The update goes ahead when the reply offers one,
 * the network is up and its version code is above the installed one. The reply's fields are then
 * copied into the manager for the dialogs, listeners and download to read, and the notice may be
 * shown. Otherwise, when the check was user-visible, a latest or fail dialog appears.
 */
package com.evtarix.utils.upgrade;

import android.os.Handler;
import android.os.Message;

import com.evtarix.utils.bean.Update;
import com.evtarix.utils.http.HttpUtils;

class UpdateCheckHandler extends Handler {
    final UpdateManager manager;
    private final boolean isShowMsg;

    UpdateCheckHandler(final UpdateManager manager, final boolean isShowMsg) {
        this.manager = manager;
        this.isShowMsg = isShowMsg;
    }
    @Override
    public void handleMessage(Message msg) {

        // The checking dialog exists only for visible checks, so it is closed and cleared here
        // before any other dialog opens.
        if (isShowMsg) {
            if (null != manager.mProDialog && manager.mProDialog.isShowing()) {
                manager.mProDialog.dismiss();
                manager.mProDialog = null;
            }
        }
        if (msg.what == 1) {
            manager.mUpdate = (Update) msg.obj;
            if (null != manager.mUpdate && manager.mUpdate.isUpdate()
                    && HttpUtils.isConnNet(manager.mContext)) {
                // Only a strictly higher server version counts: installed 12 against server 13
                // goes ahead, while 13 against 13 falls through to the latest dialog.
                if (manager.curVersionCode < manager.mUpdate.getVersionCode()) {
                    manager.apkUrl = manager.mUpdate.getDownloadUrl();
                    manager.updateMsg = manager.mUpdate.getUpdateLog();
                    manager.saveName = manager.mUpdate.getSaveName();
                    manager.title = manager.mUpdate.getTitle();
                    manager.updateType = manager.mUpdate.getUpdateType();
                    manager.downNet = manager.mUpdate.getDownNet();
                    manager.md5 = manager.mUpdate.getMd5();
                    manager.isUpload = manager.mUpdate.isUpload();
                    // downNet 0 always shows the notice; 3 needs network type 1 to 4, 2 needs 3 or
                    // 4, and 1 needs 4. Any other value shows nothing.
                    int networkType = HttpUtils.getNetWorkType(manager.mContext);
                    // the allowed download network decides whether the notice is shown
                    if (manager.mUpdate.getDownNet() == 0) {
                        manager.showNoticeDialog();
                    }else if(manager.mUpdate.getDownNet()==3){
                        if(networkType==1 || networkType== 2
                                || networkType==3 || networkType==4){
                            manager.showNoticeDialog();
                        }
                    }else if(manager.mUpdate.getDownNet()==2){
                        if(networkType==3 || networkType== 4){
                            manager.showNoticeDialog();
                        }
                    }else if(manager.mUpdate.getDownNet()==1){
                        if(networkType==4){
                            manager.showNoticeDialog();
                        }
                    }
                } else {
                    if (isShowMsg) {
                        manager.showLatestOrFailDialog(UpdateManager.DIALOG_TYPE_LATEST);
                    }
                }
            } else {
                if (isShowMsg) {
                    manager.showLatestOrFailDialog(UpdateManager.DIALOG_TYPE_LATEST);
                }
            }
        } else {
            if (isShowMsg) {
                manager.showLatestOrFailDialog(UpdateManager.DIALOG_TYPE_FAIL);
            }
        }
    }

}
