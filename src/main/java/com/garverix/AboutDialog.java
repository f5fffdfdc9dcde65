package com.garverix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the application's name and version; OK closes it.
 */
final class AboutDialog extends Dialog {

	AboutDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.tv_about_version)).setText(getContext().getString(
				R.string.about_version, App.getInstance().getVersionName()));
		findViewById(R.id.bt_about_ok).setOnClickListener(new AboutDialogClickListener(this));
	}
}
