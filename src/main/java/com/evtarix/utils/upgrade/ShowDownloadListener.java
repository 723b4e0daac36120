/*
 * The notice button for update types not handled elsewhere: it closes the notice and opens the
 * download dialog, which starts the download.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;

class ShowDownloadListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;

    ShowDownloadListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        manager.showDownloadDialog();
    }

}
