/*
 * Wraps a MapView and a Projection for the tracking map. It builds marker and waypoint items from
 * decimal degrees, converts between GeoPoints and screen pixels, and switches satellite mode. It
 * keeps one TrackPathOverlay and one LocationOverlay, each created on first use and reused by
 * later calls. It also owns a MapPointFilter built on the same MapView. release, resetTrack,
 * resetPoints and resetAll each clear a different part of this state.
 */
package com.garverix.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

/**
 * 地图控制工厂
 */
public final class MapViewControlFactory {
	/**
	 * Holds only what setSatelliteMode last set and is null until it is first called; isSatellite
	 * asks the MapView directly instead.
	 */
	private MapType mapMode = null;
	private MapView mapView = null;
	private Projection projection = null;

	private TrackPathOverlay trackOverlay = null;
	private LocationOverlay locationOverlay = null;

	private GeoPoint lastGeoPoint = null;
	private GeoPoint tempGeoPoint = null;
	private GeoPoint pendingGeoPoint = null;
	private GeoPoint anchorPoint = null;

	private MapPointFilter screenFilter = null;
	private Point tmpPoint = new Point();
	private float[] tmpPixels = new float[2];


	private Context context = null;


	/**
	 * The projection given here is used for this class's conversions, while screenFilter takes its
	 * own from mapView.getProjection().
	 */
	public MapViewControlFactory(MapView mapView, Projection projection, Context context) {
		this.context = context;
		this.mapView = mapView;
		this.projection = projection;
		this.screenFilter = new MapPointFilter(mapView);

		Log.i("MapViewControlFactory", "new is MapViewControl. ");
	}



	/**
	 * 按像素偏移一个坐标点
	 * 
	 * @param startPoint
	 * @param oX
	 * @param oY
	 * @return GeoPoint
	 */
	public final GeoPoint offsetGeoPoint(GeoPoint startPoint, int oX, int oY) {
		// set anchor
		this.anchorPoint = startPoint;

		// to pixel
		projection.toPixels(startPoint, tmpPoint);

		// The offset is in screen pixels at the current zoom. A start point drawn at pixel
		// (200,300) with oX 0 and oY -40 gives the GeoPoint under (200,260), which is 40 pixels
		// higher on screen.
		return projection.fromPixels(tmpPoint.x + oX, tmpPoint.y + oY);
	}

	/**
	 * 进行创建标记Marker
	 * 
	 * @param latitude
	 * @param longitude
	 * @param title
	 * @param snippet
	 * @param overlay
	 * @return OverlayItem
	 */
	public final OverlayItem createMarker(double latitude, double longitude, String title, 
			String snippet, MarkerOverlay overlay) {
		// Degrees become microdegrees by multiplying by 1e6, and the int cast truncates toward
		// zero, so 39.9042 becomes 39904200.
		pendingGeoPoint = new GeoPoint((int) (latitude * 1.0e6),(int) (longitude * 1.0e6));

		MarkerItem item = new MarkerItem(pendingGeoPoint, title, snippet, overlay);

		pendingGeoPoint = null;

		return item;
	}


	/**
	 * 获取或创建跟踪的线路
	 * 
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public final TrackPathOverlay getOrCreateTrackOverlay(double latitude, double longitude) {
		// create geo point

		lastGeoPoint = new GeoPoint((int) (latitude * 1.0e6),	(int) (longitude * 1.0e6));

		// create if needed
		if (trackOverlay == null) {
			// Later calls reuse this instance, so every caller gets the same overlay with one more
			// point added.
			trackOverlay = new TrackPathOverlay();
		}

		// Each call appends its point with no distance check; thinning points is left to
		// screenFilter.
		trackOverlay.addPoint(lastGeoPoint);
		return trackOverlay;
	}


	/**
	 *  更新LocationOverlay（跟踪到的位置标记）
	 * 
	 * @param location
	 * @param showComp
	 * @return
	 */
	public final LocationOverlay updateLocationOverlay(Location location, boolean showComp) {
		if (locationOverlay == null) {
			// The first call creates the overlay with this location, and later calls update that
			// same instance.
			locationOverlay = new LocationOverlay(context, location, showComp);
		} else {
			locationOverlay.updateLocation(location, showComp);
		}

		tempGeoPoint = null;
		return locationOverlay;
	}

	/**
	 * 创建一个路径点Item
	 * 
	 * @param latitude
	 * @param longitude
	 * @param title
	 * @param snippet
	 * @param overlay
	 * @return
	 */
	public final WayMarkItem createWaypointItem(double latitude, double longitude, String title, String snippet, WayMarkOverlay overlay) {
		pendingGeoPoint = new GeoPoint((int) (latitude * 1.0e6),(int) (longitude * 1.0e6));
		WayMarkItem item = new WayMarkItem(pendingGeoPoint, title, snippet, overlay);		
		pendingGeoPoint = null;

		return item;
	}


	public final void setSatelliteMode(boolean showSatellite) {
		this.mapView.setSatellite(showSatellite);
		// mapMode follows the flag passed in, not a value read back from the MapView.
		this.mapMode = showSatellite ? MapType.G_SATELLITE_MAP : MapType.G_NORMAL_MAP;
	}

	public final boolean isSatellite() {
		return this.mapView.isSatellite();
	}

	/**
	 * 坐标点转换为屏幕像素 [x, y]
	 * 
	 * @param geoPoint
	 * @return
	 */
	public final float[] toPixelArray(GeoPoint geoPoint) {
		projection.toPixels(geoPoint, tmpPoint);
		// The same array is returned on each call and overwritten by the next one, so callers must
		// copy the values if they need to keep them. After release the array is null, so this
		// method must not be called then.
		this.tmpPixels[0] = tmpPoint.x;
		this.tmpPixels[1] = tmpPoint.y;

		return tmpPixels;
	}

	public final MapType getMapMode() {
		return mapMode;
	}

	public final MapPointFilter getScreenFilter() {
		return screenFilter;
	}

	public final void release() {


		if (trackOverlay != null) {
			trackOverlay.release();
		}
		trackOverlay = null;

		if (locationOverlay != null) {
			locationOverlay.release();
		}
		locationOverlay = null;

		lastGeoPoint = null;
		tempGeoPoint = null;
		pendingGeoPoint = null;

		tmpPixels = null;
	}

	public final void resetTrack() {
		if (trackOverlay != null) {
			// The overlay instance is kept but emptied, so getOrCreateTrackOverlay goes on adding
			// to the same object.
			trackOverlay.clearPoints();
		}
		lastGeoPoint = null;
		tempGeoPoint = null;
		pendingGeoPoint = null;
	}

	public final void resetPoints() {
		lastGeoPoint = null;
		// Clearing the filter means its next isFarEnoughFromLast call accepts any point.
		screenFilter.clearLastPoint();
	}

	public final void resetAll() {
		if (trackOverlay != null) {
			trackOverlay.clearPoints();
		}

		lastGeoPoint = null;
		// Like resetTrack this empties the track; like resetPoints it clears the filter's last
		// point.
		screenFilter.clearLastPoint();
	}
}
