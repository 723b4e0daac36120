/*
 * Handles the notice's negative button. It closes the notice, reports status 2 when reporting is
 * on, and stores today as the update time, which makes showNoticeDialog skip the notice for the
 * rest of the day.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;

import com.evtarix.utils.common.DateUtil;
import com.evtarix.utils.data.UpdateData;

class LaterListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;
    private final UpdateData appConfig;

    LaterListener(final UpdateManager manager, final UpdateData appConfig) {
        this.manager = manager;
        this.appConfig = appConfig;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (manager.isUpload) {
            new LaterReportThread(this).start();
        }
        appConfig.setUpdateTime(DateUtil.getCurrentDay());
    }

}
