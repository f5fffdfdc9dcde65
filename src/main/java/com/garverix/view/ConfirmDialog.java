/*
 * Builds the dialog from the confirm_dialog layout and keeps its title, message and three button
 * views. The static create is the only way in, and it checks the tag registry kept by BaseDialog.
 * The setters then write text into those views, and the button setters all go through setButton.
 */
package com.garverix.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garverix.R;

/**
 * Question dialog with a title, a message and up to three buttons; a button shows only once it
 * has a listener.
 */
public class ConfirmDialog extends BaseDialog {
	private final TextView titleView;
	private final TextView messageView;
	private final Button positiveButton;
	private final Button secondButton;
	private final Button negativeButton;

	/**
	 * The views are looked up only after setContentView, because before it findViewById has no
	 * layout to search.
	 */
	private ConfirmDialog(String tag, Context context) {
		super(tag, context);
		setContentView(R.layout.confirm_dialog);
		titleView = (TextView) findViewById(R.id.tv_confirm_title);
		messageView = (TextView) findViewById(R.id.tv_confirm_message);
		positiveButton = (Button) findViewById(R.id.bt_confirm_positive);
		secondButton = (Button) findViewById(R.id.bt_confirm_second);
		negativeButton = (Button) findViewById(R.id.bt_confirm_negative);
	}

	/** Returns null while a dialog with this tag is open. */
	public static ConfirmDialog create(String tag, Context context) {
		// A tag is registered only in show, so two create calls before either dialog is shown both
		// return a dialog.
		if (isOpen(tag))
			return null;
		return new ConfirmDialog(tag, context);
	}

	/**
	 * The title is written into the layout's own view, since BaseDialog removes the window title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	public void setMessage(int messageId) {
		messageView.setText(messageId);
	}

	public void setMessageGravity(int gravity) {
		messageView.setGravity(gravity);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		setButton(positiveButton, textId, listener);
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setButton(negativeButton, textId, listener);
	}

	/**
	 * The second button's label is always R.string.pub_no; only its listener varies.
	 */
	public void setSecondListener(View.OnClickListener listener) {
		setButton(secondButton, R.string.pub_no, listener);
	}

	private static void setButton(Button button, int textId, View.OnClickListener listener) {
		button.setText(textId);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}
}
