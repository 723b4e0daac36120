/*
 * Handles the download dialog's negative button. It sets interceptFlag so the download loop stops
 * after its current chunk, quits the app for type 1, and reports status 2 when reporting is on.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;

import com.gmogame.inf.PayInf;

class CancelDownloadListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;

    CancelDownloadListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        manager.interceptFlag = true;
        // cancelling a forced update quits the app
        if (manager.updateType == 1) {
            PayInf.exit();
            System.exit(0);
        }
        if (manager.isUpload) {
            new CancelReportThread(this).start();
        }
    }
}
