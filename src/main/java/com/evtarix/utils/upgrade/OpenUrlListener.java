/*
 * Handles the notice button for update type 4. It does not download; it hands apkUrl to an
 * activity that can view that URI through an ACTION_VIEW intent, and nothing is reported.
 */
package com.evtarix.utils.upgrade;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenUrlListener implements android.content.DialogInterface.OnClickListener {
    final UpdateManager manager;

    OpenUrlListener(final UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Uri uri = Uri.parse(manager.apkUrl);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        manager.mContext.startActivity(it);
    }

}
