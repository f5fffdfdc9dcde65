package com.garverix.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Help shown over the whole screen from a help layout; a tap anywhere goes to its click
 * listener.
 */
public class HelpDialog extends Dialog {
	private final View contentView;

	public HelpDialog(Context context, int layoutId) {
		// The translucent, title-less theme lets the screen behind show through around the help
		// layout.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		contentView = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(contentView);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		// Set on the inflated root, so a tap taken by a clickable child never reaches it.
		contentView.setOnClickListener(listener);
	}
}
