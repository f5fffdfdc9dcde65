/*
 * A panel with zoom in and zoom out buttons and previous and next mark buttons. Zoom clicks act on
 * the MapView given by setMapView, and every zoom that actually happens is reported through the
 * listener's onReset. Mark clicks send a step of -1 or +1 to onIndexChanged. setMapView and
 * setListener must both be called before the first click. The static instance points at the most
 * recently constructed control.
 */
package com.garverix.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.MapView;
import com.garverix.App;
import com.garverix.R;
import com.garverix.utils.LogCategory;

/**
 * ZoomControl
 */
public class ZoomControl extends LinearLayout implements View.OnClickListener {

	private static ZoomControl instance = null;

	private View 
	zoomUpButton = null, 
	zoomDownButton = null, 
	markPrevButton = null,
	markNextButton = null;

	private MapView mapView = null;
	private LinearLayout zoomPanel = null, markPanel = null;
	private View rootView = null;
	private MapEventListener listener = null;
	private int[] tmpLocation = new int[2];

	public ZoomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		logDebug("ZoomControl init");

		instance = this;
		// With attachToRoot set to true, inflate returns this control itself, so rootView is the
		// whole panel.
		rootView = LayoutInflater.from(context).inflate(R.layout.map_zoom, this, true);

		markPanel = (LinearLayout)rootView.findViewById(R.id.lin_mark);
		zoomPanel = (LinearLayout)rootView.findViewById(R.id.lin_zoom);

		zoomUpButton = rootView.findViewById(R.id.bt_zoom_up);
		zoomDownButton = rootView.findViewById(R.id.bt_zoom_down);
		markPrevButton = rootView.findViewById(R.id.bt_mark_prev);
		markNextButton = rootView.findViewById(R.id.bt_mark_next);

		zoomUpButton.setOnClickListener(this);
		zoomDownButton.setOnClickListener(this);
		markPrevButton.setOnClickListener(this);
		markNextButton.setOnClickListener(this);

		logDebug("ZoomControl init");
	}

	public static ZoomControl getInstance() {
		return instance;
	}


	private static void logDebug(String message) {
		App.getInstance().getLogger().debug(LogCategory.TrackMapActivity, message);
	}

	public final void setMapView(MapView view) {
		mapView = view;
	}
	
	public final void setListener(MapEventListener listener) {
		this.listener = listener;
	}
	
	public final void setMarkPanelVisible(boolean visible) {
		// Only calls setVisibility when the requested state differs from the panel's own visibility.
		if (visible && markPanel.getVisibility() != VISIBLE  || !visible && markPanel.getVisibility() == VISIBLE) {
			// INVISIBLE keeps the mark panel's space in the layout.
			markPanel.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}
	
	public final void showZoomIfMarkPanelHidden() {
		// isShown is false when the panel or any of its ancestors is hidden, so a hidden control
		// makes itself visible again here.
		if (!markPanel.isShown()) {
			rootView.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onClick(View btnPressed) {

		// A button stays selected only after a click was refused at its zoom limit, and the next
		// click of any button clears that state.
		if (zoomUpButton.isSelected()) {
			zoomUpButton.setSelected(false);
		}

		if (zoomDownButton.isSelected()) {
			zoomDownButton.setSelected(false);
		}

		// map view action
		switch (btnPressed.getId()) {

		case R.id.bt_zoom_down:

			// Zooming out stops at level 2: at level 2 or lower nothing changes and the button is
			// marked selected instead.
			if (mapView.getZoomLevel() <= 2) {
				zoomDownButton.setSelected(true);
				break;
			}


			// min 2
			mapView.getController().zoomOut();

			// This is called only after a zoom has actually happened.
			listener.onReset();

			break;

		case R.id.bt_zoom_up:

			// Zooming in stops one level below the maximum, so with a maximum of 21 a click at
			// level 20 is refused.
			if (mapView.getZoomLevel() >= mapView.getMaxZoomLevel() - 1) {
				zoomUpButton.setSelected(true);
				break;
			}

			mapView.getController().zoomIn();

			listener.onReset();

			break;

		case R.id.bt_mark_prev:
			// The mark buttons send a step rather than an index: -1 for the previous mark and +1
			// for the next.
			listener.onIndexChanged(-1);
			break;
		case R.id.bt_mark_next:
			listener.onIndexChanged(1);
			break;

		}
	}

}
