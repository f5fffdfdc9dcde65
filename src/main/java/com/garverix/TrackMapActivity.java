/*
 * Shows a recording or browsed track on a map, with its path, its photo, way and point marks, the
 * current location, popups for the selected item and a three-slot statistics panel. onCreate
 * builds the popups and overlays, restores saved map settings and starts markLoader on the browse
 * track or on the recording track. Loaded marks come back through onMarkSelected, drawMark and the
 * add/remove/update methods. Each mark goes into one of three overlays (photos also into
 * photoMarks), and markIndexList keeps its id, type and position there for navigation and removal.
 * Location updates run through onLocationUpdate into updateLocation, which moves the location
 * overlay and recenters according to MapState flags. The static instance is set by the constructor
 * and cleared in onDestroy, so every static accessor can return null.
 */
package com.garverix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.AdController;
import com.ads.AdPointsDialog;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.garverix.data.MapState;
import com.garverix.data.MarkExtend;
import com.garverix.data.MarkIndex;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackInfo;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.listener.RotationListener;
import com.garverix.sensor.CompassHeadingSource;
import com.garverix.map.LocationOverlay;
import com.garverix.map.MapPointFilter;
import com.garverix.map.MapType;
import com.garverix.map.MapViewControlFactory;
import com.garverix.map.MarkExtendItem;
import com.garverix.map.MarkerOverlay;
import com.garverix.map.SelectableMarkerOverlay;
import com.garverix.map.TrackPathOverlay;
import com.garverix.map.TrackerBaseInfo;
import com.garverix.map.WayMarkItem;
import com.garverix.map.WayMarkOverlay;
import com.garverix.map.ZoomControl;
import com.garverix.utils.GpsControl;
import com.garverix.utils.LogCategory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Package-private fields and the static helpers that take the activity as their first argument let
 * the listener, runnable and callback objects created here with this read and change its state
 * from within the package.
 */
public class TrackMapActivity extends MapActivity 
	implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Set by the constructor and reset to null in onDestroy, so getInstance returns null before
	 * creation and after destruction.
	 */
	private static TrackMapActivity instance = null;
	/**
	 * Both log helpers tag each message with the TrackMapActivity category of the app-wide logger.
	 */
	private static void logDebug(String msg) { 
		App.getInstance().getLogger().debug(LogCategory.TrackMapActivity, msg); 
	}
	private static void logInfo(String msg) { 
		App.getInstance().getLogger().info(LogCategory.TrackMapActivity, msg);
	}
	/**
	 * The index stored here is the mark's position inside its own overlay (or photoMarks), not its
	 * position in markIndexList; removeMarkIndex shifts it down when an earlier item of the same
	 * type is removed.
	 */
	private static MarkIndex createMarkIndex(TrackMark mark, int index){
		MarkIndex markIndex = new MarkIndex();
		markIndex.setMarkId(mark.getId());
        markIndex.setType(mark.getType());
        markIndex.setIndex(index);
        return markIndex;
	}
	/**
	 * refreshMarkAddress treats true as "needs an address query", so marks in status 1
	 * (getMarkAddressText then shows the stored address), status 3 (shown with the waiting text)
	 * or status -1 are left unchanged.
	 */
	private static boolean isValidAddressStatus(int addressStatus) {
		return addressStatus != 1 
			&& addressStatus != 3 
			&& addressStatus != -1;
	}
	
	/**
	 * Set in onCreate from the screen size class: 0 and 5 on larger screens, 0 and 50 otherwise.
	 */
	private int paddingX, paddingY;
	private int screenWidth = 0; 
	private int screenHeight = 0;
	/**
	 * Pixel offsets of the photo, way and promat popups from their anchor point in
	 * MapView.LayoutParams; onCreate sets offsetY to -61 on larger screens and -41 otherwise.
	 */
	int offsetX, offsetY;
	/**
	 * Pixel shift applied through offsetGeoPoint to the point the map animates to when a mark
	 * popup opens; onCreate and onConfigurationChanged choose markOffsetY by orientation and
	 * screen size.
	 */
	int markOffsetX = 0;
	int markOffsetY = -50;
	/**
	 * Same kind of pixel shift, used only by showLocationPopup when it animates to the location
	 * point.
	 */
	private int centerOffsetX = 0;
	private int centerOffsetY = 0;
	
	/**
	 * The order here is the index that addMarkOverlay receives as iconIndex. 0 is start, 1 photo, 2
	 * way, 3 end and 4 pause, and loadDrawables copies this order into markerDrawables.
	 */
	private int[] markerIconIds = {
		R.drawable.mark_start_flag,
		R.drawable.mark_photo_flag,
        R.drawable.mark_way_flag,
        R.drawable.mark_end_flag,
        R.drawable.mark_pause_flag
	};
	/**
	 * Filled by loadDrawables in the order of markerIconIds; onDestroy sets it to null, which is
	 * why addMarkOverlay checks it before picking an icon.
	 */
	private Drawable[] markerDrawables = null;
	/**
	 * Decoded in loadDrawables and recycled in onDestroy.
	 */
	private Bitmap locationBitmap = null;
	/**
	 * overlays is the MapView's own list, so adding or removing entries changes what is drawn; the
	 * map draws them in list order, making index 0 the bottom layer.
	 */
	MapView mapView = null;
	List overlays = null;
	private Projection projection = null;
	private MapController mapController = null;
	private SharedPreferences sysPrefs = null;
	/**
	 * Zoom level last seen by onZoomChanged; onCreate replaces the initial 16 with the saved
	 * value, and -1 would make the next check just re-read it.
	 */
	private int zoomLevel = 16;
	
	/**
	 * Builds path, location and marker items, converts points to pixels and supplies the screen
	 * filter kept in mapBoundsChecker.
	 */
	MapViewControlFactory trackOverlayManager = null;
	/**
	 * Answers whether a point is on screen and whether it lies near the map center; both decide
	 * whether marks are drawn and whether the map recenters.
	 */
	private MapPointFilter mapBoundsChecker = null;
	
	/**
	 * Parallel to photoOverlay: addPhotoMark appends to both and removePhotoMark removes the same
	 * index from both, so index i names the same photo in each.
	 */
	ArrayList photoMarks = null;
	/**
	 * The three mark overlays (photos, way marks, and start/end/pause/resume marks) that
	 * setMarkOverlaysVisible adds to or removes from the map together.
	 */
	MarkerOverlay photoOverlay = null;
	WayMarkOverlay wayOverlay = null;
	/**
	 * Items here carry the mark id as their title, which removeMark compares against, and a
	 * MarkExtend with the mark's data.
	 */
	SelectableMarkerOverlay pointOverlay = null;
	/**
	 * The path overlay last returned by getOrCreateTrackOverlay; its point count decides whether
	 * photo and way marks still extend the path.
	 */
	private TrackPathOverlay lineOverlay = null;
	/**
	 * Created on the first updateLocation call and added to overlays once; later calls only update
	 * it.
	 */
	private LocationOverlay locationOverlay = null;
	/**
	 * Source of the browse track, the recording track, the record mode and the current location
	 * for every decision here.
	 */
	private TrackControl trackRecorder = null;
	/**
	 * Shared flags and positions: current, start and end coordinates, follow and lock flags, the
	 * selected mark and the navigation cursor.
	 */
	MapState mapState = null;
	
	private TrackerBaseInfo infoPanel = null;
	ZoomControl zoomControl = null;
	/**
	 * Loads the marks of a track through startTrack and is also used as a Handler, receiving
	 * message 1 with prompt text and message 2 with a bitmap.
	 */
	private TrackMapController markLoader = null;
	private SharedPreferences settingsPrefs = null;
	private CommunicationControl sharedState = null;
	
	private LinearLayout trackExpander = null;
	View trackPopupView = null;
	private ImageView trackPhotoView = null;
	private ProgressBar trackLoadingBar = null;
	private TextView trackTimeText = null;
	private TextView trackAddressText = null;
	/**
	 * dateFormat parses mark times in isJustCreated; timeFormat writes the end time in drawMark.
	 */
	private SimpleDateFormat dateFormat = null;
	private SimpleDateFormat timeFormat;
	/**
	 * Bitmap currently shown in the photo popup; showPhotoMark drops the reference before
	 * requesting the next photo.
	 */
	private Bitmap photoBitmap = null;
	private LinearLayout trackEditLayout = null;
	
	private LinearLayout wayExpander = null;
	View wayPopupView = null;
	private LinearLayout wayEditLayout = null;
	private TextView wayAddressText = null;
	private TextView wayTimeText = null;
	
	private LinearLayout promatExpander = null;
	View promatPopupView = null;
	private LinearLayout promatEditLayout = null;
	private TextView promatNameText = null;
	private TextView promatTimeText = null;
	private TextView promatAddressText = null;
	
	View locationPopupView = null;
	private TextView locationContentText = null;
	private TextView locationLatitudeText = null;
	private TextView locationLongitudeText = null;
	private TextView locationAltitudeText = null;
	private Button locationCenterButton = null;

	private LinearLayout mapPromptLayout = null;
	
	/**
	 * One MarkIndex per mark on the map, in the order marks were added; getNextMark walks it by
	 * position and removeMarkIndex binary-searches it by mark id, so ids must ascend in add order.
	 */
	ArrayList markIndexList = null;
	/**
	 * Ids of marks whose removal was asked before they were found, kept sorted ascending;
	 * addPhotoMark and addWayMark consume an entry and skip that mark.
	 */
	private ArrayList missingMarkIds = null;
	GpsControl gpsControl = null;
	/**
	 * Set in onDestroy; exitBrowse shows its toast only while this is still false.
	 */
	private boolean exiting = false;
	private CompassHeadingSource orientationListener = null;
	private RotationListener rotationListener = null;
	/**
	 * Orientation from the last configuration read; isLandscape and isPortrait compare against it.
	 */
	private int orientation = 0;
	private ProgressDialog loadingDialog = null;
	/**
	 * While false, the next mark onMarkSelected handles in track mode gets DIRECT_CENT3SEC and a
	 * forced reload; refreshOverlayState and a hidden map set it back to false.
	 */
	private boolean centerPending = false;
	/**
	 * Point computed by onMarkSelected for onDelayedCenter; it stays null unless that method's
	 * follow test ran, and null makes both centering calls do nothing.
	 */
	private GeoPoint pendingPoint = null;
	double currentLatitude;
	double currentLongitude;
	
	/**
	 * One listener instance shared by the photo, point and way overlays.
	 */
	private ItemizedOverlay.OnFocusChangeListener focusListener = new MapFocusChangeListener(this);
	/**
	 * Centering codes returned by onMarkSelected and consumed by onDelayedCenter: 500 animates,
	 * 300 and 350 jump directly, and any other value, including the 0 or 1 chosen by zoom, leaves
	 * the map alone.
	 */
	private static final int DIRECT_CENTER = 300;
	private static final int DIRECT_CENT3SEC = 350;
	private static final int DIRECT_CENTSMOOTH = 500;
	private static final int DIRECT_NONE = 0;
	
	/**
	 * Created in onCreate, which posts delayedTask on it once, delayMillis (300 ms) later.
	 */
	private Handler uiHandler = null;
	private int delayMillis = 300;
	private Runnable delayedTask = new TrackMapRefreshRunnable(this);
	private View pointAreaView;
	private TextView pointsText;
	
	/**
	 * Each new instance replaces the static reference, so getInstance always returns the most
	 * recently constructed activity until onDestroy clears it.
	 */
	public TrackMapActivity() {
		instance = this;
	}

	public static TrackMapActivity getInstance() {
		return instance;
	}
	
	/**
	 * True only when the main activity exists, its current page is MAP and no PictureViewActivity
	 * instance is alive.
	 */
	public static boolean isMapShowing() {
		return MainActivity.getInstance() != null && MainActivity.getInstance().getCurrentPage() == PageType.MAP 
			&& PictureViewActivity.getInstance() == null; 
	}
	
	/**
	 * Must run before the overlays are built in onCreate, because their constructors take
	 * markerDrawables entries 0 to 2.
	 */
	private void loadDrawables() {
		markerDrawables = new Drawable[markerIconIds.length];
		for (int i = 0; i < markerDrawables.length; i++) {
			markerDrawables[i] = getResources().getDrawable(markerIconIds[i]);
		}
		locationBitmap = BitmapFactory.decodeResource(
			getResources(), R.drawable.mylocation);
	}

	/**
	 * Called on every touch release; it reloads only the path points (READ_MARK_POINT) when the
	 * zoom has changed since the last check. Example: stored 16, user zooms to 17, the marks
	 * reload and 17 is stored, and a later tap at 17 does nothing.
	 */
	final void onZoomChanged() { 
		if (mapView != null) {
			// A stored -1 is replaced by the current zoom, so that check never triggers a reload
			// by itself.
			if (zoomLevel == -1) {
				zoomLevel = mapView.getZoomLevel();
			}
			if (trackRecorder != null 
				&& zoomLevel != mapView.getZoomLevel()) {
				TrackInfo curTrack = trackRecorder.getBrowseTrack();
				TrackInfo recTrack = trackRecorder.getRecordingTrack();
				if (curTrack != null || recTrack != null) {
					// A browse track different from the recording track wins; otherwise the
					// recording track reloads (browse and recording can be the same object).
					if (curTrack != null && curTrack != recTrack) {
						loadMarkData(trackRecorder.getBrowseTrack().getTrackTime(), 
                            MarkReadMode.READ_MARK_POINT);
					} else {
						loadMarkData(trackRecorder.getRecordingTrack().getTrackTime(), 
                            MarkReadMode.READ_MARK_POINT);
					}
				} else if (overlays.size() > 0) {
					// No track at all, but overlays remain, so only the path overlay is reset.
					trackOverlayManager.resetTrack();
				}
				// Stored only inside the trackRecorder check, so with no recorder the next call
				// compares against the old value again.
				zoomLevel = mapView.getZoomLevel();
			}
		}
	}
	
	/**
	 * Extends or picks the path overlay at the given point and returns 0, or returns -1 without
	 * touching it. Only type 0 path points are filtered: an off-screen one is skipped unless it
	 * equals the current position stored in mapState.
	 */
	private int selectMarkAt(double latitude, double longitude, int markType) {
		if (((markType == 0) 
			&& !mapBoundsChecker.isOnScreen(toGeoPoint(latitude, longitude))) 
			&& !(mapState.getLatitude() == latitude && mapState.getLongitude() == longitude)) {   //不在可显示区域
			return -1;
		}
		// The manager may return null; only a non-null overlay is moved to index 0 so every mark
		// and the location draw above the path.
		lineOverlay = trackOverlayManager.getOrCreateTrackOverlay(latitude, longitude);
		if (lineOverlay != null 
			&& (overlays.size() <= 0 || overlays.get(0) != lineOverlay)) {
			overlays.remove(lineOverlay);
			overlays.add(0, lineOverlay);
		}
		return 0;
	}

	/**
	 * Focus is cleared before the items are removed and lineOverlay is forgotten, so the next
	 * selectMarkAt gets its overlay from the manager again.
	 */
	private void clearAllData() {
		trackOverlayManager.resetTrack();
		clearFocusExcept(3);
		photoOverlay.clearItems();
		pointOverlay.clearItems();
		wayOverlay.clearItems();
		// Path points are reset after the path overlay and the mark overlays are cleared.
		trackOverlayManager.resetPoints();
		
		photoMarks.clear();
		markIndexList.clear();
		missingMarkIds.clear();
        
        this.lineOverlay = null;
		mapView.invalidate();
		// The track popup is only hidden, while the promat popup is detached from the map view.
		trackPopupView.setVisibility(View.INVISIBLE);
		mapView.removeView(promatPopupView);
		logDebug("clear data."); 
	}
	
	/**
	 * Fills all three slots from their preferences, with DURATION_TIME, DISTANCE and SPEED as the
	 * defaults for left, center and right.
	 */
	private void updateInfoPanels(TrackInfo track, boolean unknown) {
		String[] leftValues = buildInfoValues(
			settingsPrefs.getString("pref_map_left_dialog_key", "DURATION_TIME"), track, unknown);
		if (leftValues != null) {
			infoPanel.setLeftValues(leftValues[0], leftValues[1], leftValues[2]);
		}
		String[] centerValues = buildInfoValues(
			settingsPrefs.getString("pref_map_center_dialog_key", "DISTANCE"), track, unknown);
		if (centerValues != null) {
			infoPanel.setCenterValues(centerValues[0], centerValues[1], centerValues[2]);
		}
		String[] rightValues = buildInfoValues(
			settingsPrefs.getString("pref_map_right_dialog_key", "SPEED"), track, unknown);
		if (rightValues != null) {
			infoPanel.setRightValues(rightValues[0], rightValues[1], rightValues[2]);
		}
	}
	
	/**
	 * Stops an active load first so no more marks arrive, then refreshes the panel and the compass
	 * screen, resets mapState and clears every overlay and list.
	 */
	private void resetTrackOverlays() {
		if (this.markLoader.isActive()) {
			this.markLoader.stopTrack();
		}
		// -1 selects the default branch of updateInfoPanel, which refreshes all three slots.
		updateInfoPanel(-1, null, null);
		if (TrackCompassActivity.getInstance() != null) {
			TrackCompassActivity.getInstance().updateAllFields();
		}
		if (this.mapState != null) {
			mapState.reset();
		}
		this.mapState.setPopupShown(false);
		clearAllData();
	}
	
	// keeps the focus of one overlay: 0 photo, 1 way, 2 point, 3 none
	void clearFocusExcept(int overlayType) {
		// Each case clears focus only on overlays that currently have one; the named overlay keeps
		// its focus.
		switch (overlayType) {
			case 0: {
				if (this.wayOverlay.getFocus() != null) {
					this.wayOverlay.setFocus(null);
				}
				if (this.pointOverlay.getFocus() != null) {
					this.pointOverlay.setFocus(null);
				}
				break;
			}
			case 1: {
				if (this.photoOverlay.getFocus() != null) {
					this.photoOverlay.setFocus(null);
				}
				if (this.pointOverlay.getFocus() != null) {
					this.pointOverlay.setFocus(null);
				}
				break;
			}
			case 2: {
				if (this.photoOverlay.getFocus() != null) {
					this.photoOverlay.setFocus(null);
				}
				if (this.wayOverlay.getFocus() != null) {
					this.wayOverlay.setFocus(null);
				}
				break;
			}
			// Case 3 clears every overlay; clearAllData and setMarkOverlaysVisible(false) use it.
			case 3: {
				if (this.photoOverlay.getFocus() != null) {
					this.photoOverlay.setFocus(null);
				}
				if (this.wayOverlay.getFocus() != null) {
					this.wayOverlay.setFocus(null);
				}
				if (this.pointOverlay.getFocus() != null) {
					this.pointOverlay.setFocus(null);
				}
				break;
			}
		}
	}
	
	/**
	 * Converts degrees to integer microdegrees, truncating toward zero. Example: 39.9042 becomes
	 * 39904200 and -75.1652 becomes -75165200; 180 degrees gives 180000000, well inside int range.
	 */
	static GeoPoint toGeoPoint(double latitude, double longitude) {
		return new GeoPoint((int) (latitude * 1000000.0D), (int) (longitude * 1000000.0D));
	}
	
	/**
	 * Stores the flag, then shows the btn_location_cnter_on background while the flag is off and
	 * the btn_location_cnter_off background while it is on.
	 */
	private void setLocationCenterButton(boolean offOn) {
		this.mapState.setLocationCenter(offOn);
		if (!offOn) {
			locationCenterButton.setBackgroundResource(R.drawable.btn_location_cnter_on);
		} else {
			locationCenterButton.setBackgroundResource(R.drawable.btn_location_cnter_off);
		}
	}
	
	/**
	 * Picks one of three texts: GPS switched off, accuracy when isGpsFixed is true, or waiting
	 * otherwise. Example: accuracy 12 with a lock gives the accuracy label, then "12" and the unit
	 * string; a null gpsControl falls to the waiting text.
	 */
	private void updateAccuracyText(int accuracy) {
		TextView textView = this.locationContentText;
		String accuracyPoint = accuracy + getResources().getString(R.string.track_location_popup_accrutea_unit);
		if (gpsControl != null && !gpsControl.isGpsEnabled()) {
			textView.setText("(" + getResources().getString(R.string.track_gps_exit) + ")");
		} else {
			if (isGpsFixed()) {
				textView.setText(getResources().getString(R.string.track_location_popup_accrute) 
					+ accuracyPoint);
			} else {
				textView.setText("(" + getResources().getString(R.string.track_gps_waiting) + ")");
			}
		}
	}
	
	/**
	 * Required by MapActivity; this map never shows a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Draws one loaded or recorded mark by its type; unhandled types are ignored. Types 1, 2, 4
	 * and 5 add an item to pointOverlay with icon 0, 3, 4 and 0; type 3 goes to addPhotoMark and
	 * type 6 to addWayMark; type 0 only extends the path.
	 */
	private void handleMarkType(TrackMark mark) {
		switch (mark.getType()) {
			// A path point that selectMarkAt skipped as off-screen also clears the need-center
			// flag.
			case 0: {
				if (selectMarkAt(getMarkLatitude(mark), 
					getMarkLongitude(mark), mark.getType()) < 0) {
					this.mapState.setNeedCenter(false);
				}
				break;
			}
			// Start marks make the mark panel visible and record the start position and time in
			// mapState, which showTrackInfo and insertMark later use.
			case 1: {
				zoomControl.setMarkPanelVisible(true);
				addMarkOverlay(mark, getResources().getString(R.string.track_trakc_start), 0);
				selectMarkAt(getMarkLatitude(mark), 
					getMarkLongitude(mark), mark.getType());
				mapState.setStartLatitude(getMarkLatitude(mark));
				mapState.setStartLongitude(getMarkLongitude(mark));
				// Times shown in popups and mapState use the app date format followed by " HH:mm".
				mapState.setStartTime(mark.formatTime(App.getDateFormat() + " HH:mm"));
				break;
			}
			case 3: {
				this.addPhotoMark((PhotoMark) mark);
				break;
			}
			case 6: {
				this.addWayMark((WayMark) mark);
				break;
			}
			// After the pause point is added to the path, the manager's points are reset and the
			// point (0, 0) is fed to selectMarkAt.
			case 4: {  //pause
				this.addMarkOverlay(mark, getResources().getString(R.string.tracklist_export_pausemark), 4);
				selectMarkAt(getMarkLatitude(mark), 
					getMarkLongitude(mark), mark.getType());
				this.trackOverlayManager.resetPoints();
				selectMarkAt(0.0D, 0.0D, mark.getType());
				break;
			}
			// Resume marks reuse icon 0, the same as start marks, under the resume title.
			case 5: {
				this.addMarkOverlay(mark, getResources()
					.getString(R.string.tracklist_export_resumemark), 0);
				selectMarkAt(getMarkLatitude(mark), getMarkLongitude(mark), mark.getType());
				break;
			}
			// End marks record the end position and time; while recording they only log, otherwise
			// the map recenters on them if they are outside the center area and auto-move is not
			// disabled.
			case 2: {
                addMarkOverlay(mark, 
                    getResources().getString(R.string.track_trakc_end), 
                    3);
                this.mapState.setEndLatitude(getMarkLatitude(mark));
                this.mapState.setEndLongitude(getMarkLongitude(mark));
                selectMarkAt(getMarkLatitude(mark), getMarkLongitude(mark), mark.getType());
                this.mapState.setEndTime(mark.formatTime(App.getDateFormat() + " HH:mm"));
                if (this.trackRecorder.getMode() == RecordMode.MODE_RECORDING) {
                    logInfo("drawMarkInfoStatus GPSFixed=" + isGpsFixed());
                } else if (!this.mapState.isAutoMoveDisabled()) {
                    centerIfOutside(toGeoPoint(getMarkLatitude(mark), getMarkLongitude(mark)));
                }
                break;
            }
		}
	}

	/**
	 * Moves the navigation cursor by step through markIndexList, wrapping at both ends, then
	 * focuses and returns that mark. Example: five marks, cursor 4, step 1 gives 0; cursor 0, step
	 * -1 gives 4. It shows a toast and returns null when there are no marks or marks are hidden.
	 */
	public final TrackMark getNextMark(int step) {
		if ((this.markIndexList == null) || (this.markIndexList.size() <= 0) 
			|| (!this.mapState.isShowMarks())) {
			Toast.makeText(this, R.string.track_next_mark, Toast.LENGTH_SHORT).show();
			return null;
		}
		// Wrapping is not modular: any result past the end becomes 0 and any negative result
		// becomes the last index, whatever the step size.
		int markIndex = mapState.getMarkIndex() + step;
		if (markIndex < 0) {
			markIndex = this.markIndexList.size() - 1;
		} else if (markIndex >= this.markIndexList.size()) {
			markIndex = 0;
		}
		// The cursor is stored before the item lookup, so a lookup that fails below still leaves
		// the cursor moved while the method returns null.
		mapState.setMarkIndex(markIndex);
		switch (((MarkIndex) this.markIndexList.get(markIndex)).getType()) {
            // Photo marks also fill the photo popup through showPhotoMark; if that fails, nothing
            // is focused.
            case 3: {
            	if (((MarkIndex) this.markIndexList.get(markIndex)).getIndex() < 0
            		|| (((MarkIndex) this.markIndexList.get(markIndex)).getIndex() >= this.photoOverlay.size())) {
                    break;
                }
        		
        		// showPhotoMark returns -1 when the index is outside photoMarks.
        		if (showPhotoMark(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()) < 0) {
        			break;
        		}
                if (this.photoOverlay.getFocus() != null) {
                    this.photoOverlay.setFocus(null);
                }
                this.photoOverlay.setFocus(this.photoOverlay.getItem(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()));
                return (TrackMark) this.photoMarks.get(((MarkIndex) this.markIndexList.get(markIndex)).getIndex());
            }
            // Way marks are focused and selected in wayOverlay and returned from their item.
            case 6: {
                if ((((MarkIndex) this.markIndexList.get(markIndex)).getIndex() < 0) 
                    || (((MarkIndex) this.markIndexList.get(markIndex)).getIndex() >= this.wayOverlay.size())) {
                    break;
                }
                if (this.wayOverlay.getFocus() != null) {
                    this.wayOverlay.setFocus(null);
                }
                this.wayOverlay.setFocus((WayMarkItem) this.wayOverlay.getItem(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()));
                this.wayOverlay.setSelectedIndex(((MarkIndex) this.markIndexList.get(markIndex)).getIndex());
                return ((WayMarkItem) this
                    .wayOverlay
                    .getItem(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()))
                    .getWayMark();
            }
            // Every other type lives in pointOverlay and is returned as its MarkExtend.
            default: {
                if ((((MarkIndex) this.markIndexList.get(markIndex)).getIndex() < 0) 
                    || (((MarkIndex) this.markIndexList.get(markIndex)).getIndex() >= this.pointOverlay.size())) {
                    break;
                }
                if (this.pointOverlay.getFocus() != null) {
                    this.pointOverlay.setFocus(null);
                }
                this.pointOverlay.setFocus((MarkExtendItem) this.pointOverlay
                    .getItem(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()));
                this.pointOverlay.setSelectedIndex(((MarkIndex) this.markIndexList.get(markIndex)).getIndex());
                return ((MarkExtendItem) this
                    .pointOverlay
                    .getItem(((MarkIndex) this.markIndexList.get(markIndex)).getIndex()))
                    .getMarkExtend();
            }
		}
		// Reached only when the stored index does not fit the overlay of its type, or the photo
		// could not be shown.
		return null;
	}
	
	/**
	 * Shows the progress bar while the flag is true and hides it otherwise, then displays the
	 * bitmap.
	 */
	public final void showPhotoBitmap(Bitmap bitmap, boolean isInfoSharing) {
		photoBitmap = bitmap;
		trackLoadingBar.setVisibility(isInfoSharing ? View.VISIBLE : View.INVISIBLE);
		trackPhotoView.setImageBitmap(bitmap);
	}
	
	/**
	 * Acts only on the photo view: a light blue tint (alpha 30) when it is not pressed and a fully
	 * transparent tint when it is pressed.
	 */
	private void highlightPhotoView(View view) {
		if ((this.trackPhotoView != null) && (this.trackPhotoView == view)) {
			if (!this.trackPhotoView.isPressed()) {
				this.trackPhotoView.setColorFilter(Color.argb(30, 0, 0, 255), PorterDuff.Mode.SRC_ATOP);
			} else {
				this.trackPhotoView.setColorFilter(Color.argb(0, 0, 0, 255), PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	/**
	 * True when the mark time is at most 2000 ms before now. Example: a time 1.5 s ago gives 1500
	 * and true; 3 s ago gives 3000 and false. A future time gives a negative difference and true,
	 * and a parse error leaves the difference 0, also true.
	 */
	private boolean isJustCreated(String time) {
		long delt = 0L;
		try {
			delt = System.currentTimeMillis() - this.dateFormat.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return delt <= 2000L;
	}
	
	/**
	 * Fills the photo popup for photoMarks[i]: requests the photo from markLoader, stores the
	 * index and id in mapState and sets the time and remark texts. Returns -1 for an index outside
	 * the list, 0 otherwise.
	 */
	final int showPhotoMark(int i) {
        if (i < 0 || i >= photoMarks.size() || photoMarks.size() <= 0) {
            logDebug("result position=" + i + " markList.size = " + photoMarks.size());
            return -1;
        }
        if (photoBitmap != null && photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        photoBitmap = null;
        // The second argument tells the loader whether the photo mark was made in the last two
        // seconds.
        markLoader.loadPhoto(((PhotoMark) photoMarks.get(i)).getPhotoPath(),
            isJustCreated(((PhotoMark) photoMarks.get(i)).formatTime(App.getDateTimeFormat())));
        // Both the index and the id are stored; removePhotoMark compares by id and showPhotoPopup
        // reads by index.
        mapState.setPhotoIndex(i);
        mapState.setPhotoMarkId(((PhotoMark) photoMarks.get(i)).getId());
        trackTimeText.setText(((PhotoMark) photoMarks.get(i)).formatTime(App.getDateFormat() + " HH:mm"));
        setRemarkText(((PhotoMark) photoMarks.get(i)).getRemark(), trackAddressText);
        return 0;
    }

    /**
     * A track different from the browse track (compared by track time) resets everything and loads
     * all its marks with the loading dialog. For the same track the map only animates to its
     * start, or to its end when no start is stored; (0, 0) counts as not stored.
     */
    public final void showTrackInfo(TrackInfo trackInfo) {
		if (trackInfo == null) {
			return;
		}
		if ((trackRecorder.getBrowseTrack() == null) 
			|| (!trackInfo.getTrackTime().equals(trackRecorder.getBrowseTrack().getTrackTime()))) {
			resetTrackOverlays();
			setPromptVisible(false);
			updateInfoPanel(-1, null, trackInfo);
			loadMarkDataWithDialog(
				trackInfo.getTrackTime(), MarkReadMode.READ_MARK_ALL, true);
			zoomControl.setMarkPanelVisible(true);
		} else if ((mapState.getStartLatitude() != 0.0D) || (mapState.getStartLongitude() != 0.0D)) {
			// Start coordinates are treated as known when either of them is non-zero.
			animateToPoint(toGeoPoint(mapState.getStartLatitude(), mapState.getStartLongitude()));
		} else if ((mapState.getEndLatitude() != 0.0D) || (mapState.getEndLongitude() != 0.0D)) {
			animateToPoint(toGeoPoint(mapState.getEndLatitude(), mapState.getEndLongitude()));
		}
	}
	
	/**
	 * Hiding is allowed in any mode, but showing only while recording, and visibility changes only
	 * when it differs from the request. Example: request true while browsing does nothing; request
	 * false while visible hides it.
	 */
	private void setPromptVisible(boolean offOn) {
		if (((this.trackRecorder.getMode() == RecordMode.MODE_RECORDING) || (!offOn)) 
				&& (((mapPromptLayout.getVisibility() == View.VISIBLE) && (!offOn)) 
						|| ((mapPromptLayout.getVisibility() != View.VISIBLE) && (offOn)))) {
			mapPromptLayout.setVisibility(offOn ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Records the popup as shown and the way mark as selected, so refreshMarkAddress and
	 * updateWayMark can refresh this popup later.
	 */
	private void updateWayPopup(WayMarkItem item) {
		mapState.setPopupShown(true);
		mapState.setSelectedMarkId(item.getWayMark().getId());
		this.wayTimeText.setText(item.getWayMark().formatTime(App.getDateFormat() + " HH:mm"));
		setRemarkText(item.getWayMark().getRemark(), this.wayAddressText);
	}
	
	/**
	 * Same bookkeeping as updateWayPopup; the name line shows the item's snippet and the time is
	 * wrapped in parentheses.
	 */
	private void updatePromatPopup(MarkExtendItem item) {
		mapState.setPopupShown(true);
		mapState.setSelectedMarkId(item.getMarkExtend().getId());
		this.promatNameText.setText(item.getSnippet());
		this.promatTimeText.setText("(" + item.getMarkExtend().formatTime(App.getDateFormat() + " HH:mm") + ")");
		setRemarkText(item.getMarkExtend().getRemark(), this.promatAddressText);
	}
	
	/**
	 * A null or empty remark shows the hint string instead.
	 */
	private void setRemarkText(String remark, TextView textView) {
		if ((remark != null) && (!remark.equals(""))) {
			textView.setText(remark);
		} else {
			textView.setText(getResources().getString(R.string.markinfo_remark_hint));
		}
	}
	
	/**
	 * Called for each mark the loader delivers. In track mode it decides whether and how to
	 * recenter, and drawMarks 0 only extends the path. The return value is a centering code for
	 * onDelayedCenter. It returns -1 when no track is current.
	 */
	public final int onMarkSelected(int drawMarks, TrackMark mark, boolean trackMode, int index, int previousIndex) {
		// Without a browse track the mark is ignored entirely, even in track mode.
		if (this.trackRecorder.getBrowseTrack() == null) {
			return -1;
		}
		// When both map coordinates are zero the raw ones are copied into them, so later map-mode
		// reads use the raw position.
		if ((mark != null) && (mark.getMapLatitude() == 0.0D) && (mark.getMapLongitude() == 0.0D)) { //经纬度为0
			mark.setMapLatitude(mark.getLatitude());
			mark.setMapLongitude(mark.getLongitude());
		}
		// Browse handling below always ends with DIRECT_NONE.
		int centerCode = DIRECT_NONE;
		if (trackMode) {
			// Centering is only chosen when marks arrive in order (index not below previousIndex)
			// and the map page is showing.
			if ((index >= previousIndex) && (isMapShowing())) {
				this.pendingPoint = null;
				// pendingPoint is assigned inside this test only when not navigating marks and
				// follow is on; otherwise it stays null and onDelayedCenter ignores the returned
				// code.
				if ((!this.mapState.isNavigatingMarks()) 
					&& (this.mapState.isFollow()) 
					&& (!this.mapBoundsChecker.isNearCenter(this.pendingPoint 
							= toGeoPoint(getMarkLatitude(mark), 
									     getMarkLongitude(mark))))) {
					this.mapState.setNeedCenter(true);
					centerCode = DIRECT_CENTSMOOTH;
				} else {
					// 1 above zoom 15 and 0 otherwise; onDelayedCenter acts on neither.
					centerCode = this.mapView.getZoomLevel() > 15 ? 1 : 0;
				}
				// The first in-order mark after centerPending was cleared overrides the choice
				// with the 3-second code and forces the loader to reload.
				if (!this.centerPending) {
					centerCode = DIRECT_CENT3SEC;
					this.centerPending = true; 
					this.markLoader.setForceReload(true);
				}
				// The first mark of a pass means an immediate center and a forced reload.
				if (index <= 0) {
					this.markLoader.setForceReload(true);
					centerCode = DIRECT_CENTER;
				}
			} else if (!isMapShowing()) {
				// Leaving the map page re-arms the first-mark centering for the next time it
				// shows.
				this.centerPending = false;
			}
			// drawMarks 0 only extends the path; any other value draws the mark by its type.
			if (drawMarks == 0) {
				selectMarkAt(getMarkLatitude(mark), 
					getMarkLongitude(mark), mark.getType());
			} else {
				handleMarkType(mark);
			}
		} else {
			// Types other than 3 and 6 always extend the path. For types 3 and 6 the second clause
			// reduces to type 3, so photo marks extend it only while it has fewer than two points
			// and way marks never do.
			if (((mark.getType() != 3) && (mark.getType() != 6)) 
                || (((mark.getType() == 3) || (mark.getType() != 6)) 
                    && (this.lineOverlay == null || this.lineOverlay.getPointCount() < 2))) {
				selectMarkAt(getMarkLatitude(mark), 
                    getMarkLongitude(mark), mark.getType());
			}
			// In browse mode a pause feeds (0, 0) first and then resets the points, the reverse of
			// the order in handleMarkType.
			if (mark.getType() == 4) {
				selectMarkAt(0.0D, 
					0.0D, mark.getType());
				this.trackOverlayManager.resetPoints();
			}
			centerCode = DIRECT_NONE;
		}
		return centerCode;
	}
	
	/**
	 * Ignores null; after animating it clears the center lock that updateLocation and
	 * onLocationUpdate check before moving the map.
	 */
	private void animateToPoint(GeoPoint point) {
		if (point != null) {
			this.mapController.animateTo(point);
			// Nothing shown in this class sets the lock back to true; onTouch clears it as well.
			unlockMapCenter();
		}
	}
	
	/**
	 * Shows the location popup over the current position, or over the track start when no current
	 * position is stored. Returns -1 after a toast when neither is known, and -1 as well when GPS
	 * has no last location; 0 otherwise.
	 */
	public final int insertMark() {
		// A latitude or longitude of exactly 0 counts as unknown here, because the tests use || on
		// the two coordinates.
		if ((mapState == null) || (mapState.getLatitude() == 0.0D) || (mapState.getLongitude() == 0.0D)) {
			if ((mapState == null) || (mapState.getStartLatitude() == 0.0D) || (mapState.getStartLongitude() == 0.0D)) {
				String notFixPrompt = 
					getResources().getString(R.string.main_insertmark_notfix);
				Toast.makeText(this, notFixPrompt, Toast.LENGTH_SHORT).show();
				return -1;
			}
			// The map is scrolled 50 px before the popup is placed at the point.
			mapController.scrollBy(0, -50);
            GeoPoint markPoint = toGeoPoint(mapState.getStartLatitude(), mapState.getStartLongitude());
            showLocationPopup(markPoint, this.gpsControl.getLastLocation());
		} else {
            mapController.scrollBy(0, -50);
            GeoPoint markPoint = toGeoPoint(mapState.getLatitude(), mapState.getLongitude());
            showLocationPopup(markPoint, this.gpsControl.getLastLocation());
		}
		// The popup has already been shown or the map animated at this point; the result only
		// reports whether a last GPS location existed.
		if (this.gpsControl.getLastLocation() == null) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * update current location info
	 */
	public final void updateLocationInfo(boolean paused) {
		// Paused updates hide the prompt and refresh only the accuracy text, leaving the map and
		// panels as they are.
		if (paused) {
			setPromptVisible(false);
		}
		Location location = null;
		if (this.trackRecorder != null) {
			// The recorder's location is used for the map, while the popup text elsewhere comes
			// from gpsControl.
			location = this.trackRecorder.getLocation(true);
			if (location != null) {
				updateAccuracyText((int) location.getAccuracy());
				if (!paused) {
					updateLocation(location, paused);
					// unknown is passed as true here, so the speed and altitude slots show "--".
					updateInfoPanels(
						trackRecorder != null ? trackRecorder.getBrowseTrack() : null, true);
					if (TrackCompassActivity.getInstance() != null) {
						TrackCompassActivity.getInstance().resetFields();
					}
				}
			}
		}
	}
	
	/**
	 * Stores the current coordinates, moves or creates the location overlay, refreshes an open
	 * location popup and then recenters. Recentering is skipped while the center is locked, marks
	 * are being navigated or auto-move is disabled.
	 */
	private void updateLocation(Location location, boolean isGpsFixed) {
		currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        // The first call creates the overlay, gives it a tap listener and appends it to overlays,
        // so it draws above everything added earlier.
        if (this.locationOverlay == null) {
            this.locationOverlay = 
                this.trackOverlayManager.updateLocationOverlay(location, isGpsFixed);
            this.locationOverlay.setTapListener(new MapToggleForwarder(this));
            this.overlays.add(this.locationOverlay);
        } else {
            this.trackOverlayManager.updateLocationOverlay(location, isGpsFixed);
            // The popup is refreshed only when it exists, is attached and shown, and is VISIBLE.
            boolean locPopVisible = 
                (this.locationPopupView != null) 
                    && this.locationPopupView.isShown() 
                    && (this.locationPopupView.getVisibility() == View.VISIBLE);
            if (locPopVisible) {
                GeoPoint curLoc = 
                    toGeoPoint(currentLatitude, currentLongitude);
                showLocationPopup(curLoc, this.gpsControl.getLastLocation());
            }
        }
        if ((!this.mapState.isCenterLocked()) && (!this.mapState.isNavigatingMarks()) 
            && (!this.mapState.isAutoMoveDisabled())) {
            // Location-center mode animates on every update; follow mode only when the point
            // leaves the near-center area.
            if (this.mapState.isLocationCenter()) {
                animateToPoint(toGeoPoint(currentLatitude, currentLongitude));
            } else if (this.mapState.isFollow()) {
                centerIfOutside(toGeoPoint(currentLatitude, currentLongitude));
            }
        }
    }
	
	/**
	 * Animates to the point only when it is outside the area the screen filter counts as near the
	 * center; null is ignored.
	 */
	private void centerIfOutside(GeoPoint location) {
		if (location == null) {
			return;
		}
		if (!this.mapBoundsChecker.isNearCenter(location)) {
			animateToPoint(location);
		}
	}
	
	private void unlockMapCenter() {
		this.mapState.setCenterLocked(false);
	}
	
	/**
	 * Without a location it only animates to the point. Otherwise it fills and attaches the
	 * location popup, clears all mark focus, marks the popup shown and animates to the point
	 * shifted by centerOffsetX/Y.
	 */
	private void showLocationPopup(GeoPoint point, Location location) {
		if (location == null) {
			animateToPoint(point);
		} else {
			if (this.locationPopupView.getVisibility() != View.VISIBLE) {
				this.locationPopupView.setVisibility(View.VISIBLE);
			}
			// The help toast appears only while the app flag keyed by the layout name is set;
			// onClick initialises that flag when the center button is pressed.
			if (App.getInstance().getFlag("R.layout.track_location_popup")) {
				Toast.makeText(this, R.string.help_map_center_on_off, Toast.LENGTH_LONG).show();
			}
			updateAccuracyText((int) location.getAccuracy());
			this.locationLatitudeText.setText(TrackInfo.formatLatitude(location.getLatitude()));
			this.locationLongitudeText.setText(TrackInfo.formatLongitude(location.getLongitude()));
			this.locationAltitudeText.setText(getResources().getString(R.string.speed_altitude) 
					+ " " + TrackInfo.formatAltitude(location.getAltitude()));
			// Removing all map child views first means only one popup is attached at a time.
			this.mapView.removeAllViews();
			// The popup is anchored bottom-center on the point and raised 8 px.
			this.mapView.addView(locationPopupView, 
					new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT, 
							MapView.LayoutParams.WRAP_CONTENT, 
							point, 0, -8, Gravity.BOTTOM | Gravity.CENTER));
			if (this.photoOverlay.getFocus() != null) {
				this.photoOverlay.setFocus(null);
			}
			if (this.pointOverlay.getFocus() != null) {
				this.pointOverlay.setFocus(null);
			}
			if (this.wayOverlay.getFocus() != null) {
				this.wayOverlay.setFocus(null);
			}
			mapState.setPopupShown(true);
			// Every mark overlay loses focus, so no mark popup stays highlighted under the
			// location popup.
			animateToPoint(trackOverlayManager.offsetGeoPoint(point, centerOffsetX, centerOffsetY));
		}
	}

	// Called by the overlay listeners to move the tapped overlay to the top.
	static void bringOverlayToFront(TrackMapActivity activity, int overlayType) {
		// Removing and re-adding an overlay moves it to the end of the list, so it draws above the
		// rest; unknown types are ignored.
		switch (overlayType) {
			case 0: {
				activity.overlays.remove(activity.photoOverlay);
				activity.overlays.add(activity.photoOverlay);
				break;
			}
			case 1: {
				activity.overlays.remove(activity.wayOverlay);
				activity.overlays.add(activity.wayOverlay);
				break;
			}
			case 2: {
				activity.overlays.remove(activity.pointOverlay);
				activity.overlays.add(activity.pointOverlay);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Relies on mapState's photo index already pointing into photoMarks, as set by showPhotoMark,
	 * because the selected id is read from there.
	 */
	static void showPhotoPopup(TrackMapActivity activity, GeoPoint point) {
		activity.mapState.setPopupShown(true);
		activity.mapState.setSelectedMarkId(
			((PhotoMark) activity.photoMarks.get(activity.mapState.getPhotoIndex())).getId());
		activity.trackPopupView.setVisibility(View.VISIBLE);
		activity.clearFocusExcept(0);
		// The popup is made visible before other map child views are removed and it is attached at
		// the point.
		if (activity.trackPopupView != null) {
			activity.mapView.removeAllViews();
		}
		activity.mapView.addView(activity.trackPopupView, 
				new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, 
						MapView.LayoutParams.WRAP_CONTENT, 
						point, activity.offsetX, activity.offsetY, Gravity.BOTTOM | Gravity.CENTER));
		// The map animates to the point shifted by markOffsetX/Y so the popup fits above the mark.
		activity.animateToPoint(activity.trackOverlayManager.offsetGeoPoint(point, 
				activity.markOffsetX, activity.markOffsetY));
	}

	/**
	 * Lets the helper classes open the location popup, which is private.
	 */
	static void openLocationPopup(TrackMapActivity activity, GeoPoint point, Location location) {
		activity.showLocationPopup(point, location);
	}

	/**
	 * Fills the way popup first, so its selected id is stored before the popup appears, then
	 * attaches it and keeps focus only on wayOverlay.
	 */
	static void showWayPopup(TrackMapActivity activity, GeoPoint point, WayMarkItem item) {
		if (activity.wayPopupView.getVisibility() != View.VISIBLE) {
			activity.wayPopupView.setVisibility(View.VISIBLE);
		}
		activity.updateWayPopup(item);
		// Only one popup is on the map at a time.
		activity.mapView.removeAllViews();
		activity.mapView.addView(activity.wayPopupView, 
				new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, 
						MapView.LayoutParams.WRAP_CONTENT, 
						point, activity.offsetX, activity.offsetY, Gravity.BOTTOM | Gravity.CENTER));
		activity.clearFocusExcept(1);
		activity.animateToPoint(activity.trackOverlayManager.offsetGeoPoint(point, 
				activity.markOffsetX, activity.markOffsetY));
	}

	/**
	 * Same sequence as showWayPopup for pointOverlay items.
	 */
	static void showPromatPopup(TrackMapActivity activity, GeoPoint point, MarkExtendItem item) {
		if (activity.promatPopupView.getVisibility() != View.VISIBLE) {
			activity.promatPopupView.setVisibility(View.VISIBLE);
		}
		activity.updatePromatPopup(item);
		activity.mapView.removeAllViews();
		activity.mapView.addView(activity.promatPopupView, 
				new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, 
						MapView.LayoutParams.WRAP_CONTENT, 
						point, activity.offsetX, activity.offsetY, Gravity.BOTTOM | Gravity.CENTER));
		activity.clearFocusExcept(2);
		activity.animateToPoint(activity.trackOverlayManager.offsetGeoPoint(point, 
				activity.markOffsetX, activity.markOffsetY));
	}

	/**
	 * Linear scan of markIndexList; with duplicate ids the last match wins, and an unknown id
	 * leaves the cursor unchanged.
	 */
	static void selectMarkIndexById(TrackMapActivity activity, int markId) {
		int size = activity.markIndexList.size();
		for (int i = 0; i < size; i++) {
			if (markId == ((MarkIndex) activity.markIndexList.get(i)).getMarkId()) {
				activity.mapState.setMarkIndex(i);
			}
		}
	}

	/**
	 * Gives the helper classes the activity's log category.
	 */
	static void writeDebugLog(String msg) {
		logDebug(msg);
	}
	
	/**
	 * Maps an address status to popup text; status 1 returns the stored address itself and any
	 * unlisted status falls back to the normal-address text.
	 */
	private String getMarkAddressText(int addressStatus, String address) {
		String addressText = null;
		switch (addressStatus) {
			case 2: { //解析地址异常
				addressText = getResources().getString(R.string.track_popup_get_address_error);
				break;
			}
			case 0: { //正常地址描述
				addressText = getResources().getString(R.string.track_popup_get_address_normal);
				break;
			}
			case 3: { //正在解析地址
				addressText = getResources().getString(R.string.track_popup_get_address_waiting);
				break;
			}
			case 4: { //无网络
				addressText = getResources().getString(R.string.track_popup_net_work_excption);
				break;
			}
			case 1: {
				addressText = address;
				break;
			}
			default: {
				addressText = getResources().getString(R.string.track_popup_get_address_normal);
			}
		}
		return addressText;
	}
	
	/**
	 * Types 1, 2, 4 and 5 are handled as MarkExtend, 3 as PhotoMark and 6 as WayMark. A new status
	 * from getMarkAddressStatus is stored and shown if this mark's popup is open, and only status
	 * 3 sends an AddressQuery whose callback receives index.
	 */
	private void refreshMarkAddress(TrackMark mark, int index, boolean special) {
        boolean isExtend = mark.getType() == 2 
                        || mark.getType() == 4 
                        || mark.getType() == 5 
                        || mark.getType() == 1;
        MarkExtend markExt = isExtend ? (MarkExtend) mark : null;
        boolean isPhoto = mark.getType() == 3;
        PhotoMark photoMark = isPhoto ? (PhotoMark) mark : null;
        boolean isWay = mark.getType() == 6;
        WayMark wayMark = isWay ? (WayMark) mark : null;
        // A mark that is none of the three typed marks counts as needing a query, since wayMark is
        // null.
        boolean needsQuery;
        if (markExt != null) {
            needsQuery = isValidAddressStatus(markExt.getAddressStatus());
        } else if (photoMark != null) {
            needsQuery = isValidAddressStatus(photoMark.getAddressStatus());
        } else {
            needsQuery = (wayMark == null) || isValidAddressStatus(wayMark.getAddressStatus());
        }
        // Statuses 1, 3 and -1 stop here, so a mark waiting for its address is not queried twice.
        if (!needsQuery) {
            return;
        }
        // Stays -1 when no typed mark was found, which is neither 0 nor 4, so the query below
        // still runs.
        int getAddressResult = -1;
        if (markExt != null) {
            getAddressResult = getMarkAddressStatus(special);
            markExt.setAddressStatus(getAddressResult);
            // The open popup is refreshed only when this mark is the selected one.
            if ((this.mapState != null) 
                && (mark.getId() == this.mapState.getSelectedMarkId())) {
                String promatAddress = 
                    getMarkAddressText(markExt.getAddressStatus(), markExt.getAddress());
                this.promatAddressText.setText(promatAddress);
            }
        } else if (photoMark != null) {
            getAddressResult = getMarkAddressStatus(special);
            photoMark.setAddressStatus(getAddressResult);
            if ((this.mapState != null) 
                && (mark.getId() == this.mapState.getSelectedMarkId())) {
                String photoMarkAddress = 
                    getMarkAddressText(photoMark.getAddressStatus(), photoMark.getAddress());
                this.trackAddressText.setText(photoMarkAddress);
            }
        } else if (wayMark != null) {
            getAddressResult = getMarkAddressStatus(special);
            wayMark.setAddressStatus(getAddressResult);
            if ((this.mapState != null) 
                && (mark.getId() == this.mapState.getSelectedMarkId())) {
                String wayMarkAddress = 
                    getMarkAddressText(wayMark.getAddressStatus(), wayMark.getAddress());
                this.wayAddressText.setText(wayMarkAddress);
            }
        }
        // 4 (no network) and 0 (auto lookup off) end here; only status 3 proceeds to the lookup.
        if ((getAddressResult == 4) 
            || (getAddressResult == 0)) {
            return;
        }
        // The callback receives the mark's list index and the typed mark, so it can store the
        // result on the right object.
        AddressQuery addressQuery = new AddressQuery();
        addressQuery.requestAddress(mark.getLatitude(), mark.getLongitude(), 
            new MarkRemarkCallback(this, index,  
                markExt, photoMark, wayMark, addressQuery));
    }
	
	/**
	 * Returns 0 when automatic address lookup is off and the call is not special, 4 when no
	 * network is available, and 3 otherwise. Example: pref on and network up gives 3; pref off
	 * with special true still checks the network.
	 */
	private int getMarkAddressStatus(boolean special) {
        boolean autoGet = 
            this.settingsPrefs.getBoolean(
                "pref_mark_atuo_getaddress_key",true);
        if ((!autoGet) && (!special)) {
            return 0;
        }
        if (!App.getInstance().getPositionHelper().isNetworkAvailable()) {
        	return 4;
        } else {
        	return 3;
        }
    }
	
	/**
	 * Binary search by mark id in photoMarks, wayOverlay or pointOverlay, chosen by type; ids must
	 * ascend in list order. Example: ids [3, 7, 9, 12], looking for 9: middle 1 (7 < 9) moves
	 * start to 2, middle 2 matches and returns 2.
	 */
	public final int findMarkIndex(TrackMark mark) {
		int markType = mark.getType();
		int arrSize = -1;
		switch (markType) {
           case 3: {
        	   int markId = mark.getId();
               if (this.photoMarks != null 
            		   && (arrSize = this.photoMarks.size() - 1) >= 0) {
                   int start = 0;
                   int end = arrSize;
                   int middle;
                   // middle is computed before start > end is tested, so one extra probe happens
                   // at the end. Example: looking for 8 in [3, 7, 9, 12] probes 7, then 9 (end
                   // becomes 1), then 7 again, where start 2 > end 1 stops the loop.
                   while (((middle = (start + end) >> 1) < this.photoMarks.size()) 
                		   && (middle >= 0)) {
                       if (((PhotoMark) this.photoMarks.get(middle)).getId() == markId) {
                           return middle;
                       }
                       // Loop exit when the range is empty; the method then returns -1.
                       if (start > end) {
                           break;
                       }
                       if (((PhotoMark) this.photoMarks.get(middle)).getId() > markId) {
                           end = middle - 1;
                       }
                       if (((PhotoMark) this.photoMarks.get(middle)).getId() < markId) {
                           start = middle + 1;
                       }
                   }
               }
               break;
            }
            // Same search over the way marks held by the overlay items.
            case 6: {
            	int markId = mark.getId();
            	if (this.wayOverlay != null) {
            		int end = this.wayOverlay.size() - 1;
                    if (end >= 0) {
                        int start = 0;
                        int middle;
                        while (((middle = (start + end) >> 1) < this.wayOverlay.size()) 
                                && (middle >= 0)) {
                            WayMarkItem wayMarkItem = 
                                (WayMarkItem) this.wayOverlay.getItem(middle);
                            if (wayMarkItem.getWayMark().getId() == markId) {
                                return middle;
                            }
                            if (start > end) {
                                break;
                            }
                            if (wayMarkItem.getWayMark().getId() > markId) {
                                end = middle - 1;
                            }
                            if (wayMarkItem.getWayMark().getId() < markId) {
                                start = middle + 1;
                            }
                        }
                    }
                }
                break;
            }
            // Same search over pointOverlay, covering every type other than 3 and 6.
            default: {
            	int markId = mark.getId();
            	if (this.pointOverlay != null) {
                    int end = this.pointOverlay.size() - 1;
                    if (end >= 0) {
                        int start = 0;
                        int middle;
                        while (((middle = (start + end) >> 1) < this.pointOverlay.size()) 
                            && (middle >= 0)) {
                            MarkExtendItem markExtendItem = 
                                (MarkExtendItem) this.pointOverlay.getItem(middle);
                            MarkExtend markExtend = markExtendItem.getMarkExtend();
                            if (markExtend.getId() == markId) {
                                return middle;
                            }
                            if (start > end) {
                                break;
                            }
                            if (markExtend.getId() > markId) {
                                end = middle - 1;
                            }
                            if (markExtend.getId() < markId) {
                                start = middle + 1;
                            }
                        }
                    }
                }
                break;
            }
		}
		// -1 also covers empty or null collections.
		return -1;
	}

	/**
	 * Removes a way mark from the map.
	 */
    public final int removeWayMark(WayMark mark) {
        // On success the item leaves the overlay and its entry leaves markIndexList; if it was the
        // selected mark, its popup is hidden and focus and selection are cleared.
        int markIndex = findMarkIndex(mark);
        if (markIndex >= 0) {
            this.wayOverlay.removeItem(markIndex);
            // Checked against the selected mark id, which updateWayPopup stored when the popup
            // opened.
            if (mark.getId() == this.mapState.getSelectedMarkId()) {
                this.wayPopupView.setVisibility(View.GONE);
                this.mapState.setPopupShown(false);
                this.wayOverlay.setLastFocusedIndex(-1);
                this.wayOverlay.setFocus(null);
                this.mapState.setSelectedMarkId(-1);
            }
            this.mapView.invalidate();
            removeMarkIndex(mark.getId());
            return 0;
        }
        // An unknown id is remembered in sorted order, so a later addWayMark for it returns -2
        // instead of drawing a mark that was already removed.
        this.missingMarkIds.add(Integer.valueOf(mark.getId()));
        Collections.sort(this.missingMarkIds);
        return -1;
    }

    /**
     * Replaces the data of the matching pointOverlay item and refreshes the promat popup if it
     * shows this mark; -1 for null or not found.
     */
    public final int updateMarkExtend(MarkExtend markExt) {
        if (markExt == null) {
            return -1;
        }
        // The item keeps its map position; only its attached MarkExtend changes.
        int index = findMarkIndex(markExt);
        if (index >= 0) {
            ((MarkExtendItem) this.pointOverlay.getItem(index)).setMarkExtend(markExt);
            if (markExt.getId() == this.mapState.getSelectedMarkId()) {
                updatePromatPopup((MarkExtendItem) this.pointOverlay.getItem(index));
            }
            return 0;
        }
        return -1;
    }

    /**
     * Linear search from the end over item titles, which hold the mark id as text; unlike the
     * other removals, it does not record a missing id.
     */
    public final int removeMark(TrackMark mark) {
        if ((this.pointOverlay == null) || (this.pointOverlay.size() == 0)) {
            return -1;
        }
        // Example: with three items and the match at position 1, the loop stops with i = 1 and
        // returns 0; with no match it runs down to i = -1 and returns -1.
        int i = this.pointOverlay.size() - 1;
        while (i >= 0) {
            if (((MarkExtendItem) this.pointOverlay.getItem(i)).getTitle().equals(
                    String.valueOf(mark.getId()))) {
                this.pointOverlay.removeItem(i);
                removeMarkIndex(mark.getId());
                break;
            }
            i--;
        }
        if (i < 0) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Removes a photo from photoMarks and photoOverlay at the same index and drops its navigation
     * entry; an unknown id or a mismatch at the found index is recorded in missingMarkIds.
     */
    public final int removePhotoMark(PhotoMark photoMark) {
        int index = findMarkIndex(photoMark);
        // The found index is checked against the id again before anything is removed.
        if ((index < 0) 
                || (((PhotoMark) this.photoMarks.get(index)).getId() != photoMark.getId())) {
            this.missingMarkIds.add(Integer.valueOf(photoMark.getId()));
            Collections.sort(this.missingMarkIds);
            return -1;
        }
        // Both collections lose the same position, keeping them parallel.
        this.photoMarks.remove(index);
        this.photoOverlay.removeItem(index);
        // Compared with the current photo id, not the selected mark id, since showPhotoMark stores
        // the photo id separately.
        if (photoMark.getId() == this.mapState.getPhotoMarkId()) {
            this.trackPopupView.setVisibility(View.GONE);
            this.mapState.setPopupShown(false);
            this.photoOverlay.setLastFocusedIndex(-1);
            this.photoOverlay.setFocus(null);
            this.mapState.setPhotoMarkId(-1);
        }
        this.mapView.invalidate();
        removeMarkIndex(photoMark.getId());
        return 0;
    }
    
    /**
     * Binary search of markIndexList by mark id, then removal of the match and renumbering. Every
     * entry of the same type whose stored index is above the removed one drops by one, matching
     * the shift in its overlay. Example: photo entries at 0, 1 and 2, removing index 1 turns 2
     * into 1.
     */
    private int removeMarkIndex(int markId) {
        int markCount = this.markIndexList.size();
        int middle;
        // markCount was taken before this check, so it is the size before removal and the loop
        // below covers exactly the remaining entries.
        if (this.markIndexList != null) {
        	int end = this.markIndexList.size() - 1;
	        int start = 0;
	        while (true) {
	        	// The loop leaves middle on the match, or on the last probe once start passes end.
	        	middle = (start + end) >> 1;
	            if (((MarkIndex) this.markIndexList.get(middle)).getMarkId() == markId 
	            	|| start > end) {
	                break;
	            }
	            if (((MarkIndex) this.markIndexList.get(middle)).getMarkId() > markId) {
	                end = middle - 1;
	            } else {
	                start = middle + 1;
	            }
	        }
        } else {
        	middle = -1;
        }
        // middle can only be negative here when the list is null.
        if (middle < 0) {
            return -1;
        }
        // The id at middle is checked again because the loop also ends without a match.
        if (markId == ((MarkIndex) this.markIndexList.get(middle)).getMarkId()) {
            int markType = ((MarkIndex) this.markIndexList.get(middle)).getType();
            int markIndex = ((MarkIndex) this.markIndexList.get(middle)).getIndex();
            this.markIndexList.remove(middle);
            for (int i = 0; i < markCount - 1; i++) {
            	if (((MarkIndex) this.markIndexList.get(i)).getType() == markType) {
                    int index = ((MarkIndex) this.markIndexList.get(i)).getIndex();
                    if (index > markIndex) {
                        ((MarkIndex) this.markIndexList.get(i)).setIndex(index - 1);
                    }
                }
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Adds a start, end, pause or resume marker to the point overlay. iconIndex picks the icon from
     * markerDrawables. It indexes the new item by its position at the end, before the address
     * refresh reads that same position.
     */
    private void addMarkOverlay(TrackMark mark, String markTitle, int iconIndex) {
        // The MarkExtend built from the mark is what the item, the popup and the address refresh
        // work on.
        MarkExtend markExtend = MarkExtend.forMark(mark);
        MarkExtendItem markExtendItem = new MarkExtendItem(
                    toGeoPoint(getMarkLatitude(mark), getMarkLongitude(mark)), 
                    String.valueOf(mark.getId()), 
                    markTitle, this.pointOverlay);
        markExtendItem.setMarkExtend(markExtend);
        // After onDestroy nulls markerDrawables, the item keeps the overlay's default marker.
        if (this.markerDrawables != null) {
            markExtendItem.setMarker(
                SelectableMarkerOverlay.withBottomBounds(markerDrawables[iconIndex]));
        }
        // The item is appended, so its position is the overlay size minus one, recorded in
        // markIndexList right away.
        this.pointOverlay.addItem(markExtendItem);
        this.markIndexList.add(
            createMarkIndex(mark, this.pointOverlay.size() - 1));
        // A stored waiting status (3) is turned into 0 so refreshMarkAddress does not skip it and
        // requests the address again. Example: status 3 from storage becomes 0, the refresh sets 3
        // or 4 and queries on 3.
        if (markExtend.getAddressStatus() == 3) {
            markExtend.setAddressStatus(0);
        }
        logInfo("markExtend=" + markExtend.getAddress());
        refreshMarkAddress(markExtend, this.pointOverlay.size() - 1, false);
    }
    
	/**
	 * Returns -1 for a mark whose type is not 6, -2 when its id was waiting in missingMarkIds (the
	 * entry is consumed), and 0 once it is on the map.
	 */
	public final int addWayMark(WayMark mark) {
        if (mark.getType() != 6) {
            return -1;
        }
        if (removeMissingMarkId(mark.getId())) {
        	return -2;
        } else {
	        // The item is titled with the mark id and its snippet is the raw longitude text.
	        WayMarkItem wayMarkItem = 
	            this.trackOverlayManager.createWaypointItem(
	                    getMarkLatitude(mark), getMarkLongitude(mark), 
	                    String.valueOf(mark.getId()), 
	                    String.valueOf(mark.getLongitude()), 
	                    this.wayOverlay);
	        wayMarkItem.setWayMark(mark);
	        this.wayOverlay.addItem(wayMarkItem);
	        this.markIndexList.add(
	            createMarkIndex(mark, this.wayOverlay.size() - 1));
	        // Way marks extend the path only while it has fewer than two points.
	        if (this.lineOverlay == null || this.lineOverlay.getPointCount() < 2) {
	            selectMarkAt(getMarkLatitude(mark), 
	                getMarkLongitude(mark), mark.getType());
	        }
	        // Same waiting-status reset as addMarkOverlay, so the address is requested again.
	        if (mark.getAddressStatus() == 3) {
	            mark.setAddressStatus(0);
	        }
	        refreshMarkAddress(mark, this.wayOverlay.size() - 1, false);
	        this.mapView.invalidate();
	        return 0;
        }
    }

    /**
     * Replaces the way mark of the matching item and refreshes the way popup if it shows this
     * mark; -1 for null or not found.
     */
    public final int updateWayMark(WayMark mark) {
        if (mark == null) {
            return -1;
        }
        int index = findMarkIndex(mark);
        if (index >= 0) {
            ((WayMarkItem) this.wayOverlay.getItem(index)).setWayMark(mark);
            if (mark.getId() == this.mapState.getSelectedMarkId()) {
                updateWayPopup((WayMarkItem) this.wayOverlay.getItem(index));
            }
            return 0;
        }
        return -1;
    }

    /**
     * Returns the mark's position in its overlay, or -1. With marks shown it focuses that item;
     * with marks hidden it only centers the map on the item's point.
     */
    public final int focusMark(TrackMark mark) {
        int index = -1;
        if (mark == null) {
            return index;
        }
        switch (mark.getType()) {
            case 3: {
                index = findMarkIndex(mark);
                if (index >= 0) {
                    if (this.mapState.isShowMarks()) {
                        this.mapState.setPhotoIndex(index);
                        // For item 0 the overlay's last focused index is set to -1 before
                        // focusing.
                        if (index == 0) {
                            this.photoOverlay.setLastFocusedIndex(-1);
                        }
                        this.photoOverlay.setFocus(this.photoOverlay.getItem(index));
                        showPhotoMark(index);
                    } else {
                        // Marks are hidden, so nothing is focused; the map jumps to the point
                        // without animating.
                        centerOnPoint(
                            this.photoOverlay.getItem(index).getPoint());
                    }
                }
                break;
            }
            case 6: {
                index = findMarkIndex(mark);
                if (index >= 0) {
                    if (this.mapState.isShowMarks()) {
                        if (index == 0) {
                            this.wayOverlay.setLastFocusedIndex(-1);
                        }
                        this.wayOverlay.setFocus(
                            (WayMarkItem) this.wayOverlay.getItem(index));
                        this.wayOverlay.setSelectedIndex(index);
                    } else {
                        centerOnPoint(
                            ((WayMarkItem) this.wayOverlay
                                .getItem(index)).getPoint());
                    }
                }
                break;
            }
            default: {
                index = findMarkIndex(mark);
                if (index >= 0) {
                    if (this.mapState.isShowMarks()) {
                        if (index == 0) {
                            this.pointOverlay.setLastFocusedIndex(-1);
                        }
                        this.pointOverlay
                            .setFocus((MarkExtendItem) this.pointOverlay.getItem(index));
                        this.pointOverlay.setSelectedIndex(index);
                    } else {
                        centerOnPoint(
                            ((MarkExtendItem) this.pointOverlay
                                .getItem(index))
                                    .getPoint());
                    }
                }
                break;
            }
        }
		return index;
	}
	
	/**
	 * Satellite view always uses the raw coordinate; the map view uses the stored map coordinate
	 * when it is non-zero and the raw one otherwise.
	 */
	private double getMarkLatitude(TrackMark mark) {
		if (mapView.isSatellite()) {
			return mark.getLatitude();
		} 
		
		return mark.getMapLatitude() != 0.0D ? mark.getMapLatitude() : mark.getLatitude();
	}

	private double getMarkLongitude(TrackMark mark) {
		if (this.mapView.isSatellite()) {
			return mark.getLongitude();
		} 
		
		return mark.getMapLongitude() != 0.0D ? mark.getMapLongitude() : mark.getLongitude();
	}
	
	/**
	 * Switches the view mode, then rebuilds everything: clears all data, sets reloading, redraws
	 * the current location and reloads every mark of the current track. Afterwards it scrolls by
	 * the pixel difference between (0, 0) and the negated offset pair from the recorder's map
	 * helper.
	 */
	public final void centerOnTrack(boolean satellite) {
		Point centerPxPoint = new Point();
		Point centerGeoPoint = new Point();
		// The manager is switched before clearing so items rebuilt later use the new mode.
		this.trackOverlayManager.setSatelliteMode(satellite);
		clearAllData();
		this.mapState.setReloading(true);
		// Location type -1 neither extends the path nor forces a jump in onLocationUpdate.
		onLocationUpdate(this.trackRecorder.getLocation(
			!this.mapView.isSatellite()), -1, false);
		// The force flag follows whether a load is already running.
		loadMarkDataWithDialog(App.getInstance().getTrackRecorder().getCurTrackTime(), 
			MarkReadMode.READ_MARK_ALL, this.markLoader.isActive());
		double[] boundLeftRight = new double[2];
		// The pair is read with index 1 as latitude and index 0 as longitude when converted below;
		// anything but two values scrolls by zero.
		double[] bounds = this.trackRecorder.getMapHelper().getOffset();
		if ((bounds != null && bounds.length == 2)) {
			boundLeftRight[0] = (0.0D - bounds[0]);
			boundLeftRight[1] = (0.0D - bounds[1]);
		} else {
			boundLeftRight[0] = 0.0D;
			boundLeftRight[1] = 0.0D;
		}
		if (bounds != null) {
			// Both points are projected with the current projection, and the sign of the
			// difference is flipped between satellite and map view before scrolling.
			this.projection.toPixels(toGeoPoint(0, 0), centerPxPoint);
			this.projection.toPixels(toGeoPoint(boundLeftRight[1], boundLeftRight[0]), centerGeoPoint);
			centerPxPoint.x = 
				(this.mapView.isSatellite() ? centerPxPoint.x - centerGeoPoint.x : -centerPxPoint.x + centerGeoPoint.x);
			centerPxPoint.y = 
				(this.mapView.isSatellite() ? centerPxPoint.y - centerGeoPoint.y : -centerPxPoint.y + centerGeoPoint.y);
			this.mapController.scrollBy(centerPxPoint.x, centerPxPoint.y);
		}
	}

	/**
	 * Acts only while recording or paused: it stores the mark's position as the current one, hides
	 * the prompt and draws it by type.
	 */
	public final void drawMark(TrackMark mark) {
		if (mark != null && ((this.trackRecorder.getMode() == RecordMode.MODE_RECORDING) 
				|| (this.trackRecorder.getMode() == RecordMode.MODE_RECORD_PAUSE))) {
			mapState.setLatitude(getMarkLatitude(mark));
			mapState.setLongitude(getMarkLongitude(mark));
			logInfo("drawMark GPSFixed=" + isGpsFixed());
			setPromptVisible(false);
			handleMarkType(mark);
			// End marks additionally get the current time as their end time, overriding the mark
			// time handleMarkType stored.
			if ((2 == mark.getType()) && ((trackRecorder.getMode() == RecordMode.MODE_RECORDING) 
				|| (trackRecorder.getMode() == RecordMode.MODE_RECORD_PAUSE))){
				mapState.setEndTime(timeFormat.format(new Date(System.currentTimeMillis())));
			}
		} 
	}

	/**
	 * Sets the loading flag, passes forceReload to the loader's setPaused, shows the dialog for
	 * full loads and starts the load.
	 */
	private void loadMarkDataWithDialog(String track, MarkReadMode readMode, boolean forceReload)
	{
		this.mapState.setLoading(true);
		this.markLoader.setPaused(forceReload);
		// The dialog appears only for READ_MARK_ALL and only once it exists; onCreate starts its
		// loads before creating it.
		if ((readMode == MarkReadMode.READ_MARK_ALL) && 
				(this.loadingDialog != null)) {
			this.loadingDialog.show();
		}
		markLoader.startTrack(track, readMode);
	}
	
	/**
	 * Slots 0, 1 and 2 are left, center and right; statisticText picks the statistic directly
	 * instead of the slot's preference. Any other type, such as -1, refreshes all three through
	 * updateInfoPanels.
	 */
	public final void updateInfoPanel(int infoPanelType, String statisticText, TrackInfo track) {
		String[] resultInfo = null;
		switch (infoPanelType)
		{
		// With an explicit statistic, unknown comes from isGpsFixed; from the preference, the left
		// and center slots pass false while the right slot also uses isGpsFixed.
		case 0:
			if (statisticText != null) {
				resultInfo = buildInfoValues(statisticText, track, 
					!isGpsFixed());
				if (resultInfo != null) {
					infoPanel.setLeftValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			} else {
				resultInfo = buildInfoValues(settingsPrefs.getString("pref_map_left_dialog_key", "DURATION_TIME"), 
						track, false);
				if (resultInfo != null) {
					infoPanel.setLeftValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			}
			break;
		case 1:
			if (statisticText != null) {
				resultInfo = buildInfoValues(statisticText, track, 
					!isGpsFixed());
				if (resultInfo != null) {
					infoPanel.setCenterValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			} else {
				resultInfo = buildInfoValues(settingsPrefs.getString("pref_map_center_dialog_key", "DISTANCE"), 
						track, false);
				if (resultInfo != null) {
					infoPanel.setCenterValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			}
			break;
		case 2:
			if (statisticText != null) {
				resultInfo = buildInfoValues(statisticText, track, 
					!isGpsFixed());
				if (resultInfo != null) {
					infoPanel.setRightValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			} else {
				resultInfo = buildInfoValues(settingsPrefs.getString("pref_map_right_dialog_key", "SPEED"), 
						track, 
						!isGpsFixed());
				if (resultInfo != null) {
					infoPanel.setRightValues(resultInfo[0], resultInfo[1], resultInfo[2]);
				}
			}
			break;
		default:			
			this.updateInfoPanels(track, !isGpsFixed());
		}
	}

	/**
	 * Returns a label, a value and a unit for one statistic. The unknown flag means "no fix",
	 * because callers pass !isGpsFixed(). It returns null only for null content.
	 * Unknown content gives three empty strings.
	 */
	private String[] buildInfoValues(String infoPanelContent, TrackInfo trackInfo, boolean unknown) {
		// Each branch fills the label from the choices array, the value, and a unit split off the
		// value text; unmatched content leaves three empty strings.
		String[] resultInfo = null;
		if (infoPanelContent == null) {
			return resultInfo;
		}
		resultInfo = new String[3];
		resultInfo[0] = "";
		resultInfo[1] = "";
		resultInfo[2] = "";
		String[] infoPanelName = 
			getResources().getStringArray(R.array.pref_map_show_dialog_choices);
		// A null track falls back to the browse track, which may also be null.
		TrackInfo curTrack = null;
		if (trackInfo == null) { 
			curTrack = this.trackRecorder.getBrowseTrack();
		} else {
			curTrack = trackInfo;
		}
		// The label index follows the order of the choices array: 0 duration, 1 moving time, 2
		// distance, up to 9 minimum altitude.
		if (StatisticItem.DURATION_TIME.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[0];
			if (curTrack == null) {
				resultInfo[1] = "0:00";		
			} else {
				resultInfo[1] = curTrack.getDurationText();
			}
		} else if (StatisticItem.MOVE_TIME.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[1];
			if (curTrack == null) {
				resultInfo[1] = "0:00";
			} else {
				resultInfo[1] = curTrack.getMovingTimeText();
			}
		} else if (StatisticItem.DISTANCE.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[2];
			if (curTrack == null) {
				resultInfo[1] = "0.00";		
			} else {
				resultInfo[1] = curTrack.getDistanceText();
				// The formatted text is split at its first space, with the unit keeping the
				// leading space. Example: "12.34 km" gives value "12.34" and unit " km".
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		} else if (StatisticItem.SPEED.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[3];
			// Speed comes from the last GPS location, not from the track, and shows "--" without a
			// location, when unknown, or when the location has no speed.
			if ((gpsControl.getLastLocation() == null) || (unknown) || (!gpsControl.hasSpeed())) {
				resultInfo[1] = "--";
			} else {
				resultInfo[1] = TrackInfo.formatSpeed(gpsControl.getLastLocation().getSpeed());
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		} else if (StatisticItem.MAX_SPEED.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[4];
			// Track statistics show "--" while isTrackingBlocked is true, and the split is skipped
			// for a "--" value.
			if ((curTrack == null) || (isTrackingBlocked())) {
				resultInfo[1] = "--";		
			} else {
				resultInfo[1] = curTrack.getMaxSpeedText();
				if (!resultInfo[1].equals("--")) {
					resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
					resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
				}
			}
		//average speed
		} else if (StatisticItem.AVE_SPEED.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[5];
			if ((curTrack == null) || (isTrackingBlocked())) {
				resultInfo[1] = "--";		
			} else {
				// While recording or paused, average speed comes from the recorder; in browse mode
				// it comes from the track.
				if (this.trackRecorder.getMode() != RecordMode.MODE_BROWSE) {
					resultInfo[1] = this.trackRecorder.getAvgSpeedText();
				} else {
					resultInfo[1] = curTrack.getAverageSpeedText();
				}
				if (!resultInfo[1].equals("--")) {
					resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
					resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
				}
			}
		// moving average speed
		} else if (StatisticItem.AVE_MOVING_SPEED.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[6];
			// A moving time of zero shows "--" instead of an average moving speed.
			if ((curTrack == null) || (isTrackingBlocked()) || (curTrack.getMovingTime() == 0L)) {
				resultInfo[1] = "--";
			} else {
				resultInfo[1] = curTrack.getAverageMovingSpeedText();
			}
			if (!resultInfo[1].equals("--")) {
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		} else if (StatisticItem.ALTITUDE.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[7];
			// Altitude also comes from the last GPS location and shows "--" when unknown.
			if ((gpsControl.getLastLocation() == null) || (unknown)) {
				resultInfo[1] = "--";
			} else {
				resultInfo[1] = TrackInfo.formatAltitude(gpsControl.getLastLocation().getAltitude());
			}
			if (!resultInfo[1].equals("--")) {
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		} else if (StatisticItem.MAX_ALTITUDE.toString().equals(infoPanelContent)) {
			resultInfo[0] = infoPanelName[8];
			if ((curTrack == null) || (isTrackingBlocked())) {
				resultInfo[1] = "--";
			} else {
    			resultInfo[1] = curTrack.getMaxAltitudeText();
			}
			if (!resultInfo[1].equals("--")) {
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		} else if (StatisticItem.MIN_ALTITUDE.toString().equals((infoPanelContent))) {
			resultInfo[0] = infoPanelName[9];
			if ((curTrack == null) || (isTrackingBlocked())) {
				resultInfo[1] = "--";
			} else {
				resultInfo[1] = curTrack.getMinAltitudeText();
			}
			if (!resultInfo[1].equals("--")) {
				resultInfo[2] = resultInfo[1].substring(resultInfo[1].indexOf(' '), resultInfo[1].length());
				resultInfo[1] = resultInfo[1].substring(0, resultInfo[1].indexOf(' '));
			}
		}
		return resultInfo;
	}

	/**
	 * True only outside browse mode while recording, before the start mark exists and while the
	 * location manager reports no lock; the track statistics then show "--".
	 */
	private boolean isTrackingBlocked() {
		return (trackRecorder != null) 
			&& (trackRecorder.getMode() != RecordMode.MODE_BROWSE) 
			&& (trackRecorder.isRecording()) 
			&& (!trackRecorder.hasStartMarkFlag()) 
			&& (!App.getInstance().getLocationManager().isFixed());
	}

	/**
	 * Re-runs the address logic for every photo, point and way mark, with each mark's index in its
	 * own list. special true asks for addresses even when automatic lookup is off in the
	 * preferences.
	 */
	public final void refreshAllMarks(boolean special) {
		if ((this.photoMarks != null) && (this.photoMarks.size() > 0)) {
            int size = this.photoMarks.size();
            for (int i = 0; i < size; i++) {
                refreshMarkAddress((TrackMark) this.photoMarks.get(i), i, special);
            }
        }
        if ((this.pointOverlay != null) && (this.pointOverlay.size() > 0)) {
            int size = this.pointOverlay.size();
            for (int i = 0; i < size; i++) {
                refreshMarkAddress(((MarkExtendItem) this.pointOverlay.getItem(i)).getMarkExtend(), i, special);
            }
        }
        if ((this.wayOverlay != null) && (this.wayOverlay.size() > 0)) {
            int size = this.wayOverlay.size();
            for (int i = 0; i < size; i++) {
                refreshMarkAddress(((WayMarkItem) this.wayOverlay.getItem(i)).getWayMark(), i, special);
            }
        }
    }

	/**
	 * Jumps without animation and clears the center lock; null is ignored.
	 */
	void centerOnPoint(GeoPoint point) {
		if (point != null) {
			this.mapController.setCenter(point);
			unlockMapCenter();
		}
	}

	/**
	 * Only the path overlay is reset; marks and lists stay.
	 */
	public final void clearMapOverlays() {
		trackOverlayManager.resetTrack();
	}

	/**
	 * Leaves browse mode: toast unless the activity is exiting, full reset, then either the
	 * recording track is reloaded or the mark panel is hidden.
	 */
	public final void exitBrowse() {
		String msg;
		if (!this.exiting) {
			msg = getResources().getString(R.string.track_exit_browse);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		resetTrackOverlays();
		logInfo("===getCurTrackInfo=" + this.trackRecorder.getBrowseTrack() + 
			" getRecordTrackInfo=" + this.trackRecorder.getRecordingTrack());
		// While recording, location type -2 makes onLocationUpdate center on the current position
		// before the marks load.
		if (App.getInstance().getTrackRecorder().isRecording()) {
			updateInfoPanel(-1, null, null);
			onLocationUpdate(this.trackRecorder.getLocation(!this.mapView.isSatellite()), 
				-2, false);
			loadMarkDataWithDialog(App.getInstance().getTrackRecorder().getCurTrackTime(), 
				MarkReadMode.READ_MARK_ALL, false);
		} else {
			zoomControl.setMarkPanelVisible(false);
		}
	}

	/**
	 * Starts a load without the dialog or the loading flag that loadMarkDataWithDialog sets.
	 */
	private void loadMarkData(String trackId, MarkReadMode markReadMode) {
		this.markLoader.startTrack(trackId, markReadMode);
	}

	/**
	 * Stores the position in mapState, optionally extends the path, updates the location overlay
	 * and centers when required. A null location or a destroyed mapState is ignored.
	 */
	public final void onLocationUpdate(Location location, int locationType, boolean stopNavi) {
		if (location == null || this.mapState == null) {
			return;
		}
		this.mapState.setLatitude(location.getLatitude());
		this.mapState.setLongitude(location.getLongitude());
		// Path points are added here only while recording with stopNavi set and the center
		// unlocked, and only for location types 0 and 3.
		if (this.trackRecorder.getMode() == RecordMode.MODE_RECORDING && stopNavi) {
			setPromptVisible(false);
			if (!this.mapState.isCenterLocked()) {
				double latitude = this.mapState.getLatitude();
				double longitude = this.mapState.getLongitude();
				switch (locationType) {
				case 0:
					selectMarkAt(latitude, longitude, locationType);
					break;
				case 3:
					selectMarkAt(latitude, longitude, locationType);
					break;
				default:
					break;
				}
				this.mapView.invalidate();
			}
		}
		this.updateLocation(location, isGpsFixed());
		// Type -2 always centers; otherwise a pending center-on-next request (set by
		// startTracking) is used once and cleared.
		if ((locationType == -2) || 
				(this.mapState.isCenterOnNextFix())) {
			this.mapState.setCenterOnNextFix(false);
			centerOnPoint(toGeoPoint(this.mapState.getLatitude(), this.mapState.getLongitude()));
		}
		this.mapView.invalidate();
	}

	/**
	 * Sends the cached bitmap of photoMarks[index] to the loader as message 2; an uncached photo
	 * sends nothing.
	 */
	public final void loadPhotoPreview(int index) {
		if (this.photoMarks != null 
            && this.photoMarks.size() != 0 
            && index < this.photoMarks.size()) {
            Bitmap bitmap = this.markLoader.getBitmap(
                ((PhotoMark) this.photoMarks.get(index)).getPhotoPath());
            if (bitmap == null) {
                return;
            }
            // The message goes through the loader's handler, so the bitmap is handled there rather
            // than in this call.
            this.markLoader.sendMessage(
                this.markLoader.obtainMessage(2, bitmap));
        }
	}

	/**
	 * Arms centering on the next location, starts recording outside browse mode, shows the prompt
	 * until isGpsFixed is true, then clears the map.
	 */
	public final void startTracking() {
		this.mapState.setCenterOnNextFix(true);
		logInfo("begin tracker.");
		// In browse mode no recording starts, but the overlays are still reset.
		if (trackRecorder.getMode() != RecordMode.MODE_BROWSE) {
           	this.trackRecorder.startRecord();
           	if (!isGpsFixed()) {
               	setPromptVisible(true);
           	}
       	}
       	resetTrackOverlays();
	}

	/**
	 * The prompt is always hidden; the mark panel and overlays are reset only outside browse mode.
	 */
	public final void stopTracking() {
        setPromptVisible(false);
        if (this.trackRecorder.getMode() != RecordMode.MODE_BROWSE) {
            this.zoomControl.setMarkPanelVisible(false);
            resetTrackOverlays();
        }
    }

	/**
	 * The text reaches the UI as message 1 through the loader's handler; nothing is sent after
	 * onDestroy nulls the loader.
	 */
	public final void showPrompt(String content) {
		if (this.markLoader != null) {
			this.markLoader.sendMessage(this.markLoader.obtainMessage(1, content));
		}
    }

	/**
	 * Linear search by id; the found entry is replaced and the popup refreshed if it shows this
	 * photo. -1 when absent.
	 */
	public final int updatePhotoMark(PhotoMark photoMark) {
		int size = this.photoMarks.size();
		for (int i = 0; i < size; i++) {
			if (((PhotoMark) this.photoMarks.get(i)).getId() == photoMark.getId()) {
				this.photoMarks.set(i, photoMark);
				if (photoMark.getId() == this.mapState.getPhotoMarkId()) {
					showPhotoMark(this.mapState.getPhotoIndex());
				}
				this.mapView.invalidate();
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 for a mark whose type is not 3, -2 when its id was waiting in missingMarkIds, and
	 * 0 once it is added.
	 */
	public final int addPhotoMark(PhotoMark photoMark) {
        if (photoMark.getType() != 3) {
            return -1;
        }
        if (removeMissingMarkId(photoMark.getId())) {
        	return -2;
        } else {
	        // The overlay item has an empty title and the raw longitude as its snippet.
	        OverlayItem photoOlItem= 
	            this.trackOverlayManager.createMarker(getMarkLatitude(photoMark), 
                    getMarkLongitude(photoMark), "", 
                    String.valueOf(photoMark.getLongitude()), 
                    this.photoOverlay);
	        this.photoOverlay.addItem(photoOlItem);
	        // The navigation entry uses the overlay position, which equals the photoMarks position
	        // appended next.
	        this.markIndexList.add(
	            createMarkIndex(photoMark, this.photoOverlay.size() - 1));
	        this.photoMarks.add(photoMark);
	        // Photo marks extend the path only while it has fewer than two points.
	        if (this.lineOverlay == null || this.lineOverlay.getPointCount() < 2) {
	            selectMarkAt(getMarkLatitude(photoMark), 
	                getMarkLongitude(photoMark), photoMark.getType());
	        }
	        // A waiting status is reset to 0 so the address is requested again.
	        if (photoMark.getAddressStatus() == 3) {
	            photoMark.setAddressStatus(0);
	        }
	        refreshMarkAddress(photoMark, photoMarks.size() - 1, false);
	        mapView.invalidate();
	        return 0;
        }
    }

    /**
     * Passes the mark to MarkInfoActivity only when that activity exists; both flags are true when
     * more than one mark is on the map.
     */
    public final TrackMark showMarkInfo(TrackMark mark) {
        if ((mark == null) || MarkInfoActivity.getInstance() == null) {
        	return null;
        }
        int markCount = 0;
        
        // A null list gives -1, so both flags are false.
        if (this.markIndexList == null) {
            markCount = -1;
        } else {
            markCount = this.markIndexList.size();
        }
        // The cast follows the type: 3 photo, 6 way, anything else MarkExtend.
        switch (mark.getType()) {
            case 3:
                MarkInfoActivity.getInstance().showMark((PhotoMark) mark, 
                    markCount > 1, markCount > 1);
                break;
            case 6:
                MarkInfoActivity.getInstance().showMark((WayMark) mark, 
                    markCount > 1, markCount > 1);
                break;
           default:
                MarkInfoActivity.getInstance().showMark((MarkExtend) mark, 
                    markCount > 1, markCount > 1);
       }
        return mark;
    }
    
    /**
     * Forgets every pending removal, so later adds of those ids draw normally.
     */
    public final void clearMissingMarkIds() {
    	if ((this.missingMarkIds != null) && (this.missingMarkIds.size() > 0)) {
            this.missingMarkIds.clear();
        }
    }
    
    /**
     * Binary search in the sorted id list; a match is removed and true returned, so each recorded
     * removal blocks only one add. Example: [4, 9, 15] looking for 9 hits middle 1 and leaves [4,
     * 15].
     */
    private boolean removeMissingMarkId(int markId) {
    	if (this.missingMarkIds == null) {
            return false;
        }
        int start = 0;
        int end = this.missingMarkIds.size() - 1;
        if (end < 0) {
            return false;
        }
        while (start <= end) {
            int middle;
            if (((Integer) this.missingMarkIds
                    .get(middle = (start + end) >> 1)).intValue() == 
                        markId) {
                this.missingMarkIds.remove(middle);
                return true;
            }
            if (start > end) {
                break;
            }
            if (((Integer) this.missingMarkIds.get(middle)).intValue() > 
                    markId) {
                end = middle - 1;
            } else {
                start = middle + 1;
            }
        }
        return false;
    }
    
	/**
	 * Safe to call repeatedly: it only dismisses a dialog that exists and is showing.
	 */
	public final void dismissLoadingDialog() {
		if ((this.loadingDialog != null) && (this.loadingDialog.isShowing())) {
			this.loadingDialog.dismiss();
		}
	}

	/**
	 * Iterates by overlay size but reads photoMarks at the same index, which relies on the two
	 * staying parallel.
	 */
	public final int focusPhotoMark(int id) {
		int size = this.photoOverlay.size();
		for (int i = 0; i < size; i++) {
			if (((PhotoMark) this.photoMarks.get(i)).getId() == id) {
				this.mapState.setPhotoIndex(i);
				if (i == 0) {
					this.photoOverlay.setLastFocusedIndex(-1);
				}
				this.photoOverlay
					.setFocus(this.photoOverlay.getItem(i));
				showPhotoMark(i);
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * A null gpsControl counts as not fixed.
	 */
	private boolean isGpsFixed() {
		return (gpsControl != null) ? gpsControl.isFixed() : false;
	}
	
	private void openMarkInfo(View view) {
		MarkInfoActivity.start(this, 
			new ExpanderClickHandler(this, view));
	}

	/**
	 * Showing appends all three overlays to the end of the list, above the path and location
	 * overlays; hiding removes them and clears all focus.
	 */
	public final void setMarkOverlaysVisible(boolean showMark) {
		mapState.setShowMarks(showMark);
		if (showMark) {
			overlays.add(photoOverlay);
			overlays.add(pointOverlay);
			overlays.add(wayOverlay);
		} else {
			overlays.remove(photoOverlay);
			overlays.remove(wayOverlay);
			overlays.remove(pointOverlay);
			clearFocusExcept(3);
		}
		mapView.invalidate();
	}

	/**
	 * Delegates to the shared info panel instance.
	 */
	public final void setInfoPanelVisible(boolean visible) {
		infoPanel.setInfoVisible(visible);
	}

	/**
	 * Accuracy 0 is shown when isGpsFixed is true; otherwise the GPS-off or waiting text appears.
	 */
	public final void resetAccuracyText() {
		updateAccuracyText(0);
	}

	/**
	 * Returns the pixel position of the stored current location, or null before any position is
	 * known or after destroy.
	 */
	public final float[] getScreenPoint() {
        if (this.trackOverlayManager == null || this.mapState == null) {
            return null;
        }
        if (this.mapState.getLatitude() != 0.0D || this.mapState.getLongitude() != 0.0D) {
            return this.trackOverlayManager.toPixelArray(
                toGeoPoint(this.mapState.getLatitude(), this.mapState.getLongitude()));
        }
        return null;
    }

    public final MapState getMapState() {
        return this.mapState;
    }

    public final MapViewControlFactory getTrackOverlayManager() {
        return this.trackOverlayManager;
    }

    /**
     * True only while recording and not paused; isRecordMode also counts the paused mode.
     */
    public final boolean isRecordingActive() {
        return (this.trackRecorder != null) 
            && (this.trackRecorder.getMode() == RecordMode.MODE_RECORDING 
                && (!this.trackRecorder.isPaused()));
    }

    public final boolean isRecordMode() {
        return this.trackRecorder.getMode() == RecordMode.MODE_RECORDING 
            || this.trackRecorder.getMode() == RecordMode.MODE_RECORD_PAUSE;
    }
    
	/**
	 * Dispatches clicks from the popups, the location center button and the points area.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
        switch (viewId) {
	        // The expander opens the mark info screen for the clicked view.
	        case R.id.track_lin_expander: {
	        	openMarkInfo(v);
	        	break;
	        }
	        // The photo click opens the picture viewer on the whole photo list, starting at the
	        // current photo index.
	        case R.id.track_iv_photo:
	        	highlightPhotoView(v);
	        	int position = this.mapState.getPhotoIndex();
	            Intent intent = new Intent();
	            intent.setClass(this, PictureViewExtendActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("CallerName", "TrackMapActivity");
	            intent.putExtra("MarkList", this.photoMarks);
	            intent.putExtra("Position", position);
	            intent.putExtra("slideshow", false);
	            startActivity(intent);
	        	break;
	        // Edits the remark of the current photo, which requires mapState's photo index to be
	        // valid.
	        case R.id.track_lin_edit:
	        	showRemarkDialog(((PhotoMark) this.photoMarks.get(this.mapState.getPhotoIndex())).getRemark(), 
	        			(TrackMark) this.photoMarks.get(this.mapState.getPhotoIndex()));      	
	        	break;
	        case R.id.map_lin_promat_expander:
	        	// The promat and way buttons act only when their overlay has a selected item.
	        	if (this.pointOverlay.getSelectedIndex() >= 0) {
	        		openMarkInfo(v);
	        	}
	        	break;
	        case R.id.map_lin_promat_edit:
	        	if (this.pointOverlay.getSelectedIndex() >= 0) {
		        	showRemarkDialog(((MarkExtendItem) this.pointOverlay.getItem(this.pointOverlay.getSelectedIndex())).getMarkExtend().getRemark(), 
		        		((MarkExtendItem) this.pointOverlay.getItem(this.pointOverlay.getSelectedIndex())).getMarkExtend());
	        	}
	        	break;
	        // Toggles location-center mode, updates the button background and reports the new
	        // state in a toast.
	        case R.id.map_bt_loc_center_on_off: {
        	    App.getInstance().initFlag("R.layout.track_location_popup");
        	    setLocationCenterButton(!mapState.isLocationCenter());
        	    Toast.makeText(this, mapState.isLocationCenter() ? R.string.track_base_center_on : R.string.track_base_center_off, 
        		    Toast.LENGTH_SHORT).show();
	        	break;
	        }
	        case R.id.map_lin_way_expander:
	        	if (this.wayOverlay.getSelectedIndex() >= 0) {
	        		openMarkInfo(v);
	        	}
	        	break;
	        case R.id.map_lin_way_edit:
	        	if (this.wayOverlay.getSelectedIndex() >= 0) {
		        	showRemarkDialog(((WayMarkItem) this.wayOverlay.getItem(this.wayOverlay.getSelectedIndex())).getWayMark().getRemark(), 
		        		((WayMarkItem) this.wayOverlay.getItem(this.wayOverlay.getSelectedIndex())).getWayMark());
	        	}
	        	break;
	        // The points dialog is shown with the main activity as its owner.
	        case R.id.ll_point_area: {
	        	new AdPointsDialog(MainActivity.getInstance()).show();
		        break;
	        }
	        default:
	        	break;
		}
	}
	
	/**
	 * The dialog edits the given remark, shows the hint when it is empty, and reports back through
	 * MarkEditCallback.
	 */
	private void showRemarkDialog(String remark, TrackMark mark) {
		RemarkEditDialog.create(this, remark, 
				getString(R.string.markinfo_remark_hint), 
			mark, new MarkEditCallback(this)).show();
	}
	
	/**
	 * While recording, refreshes all panel slots when any slot shows the duration.
	 */
	public final void checkDurationPrompt() {
		if (this.trackRecorder.getMode() == RecordMode.MODE_RECORDING) {
			String infoType = StatisticItem.DURATION_TIME.toString();
			// Here a missing preference counts as DURATION_TIME in every slot, whereas
			// updateInfoPanels defaults center and right to other statistics.
			boolean isDurationShowing = infoType == null ? false : infoType.equals(
				this.settingsPrefs.getString(
					"pref_map_left_dialog_key", "DURATION_TIME")) || 
					infoType.equals(this.settingsPrefs.getString(
						"pref_map_center_dialog_key", 
						"DURATION_TIME")) || 
					infoType.equals(this.settingsPrefs.getString(
						"pref_map_right_dialog_key", "DURATION_TIME"));
			if (isDurationShowing) {
				updateInfoPanel(-1, null, null);
			}
		}
	}
	
	/**
	 * Performs the centering chosen by onMarkSelected: 500 animates to pendingPoint, 300 and 350
	 * jump to it, anything else does nothing.
	 */
	public final void onDelayedCenter(int direction)
	{
		if (DIRECT_CENTSMOOTH == direction)
			animateToPoint(this.pendingPoint);
		else if ((DIRECT_CENT3SEC == direction) || (DIRECT_CENTER == direction))
			this.centerOnPoint(this.pendingPoint);
	}
	
	/**
	 * Ends a load: clears the pending, reloading and loading flags, closes the dialog and, while
	 * navigating marks, focuses again the item at the navigation cursor.
	 */
	public final void refreshOverlayState() {
        this.centerPending = false;
        this.mapState.setReloading(false);
        dismissLoadingDialog();
        this.mapState.setLoading(false);
        if (this.pointOverlay != null) {
            logDebug("pointItemOverlays.getSize()=" + this.pointOverlay.size());
        }
        if (this.lineOverlay != null) {
            logDebug("lineOverlay.getSize()=" + this.lineOverlay.getPointCount());
        }
        if (this.photoOverlay != null) {
            logDebug("itemOverlays.getSize()=" + this.photoOverlay.size());
        }
        // The cursor must point into markIndexList, and its entry's index into the overlay of its
        // type.
        if (this.mapState.isNavigatingMarks()) {
            int index = this.mapState.getMarkIndex();
            logInfo("index=" + index);
            if (index >= 0) {
                if (((MarkIndex) this.markIndexList.get(index)).getType() == 3) {
                    this.photoOverlay
                        .setFocus(this.photoOverlay
                            .getItem(((MarkIndex) this.markIndexList.get(index))
                                        .getIndex()));
                } else if (((MarkIndex) this.markIndexList.get(index)).getType() == 6) {
                    this.wayOverlay
                        .setFocus((WayMarkItem) this.wayOverlay
                            .getItem(((MarkIndex) this.markIndexList.get(index))
                                        .getIndex()));
                } else {
                    this.pointOverlay
                        .setFocus((MarkExtendItem) this.pointOverlay
                            .getItem(((MarkIndex) this.markIndexList.get(index))
                                        .getIndex()));
                }
            }
        }
    }
	
	/**
	 * Recomputes the popup and center offsets for the new orientation and lets the screen filter
	 * re-read the view size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The larger-screen test passes for sizes above 320 by 480 in either orientation.
			// Example: 480x800 passes, 320x480 fails.
			if (screenWidth > 320 && screenHeight > 480 
				|| screenWidth > 480 && screenHeight > 320) {
				markOffsetY = -110;
			} else {
				markOffsetY = -70;
			}
			centerOffsetY = -50;
            this.mapBoundsChecker.resetViewSize();
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			markOffsetY = -50;
			centerOffsetY = 0;
            this.mapBoundsChecker.resetViewSize();
		}
	}

	/**
	 * null after onDestroy clears the manager.
	 */
	public final MapType getMapType() {
		return trackOverlayManager != null ? trackOverlayManager.getMapMode() : null;
	}

	public final boolean isLandscape() {
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public final boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Builds the views, overlays and helpers, restores saved settings and position, then starts
	 * loading the current track; the order matters because later steps use objects created
	 * earlier.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate.");
		setContentView(R.layout.track_map);
		// The display size decides the popup offsets and the initial mark and center offsets.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		logDebug("screenWidth=" + screenWidth + " screenHeight=" + screenHeight);
		orientation = getResources().getConfiguration().orientation;
		// Larger screens (above 320 by 480 either way) use offsetY -61 and padding 5; smaller ones
		// use -41 and 50.
		if (screenWidth > 320 && screenHeight > 480
			|| screenWidth > 480 && screenHeight > 320){
			offsetX = 0;
			offsetY = -61;
			paddingX = 0;
			paddingY = 5;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				markOffsetY = -50;
				centerOffsetY = 0;
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				markOffsetY = -110;
				centerOffsetY = -50;
			}
		} else {
			offsetX = 0;
			offsetY = -41;
			paddingX = 0;
			paddingY = 50;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				markOffsetY = -50;
				centerOffsetY = 0;
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				markOffsetY = -70;
				centerOffsetY = -50;
			}
		}
		// Both formats use the app's configured patterns; timeFormat adds " HH:mm".
		dateFormat = new SimpleDateFormat(App.getDateTimeFormat());
		timeFormat = new SimpleDateFormat(
			App.getDateFormat() + " HH:mm");
		mapView = (MapView) findViewById(R.id.track_map);
		mapPromptLayout = (LinearLayout) findViewById(R.id.lin_map_prompt);
		LayoutInflater popupInflater =
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Popups are inflated without a parent; the show methods attach them to the map view
		// later.
		trackPopupView =
			popupInflater.inflate(R.layout.track_overlay_popup, null);
		trackExpander = (LinearLayout) 
			trackPopupView.findViewById(R.id.track_lin_expander);
		trackEditLayout = (LinearLayout)
			trackPopupView.findViewById(R.id.track_lin_edit);
		trackPhotoView = (ImageView)
			trackPopupView.findViewById(R.id.track_iv_photo);
		trackLoadingBar = (ProgressBar)
			trackPopupView.findViewById(R.id.track_pb_loading);
		trackTimeText = (TextView) 
			trackPopupView.findViewById(R.id.track_tv_time);
		trackAddressText = (TextView)
			trackPopupView.findViewById(R.id.track_tv_address);
		
		wayPopupView = popupInflater.inflate(R.layout.track_way_popup, null);
		wayExpander = (LinearLayout) 
			wayPopupView.findViewById(R.id.map_lin_way_expander);
		wayEditLayout = (LinearLayout)
			wayPopupView.findViewById(R.id.map_lin_way_edit);
		wayAddressText = (TextView)
			wayPopupView.findViewById(R.id.map_tv_way_address);
		wayTimeText = (TextView)
			wayPopupView.findViewById(R.id.map_tv_way_time);
		
		promatPopupView = popupInflater.inflate(R.layout.track_tag_popup, null);
		promatExpander = (LinearLayout) 
			promatPopupView.findViewById(R.id.map_lin_promat_expander);
		promatEditLayout = (LinearLayout)
			promatPopupView.findViewById(R.id.map_lin_promat_edit);
		promatTimeText = (TextView)
			promatPopupView.findViewById(R.id.map_tv_promat_time);
		promatNameText = (TextView)
			promatPopupView.findViewById(R.id.map_tv_promat_name);
		promatAddressText = (TextView)
			promatPopupView.findViewById(R.id.map_tv_promat_address);
		
		locationPopupView = popupInflater.inflate(R.layout.track_location_popup, null);
		locationContentText = 
			(TextView) locationPopupView.findViewById(R.id.map_tv_loc_content);
		locationLatitudeText =
			(TextView) locationPopupView.findViewById(R.id.map_tv_loc_latitude);
		locationLongitudeText =
			(TextView) locationPopupView.findViewById(R.id.map_tv_loc_longitude);
		locationAltitudeText =
			(TextView) locationPopupView.findViewById(R.id.map_tv_loc_altitude);
		locationCenterButton = (Button) locationPopupView.findViewById(R.id.map_bt_loc_center_on_off);
		// The activity listens to its own popup, button and touch events.
		trackPopupView.setOnClickListener(this);
		locationCenterButton.setOnClickListener(this);
		pointAreaView = findViewById(R.id.ll_point_area);
		pointsText = (TextView) findViewById(R.id.tv_points);
		pointAreaView.setOnClickListener(this);
		// Drawables must exist before the overlays below are constructed.
		loadDrawables();
		mapController = mapView.getController();
		// The overlay list and projection belong to the map view and are kept for the activity's
		// life.
		overlays = mapView.getOverlays();
		projection = mapView.getProjection();
		photoMarks = new ArrayList();
        markIndexList = new ArrayList();
        missingMarkIds = new ArrayList();
        trackOverlayManager = 
        	new MapViewControlFactory(mapView, projection, this);
        // mapState is created here, before any method that reads it runs.
        mapState = new MapState();
        // Photos use icon 1, way marks icon 2 and point marks icon 0 as their default markers.
        photoOverlay =new MarkerOverlay(markerDrawables[1]);
        wayOverlay = new WayMarkOverlay(markerDrawables[2]);
        pointOverlay = new SelectableMarkerOverlay(markerDrawables[0]);
        trackRecorder = App.getInstance().getTrackRecorder();
        infoPanel = TrackerBaseInfo.getInstance();
        zoomControl = ZoomControl.getInstance();
        // The screen filter comes from the manager, so the manager is created first.
        mapBoundsChecker = trackOverlayManager.getScreenFilter();
        // The loader receives the activity so it can deliver marks and messages back.
        markLoader = new TrackMapController(this);
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedState = new CommunicationControl();
        orientationListener = 
        	new CompassHeadingSource(this);
        
        rotationListener = new MapRotationListener(this, this);
        mapView.setOnTouchListener(this);
        trackPhotoView.setOnClickListener(this);
		trackPhotoView.setOnTouchListener(this);
		wayExpander.setOnClickListener(this);
		trackExpander.setOnClickListener(this);
		promatExpander.setOnClickListener(this);
		wayEditLayout.setOnClickListener(this);
		trackEditLayout.setOnClickListener(this);
		promatEditLayout.setOnClickListener(this);
		// The zoom control, photo overlay and all three focus listeners forward events into this
		// activity.
		zoomControl.setListener(new MapSelectForwarder(this));
        photoOverlay.setListener(new MapItemTapForwarder(this));
        photoOverlay.setOnFocusChangeListener(this.focusListener);
        pointOverlay.setOnFocusChangeListener(this.focusListener);
        wayOverlay.setOnFocusChangeListener(this.focusListener);
        // Map mode, zoom, mark visibility and location-center mode come from the values onStop
        // saved.
        sysPrefs = getSharedPreferences("SysParam", MODE_PRIVATE);
        trackOverlayManager.setSatelliteMode(sysPrefs.getBoolean("map_mode", false));
        MainActivity.getInstance().updateMapMode(trackOverlayManager.isSatellite());
        zoomLevel = sysPrefs.getInt("map_zoom_tool_size", zoomLevel);
        zoomControl.setMapView(mapView);
        mapController.setZoom(zoomLevel);
        // Follow mode starts off on every create, and the main activity is told so.
        mapState.setFollow(false);
        MainActivity.getInstance().updateFollowState(mapState.isFollow());
        // Marks are shown unless they were hidden last time.
        setMarkOverlaysVisible(sysPrefs.getBoolean("map_show_mark_on_off", true));
        setLocationCenterButton(sysPrefs.getBoolean("location_center_on_off", false));
        gpsControl = App.getInstance().getLocationManager();
        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);
        setInfoPanelVisible(!settingsPrefs.getBoolean("pref_map_check_box_anonymous", false));
        // With a last GPS location the map centers on it through location type -2; otherwise it
        // centers on the coordinates onDestroy saved, where (0, 0) means none were saved.
        if (gpsControl != null) {
        	if (gpsControl.getLastLocation() != null) {
	        	onLocationUpdate(
	        		trackRecorder.getLocation(!mapView.isSatellite()), 
	        		-2, 
	        		false);
        	} else {
        		if (sysPrefs == null) {
        			sysPrefs = getSharedPreferences("SysParam", MODE_PRIVATE);
        		}
        		double lastLatitude = sysPrefs.getFloat("latitude", 0);
        		double lastLongitude = sysPrefs.getFloat("longitude", 0);
        		GeoPoint lastPoint = null;
				if (lastLongitude != 0.0 || lastLatitude != 0.0) {
	        		logInfo("getLastLocation lat=" + lastLatitude + " " + "log=" + lastLongitude);
	        		lastPoint = toGeoPoint(lastLatitude, lastLongitude);
				}
	        	if (lastPoint != null) {
	        		centerOnPoint(lastPoint);
	        	}
        	}
        } else {
        	logDebug("gpsControl is null");
        }
        // With no track the mark panel is hidden; a browse track different from the recording one
        // is shown through showTrackInfo; otherwise the recording track's marks are loaded.
        if ((this.trackRecorder.getBrowseTrack() == null) && 
    			(this.trackRecorder.getRecordingTrack() == null)) {
        	this.zoomControl.setMarkPanelVisible(false);
		}
		else {
			if (this.trackRecorder.getBrowseTrack() != this.trackRecorder.getRecordingTrack()) {
				//on browse
				logDebug("cur browse.");
				showTrackInfo(this.trackRecorder.getBrowseTrack());
			} else {
				// loadingDialog is still null here, so this load runs without the dialog.
				loadMarkDataWithDialog(
						this.trackRecorder.getRecordingTrack().getTrackTime(), 
						MarkReadMode.READ_MARK_ALL, false);
			}
			this.zoomControl.setMarkPanelVisible(true);
		}
        // Fills all three panel slots once the track state is known.
        updateInfoPanel(-1, null, null);
        // Created after the loads above, so only later full loads show it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(R.string.track_browse_dloag2) + "....");
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);
        AdController adController = App.getInstance().getAdController();
        pointsText.setText(Integer.toString(adController.getPoints()));
        // delayedTask runs once, 300 ms after creation.
        uiHandler = new Handler();
        uiHandler.postDelayed(delayedTask, delayMillis);
        // The points area is hidden while the app reports trial time remaining.
        if (App.getInstance().hasTrialRemaining()) {
			pointAreaView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves the last position for the next onCreate, closes the dialog, marks the activity as
	 * exiting and tells the recorder the map is gone. It then resets the overlays while they still
	 * exist, releases the loader and manager and clears references.
	 */
	@Override
	protected void onDestroy() {
		logDebug("onDestroy");
		// The saved coordinates are stored as floats and read back with getFloat in onCreate.
		if(sysPrefs == null) {
			sysPrefs = getSharedPreferences("SysParam", MODE_PRIVATE);
		}
		SharedPreferences.Editor sysParamsEditor = sysPrefs.edit(); 
		Location location = trackRecorder.getLocation(true);
		if (location != null) {
			sysParamsEditor.putFloat("longitude", (float) location.getLongitude());
			sysParamsEditor.putFloat("latitude", (float) location.getLatitude());
			sysParamsEditor.commit();
			logInfo("getLastLocation log=" + (float) location.getLongitude() 
					+ " lat" + (float) location.getLatitude());
		}
		// dismiss is called even when the dialog is not showing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
		// Set before resetTrackOverlays so code running during teardown can see the activity is
		// exiting.
		exiting = true;
		App.getInstance().getTrackRecorder().onMapDestroyed();
		// Must run before mapState, the overlays and the lists are set to null below.
		resetTrackOverlays();
		if (markLoader != null) {
			markLoader.release();
		}
		markLoader = null;
		// Lists are nulled after the reset, so later callbacks from other classes meet null
		// collections.
		photoMarks = null;
		markIndexList = null;
		missingMarkIds = null;
		markerDrawables = null;
		if (trackOverlayManager != null) {
			trackOverlayManager.release();
		}
		trackOverlayManager = null;
		if (locationBitmap != null) {
			locationBitmap.recycle();
		}
		locationBitmap = null;
		mapController = null;
		mapState = null;
		if (sharedState == null) {
			CommunicationControl.clearInstance();
			sharedState = null;
		}
		pointOverlay = null;
		// Clears the static reference so getInstance and isMapShowing-dependent callers stop using
		// this activity.
		instance = null;
		super.onDestroy();
		logDebug("onDestroy.");
	}
	
	/**
	 * Re-syncs the main activity's map-mode and follow indicators when the activity is brought
	 * back with a new intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().updateMapMode(trackOverlayManager.isSatellite());
			MainActivity.getInstance().updateFollowState(mapState.isFollow());
		}
		logInfo("onNewIntent.");
	}
	
	/**
	 * Sensor listeners are unregistered on pause and registered again in onResume, so they run
	 * only while the activity is in the foreground.
	 */
	@Override
	protected void onPause() {
		rotationListener.unregister();
		orientationListener.unregister();
		super.onPause();
		logInfo("onPause.");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		logInfo("onRestart.");
	}
	
	/**
	 * Registration happens before super.onResume, mirroring onPause, which unregisters before
	 * super.onPause.
	 */
	@Override
	protected void onResume() {
		orientationListener.register();
		rotationListener.register();
		super.onResume();
		logInfo("onResume.");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		logInfo("onStart.");
	}
	
	/**
	 * Saves zoom, map mode, follow, mark visibility and location-center mode; onCreate reads all
	 * of them back except follow.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (sysPrefs == null) {
			sysPrefs = getSharedPreferences("SysParam", MODE_PRIVATE);
		}
		SharedPreferences.Editor sysParamsEditor = sysPrefs.edit(); 
		// The zoom is saved under the same key onCreate reads as the initial zoom.
		sysParamsEditor.putInt("map_zoom_tool_size", this.mapView.getZoomLevel());
		sysParamsEditor.putBoolean("map_mode", this.mapView.isSatellite());
		sysParamsEditor.putBoolean("map_follow_on_off", this.mapState.isFollow());
		sysParamsEditor.putBoolean("map_show_mark_on_off", this.mapState.isShowMarks());
		sysParamsEditor.putBoolean("location_center_on_off", this.mapState.isLocationCenter());
		sysParamsEditor.commit();
		logInfo("onStop.");
	}
	
	/**
	 * Handles touches on the map view and the photo view without consuming them, so the views
	 * still pan, zoom and click.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent == null) {
			return false;
		}
		// A press on the photo view tints it; a release anywhere tells the main activity and
		// checks for a zoom change.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (view == trackPhotoView) {
				highlightPhotoView(view);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Zoom is checked on release because pinching or double-tapping ends with an up event.
			MainActivity.getInstance().onMapTouched();
			onZoomChanged();
			break;
		default:
			break;
		}
		// Any touch event clears the center lock, so the next location update may move the map
		// again.
		unlockMapCenter();
		return false;
	}
}
