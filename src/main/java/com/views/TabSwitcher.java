package com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A row of radio buttons used as tabs: a tapped button becomes checked and is handed to the
 * ViewClickListener; check(int) alone changes the checked button without telling the listener.
 */
public class TabSwitcher extends RadioGroup implements View.OnClickListener {

	private ViewClickListener listener = null;

	public TabSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the listener on every button the switcher holds, so call it after the layout is
	 * inflated.
	 */
	public final void setViewClickListener(ViewClickListener listener) {
		this.listener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			// Replaces each button's own click listener; the button still checks itself on a tap.
			// Buttons added later are not covered.
			getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	public final void onClick(View view) {
		// With no listener the tap is dropped, but the button has still been checked.
		if (listener != null) {
			listener.onClick(view);
		}
	}
}
