package com.garverix.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Bubble of items from a layout, shown in a popup window below the view it is anchored to; a tap
 * outside or Back closes it.
 */
public class BubblePanel {
	private final View anchor;
	private final PopupWindow popup;
	private View contentView;

	public BubblePanel(View anchor) {
		this.anchor = anchor;
		popup = new PopupWindow(anchor.getContext());
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets outside taps and Back close the popup on older Android
		// versions; transparent, so the layout draws its own bubble.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		// Focusable, so Back goes to the popup and closes it instead of reaching the activity.
		popup.setFocusable(true);
	}

	public void setLayout(int layoutId) {
		contentView = LayoutInflater.from(anchor.getContext()).inflate(layoutId, null);
		popup.setContentView(contentView);
	}

	/** Sets the listener on every clickable item of the layout. */
	public void setOnItemClickListener(View.OnClickListener listener) {
		// Needs setLayout() first; before it contentView is null.
		setItemListener(contentView, listener);
	}

	/**
	 * A clickable group gets the listener and its children are still visited, so nested clickable
	 * items get it too.
	 */
	private static void setItemListener(View view, View.OnClickListener listener) {
		if (view.isClickable()) {
			view.setOnClickListener(listener);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setItemListener(group.getChildAt(i), listener);
			}
		}
	}

	public View findView(int id) {
		return contentView.findViewById(id);
	}

	public void show() {
		// Placed under the anchor, aligned to its left edge.
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
