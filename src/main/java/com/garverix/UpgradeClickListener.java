/*
 * On confirm, starts UpgradeService with the action intent.extra.garverix.UPGRADE and extras
 * Version and Uri. Both values come from the main activity's upgradeVersion and upgradeUri at
 * click time. The dialog is then dismissed.
 */
package com.garverix;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garverix.utils.UpgradeService;
import com.garverix.view.ConfirmDialog;

final class UpgradeClickListener implements View.OnClickListener {
    
    private MainActivityReceiver receiver;
    private final ConfirmDialog dialog;

    public final void onClick(View v) {
       
        Context context = receiver.activity;

        String version = receiver.activity.upgradeVersion;
        String uri = receiver.activity.upgradeUri;
        
        Intent upgrade = new Intent("intent.extra.garverix.UPGRADE");
        upgrade.setClass(context, UpgradeService.class);
        upgrade.putExtra("Version", version);
        upgrade.putExtra("Uri", uri);
        context.startService(upgrade);
        
        dialog.dismiss();
    }

    UpgradeClickListener(MainActivityReceiver receiver, ConfirmDialog dialog) {
        this.receiver = receiver;
        this.dialog = dialog;
    }
}
