/*
 * Reports status 3 for the current check id off the UI thread whenever the download throws,
 * including on an MD5 mismatch; exceptions are only logged.
 */
package com.evtarix.utils.upgrade;

import com.evtarix.utils.http.ApiClient;

class DownloadErrorReportThread extends Thread {
    final DownloadRunnable owner;

    DownloadErrorReportThread(final DownloadRunnable owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        try {
            ApiClient.updateUpload(owner.manager.mContext, owner.manager.reqType, owner.manager.mUpdate.getCheckId(), 3);
        } catch (Exception e) {
            UpdateManager.log.e(e);
        }
    }

}
