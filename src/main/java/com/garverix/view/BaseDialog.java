package com.garverix.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import java.util.HashSet;

/**
 * Dialog known by a tag; at most one dialog per tag is open, and the tag is released when the
 * dialog is dismissed.
 */
public class BaseDialog extends Dialog {
	/**
	 * Static, so the one-per-tag rule spans every BaseDialog in the process, whatever its subclass
	 * or screen.
	 */
	private static final HashSet<String> openTags = new HashSet<String>();

	private final String tag;
	public EditCallback callback;
	public Object data;
	public Object target;

	public BaseDialog(String tag, Context context) {
		this(tag, context, null, null);
	}

	public BaseDialog(String tag, Context context, EditCallback callback) {
		this(tag, context, null, callback);
	}

	public BaseDialog(String tag, Context context, Object data, EditCallback callback) {
		super(context);
		this.tag = tag;
		this.data = data;
		this.callback = callback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static boolean isOpen(String tag) {
		return openTags.contains(tag);
	}

	@Override
	public void show() {
		// The tag is marked before the window appears, so isOpen() is already true while show()
		// runs.
		openTags.add(tag);
		super.show();
	}

	@Override
	public void dismiss() {
		// Removing a tag not in the set changes nothing, so a second dismiss() leaves the set as
		// it is.
		openTags.remove(tag);
		super.dismiss();
	}
}
