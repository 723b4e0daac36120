/*
 * Runs the update request off the UI thread and routes the result. A parsed Update goes to the
 * check handler as what 1. Any exception goes to the manager's message handler as DOWN_FAIL, which
 * closes the checking dialog and shows a network-error toast.
 */
package com.evtarix.utils.upgrade;

import android.os.Handler;
import android.os.Message;

import com.evtarix.utils.bean.Update;
import com.evtarix.utils.http.ApiClient;
import com.evtarix.utils.http.HttpUtils;

class UpdateRequestThread extends Thread {
    final UpdateManager manager;
    private final int reqType;
    private final Handler handler;

    UpdateRequestThread(final UpdateManager manager, final int reqType,
                               final Handler handler) {
        this.manager = manager;
        this.reqType = reqType;
        this.handler = handler;
    }
    @Override
    public void run() {
        // With no network at this point nothing is sent, so neither handler runs.
        if (HttpUtils.isConnNet(manager.mContext)) {
            Message msg = new Message();
            try {
                Update version = ApiClient.update(manager.mContext, reqType);
                msg.what = 1;
                msg.obj = version;
                handler.sendMessage(msg);
            } catch (Exception e) {
                UpdateManager.log.e(e);
                manager.mHandler.sendEmptyMessage(UpdateManager.DOWN_FAIL);
            }
        }
    }

}
