/*
 * Handles the notice button for update type 5. It opens WebActivity with apkUrl under the "url"
 * extra and "landscape" under "screenType", so the update is shown as a page rather than
 * downloaded.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;
import android.content.Intent;

import com.evtarix.utils.common.WebActivity;

class WebPageListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;

    WebPageListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(manager.mContext, WebActivity.class);
        intent.putExtra("url", manager.apkUrl);
        intent.putExtra("screenType","landscape");
        manager.mContext.startActivity(intent);
    }

}
