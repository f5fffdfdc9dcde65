/*
 * Closing the map help dialog takes two taps. The first tap only sets the activity's
 * dismissHintShown flag and shows a toast hint. A later tap sets the help flag in the app and
 * dismisses the dialog. The flag is kept on the activity, so every listener built on that activity
 * sees it.
 */
package com.garverix;

import android.view.View;
import android.widget.Toast;

import com.garverix.view.HelpDialog;

final class MapHelpClickListener implements View.OnClickListener {

    private MainActivity activity;
	private final HelpDialog dialog;

    MapHelpClickListener(MainActivity activity, HelpDialog dialog) {
        this.activity = activity;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    	if (activity.dismissHintShown) {
			App.getInstance().initFlag("R.layout.track_map_help");
			dialog.dismiss();
		} else {
			activity.dismissHintShown = true;
			Toast.makeText(activity, R.string.help_map_dismiss, Toast.LENGTH_SHORT).show();
		}
    }
}
