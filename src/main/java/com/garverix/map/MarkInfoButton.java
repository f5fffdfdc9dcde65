package com.garverix.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.garverix.MainActivity;
import com.garverix.PageType;
import com.garverix.R;
import com.garverix.view.BubblePanel;

/**
 * MarkInfoButton is a button which passes its clicks and the toolbar clicks on to the main activity.
 */
public class MarkInfoButton extends Button implements View.OnClickListener {
	private String tag = "MarkInfoButton";
	private BubblePanel infoPanel = null;
	
	/**
	 * Instantiates a new MarkInfoButton
	 * 
	 * @param context
	 * @param attrs
	 */
	public MarkInfoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View btnPressed) {
		// Clicks on this button itself go to the main activity as a tab click; any other view
		// routed here is treated as a toolbar item.
		if (btnPressed.getId() == getId()) {
			// Nothing happens when no main activity instance exists.
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().onTabClick(btnPressed);
			}
		} else {
			if (MainActivity.getInstance() != null) {
				switch (btnPressed.getId()) {
				case R.id.rl_toolbar_tracklist:
					MainActivity.getInstance().showPage(PageType.TRACKS);
					break;
				case R.id.rl_toolbar_waymark:
					MainActivity.getInstance().onWayMarkClick();
					break;
				case R.id.rl_toolbar_photomark:
					MainActivity.getInstance().openPhotoMark();
					break;
				// Toolbar ids other than the three handled ones are ignored.
				default:
					break;
				}
			}
		}
	}
}
