package com.views;

import android.view.View;

/**
 * Receives the clicks on the buttons of a TabSwitcher.
 */
public interface ViewClickListener {
	/**
	 * Gets the tapped button, already checked when this runs.
	 */
	void onClick(View view);
}
