/*
 * Reports status 0 for the current check id off the UI thread, started once the downloaded file
 * has passed its MD5 check; exceptions are only logged.
 */
package com.evtarix.utils.upgrade;

import com.evtarix.utils.http.ApiClient;

class DownloadCompleteReportThread extends Thread {
    final DownloadRunnable owner;

    DownloadCompleteReportThread(final DownloadRunnable owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        try {
            ApiClient.updateUpload(owner.manager.mContext, owner.manager.reqType, owner.manager.mUpdate.getCheckId(), 0);
        } catch (Exception e) {
            UpdateManager.log.e(e);
        }
    }

}
