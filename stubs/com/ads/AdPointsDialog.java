package com.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's points dialog: a plain dialog that says offers are not available;
 * a tap outside or Back closes it.
 */
public class AdPointsDialog extends Dialog {

	public AdPointsDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(context);
		text.setPadding(24, 24, 24, 24);
		text.setText("Ad offers are not available.");
		setContentView(text);
		setCanceledOnTouchOutside(true);
	}
}
