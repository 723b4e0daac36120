/*
 * Handles the notice button shown when the update type is 2: it closes the notice, shows a toast,
 * and starts the download in the background without the progress dialog.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;

import com.evtarix.mtFightLand.R;
import com.evtarix.utils.toast.ToastUtils;

class AutoDownloadListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;

    AutoDownloadListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ToastUtils.showMessage(manager.mContext,
                R.string.update_download_auto);
        manager.downloadApk();
    }

}
