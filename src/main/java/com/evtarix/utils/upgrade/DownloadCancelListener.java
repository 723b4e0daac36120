/*
 * Handles cancellation of the download dialog, which is possible only when the update type is not
 * 1. It stops the download loop through interceptFlag and reports status 2.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;

class DownloadCancelListener implements android.content.DialogInterface.OnCancelListener {
    final UpdateManager manager;

    DownloadCancelListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        manager.interceptFlag = true;
        if (manager.isUpload) {
            new DownloadCancelReportThread(this).start();
        }
    }

}
