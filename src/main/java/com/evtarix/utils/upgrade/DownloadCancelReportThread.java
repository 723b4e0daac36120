/*
 * Reports status 2 for the current check id off the UI thread after the download dialog is
 * cancelled; any exception is logged and otherwise ignored.
 */
package com.evtarix.utils.upgrade;

import com.evtarix.utils.http.ApiClient;

class DownloadCancelReportThread extends Thread {
    final DownloadCancelListener owner;

    DownloadCancelReportThread(final DownloadCancelListener owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        try {
            ApiClient.updateUpload(owner.manager.mContext, owner.manager.reqType, owner.manager.mUpdate.getCheckId(), 2);
        } catch (Exception e) {
            UpdateManager.log.e(e);
        }
    }
}
