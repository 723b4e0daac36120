/*
 * Reports status 2 for the current check id off the UI thread when the user postpones the update;
 * exceptions are only logged.
 */
package com.evtarix.utils.upgrade;

import com.evtarix.utils.http.ApiClient;

class LaterReportThread extends Thread {
    final LaterListener owner;

    LaterReportThread(final LaterListener owner) {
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
