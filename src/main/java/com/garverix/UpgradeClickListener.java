package com.garverix;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garverix.utils.UpgradeService;
import com.garverix.view.ConfirmDialog;

final class UpgradeClickListener implements View.OnClickListener {
    
    private MainActivityReceiver activity;
    private final ConfirmDialog dialog;

    /**
     * Version and Uri are read from the activity at click time, so the latest values go into the
     * service intent.
     */
    public final void onClick(View v) {
       
        Context context = activity.activity;

        String version = activity.activity.upgradeVersion;
        String uri = activity.activity.upgradeUri;
        
        Intent upgrade = new Intent("intent.extra.garverix.UPGRADE");
        upgrade.setClass(context, UpgradeService.class);
        upgrade.putExtra("Version", version);
        upgrade.putExtra("Uri", uri);
        context.startService(upgrade);
        
        // The dialog is closed only after the service has been started.
        dialog.dismiss();
    }

    UpgradeClickListener(MainActivityReceiver receiver, ConfirmDialog dialog) {
        activity = receiver;
        this.dialog = dialog;
    }
}
