/*
 * Keeps the map page's view state as plain mutable fields, each read or written through its own
 * getter or setter. No setter checks its value and no method is synchronized, so callers keep the
 * -1 and 0 conventions themselves. reset() is the one bulk change: it puts the track-bound fields
 * back to their starting values, while the current position, markState, orientationMode and the
 * display flags from showMarks to overlayVisible stay as last set.
 */
package com.garverix.data;

/**
 * View state of the map page: the current and the track's start / end position, the selected
 * mark and photo, and the centring, follow and mark display flags. Ids and indexes are -1 when
 * nothing is selected; a latitude and longitude of 0 mean unknown.
 */
public final class MapState {
	/**
	 * The current position, which reset() leaves alone; the six coordinates below it all start at
	 * 0, the unknown value.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private double startLatitude = 0;
	private double startLongitude = 0;
	private double endLatitude = 0;
	private double endLongitude = 0;
	/**
	 * Stored as given, null included; reset() writes null back.
	 */
	private String startTime = null;
	private String endTime = null;

	/**
	 * The two indexes and two ids start at -1 for nothing selected, the same value reset()
	 * restores.
	 */
	private int markIndex = -1;
	private int photoIndex = -1;
	private int photoMarkId = -1;
	private int selectedMarkId = -1;
	/**
	 * Both start at 0, and reset() leaves both as they are.
	 */
	private int markState = 0;
	private int orientationMode = 0;

	/**
	 * showMarks, trackMode and overlayVisible start true; every other flag starts false.
	 */
	private boolean showMarks = true;
	private boolean follow = false;
	private boolean following = false;
	private boolean locationCenter = false;
	private boolean centerLocked = false;
	private boolean centerOnNextFix = false;
	private boolean navigatingMarks = false;
	private boolean autoMoveDisabled = false;
	private boolean trackMode = true;
	private boolean overlayVisible = true;
	/**
	 * From needCenter down, the flags are the ones reset() sets back to false; those above it keep
	 * their values across a reset.
	 */
	private boolean needCenter = false;
	private boolean popupShown = false;
	private boolean loading = false;
	private boolean reloading = false;
	private boolean selectionActive = false;
	private boolean addingMark = false;

	/**
	 * Forgets the shown track: its start and end, the selected mark and photo and the popup and
	 * loading flags. The current position and the display settings stay.
	 */
	public void reset() {
		// Zeroing the start and end coordinates marks both ends of the shown track as unknown,
		// under the convention that 0 means no value.
		startLatitude = 0;
		startLongitude = 0;
		endLatitude = 0;
		endLongitude = 0;
		startTime = null;
		endTime = null;
		// Back to -1 so that no mark or photo stays selected from the track that was shown.
		markIndex = -1;
		photoIndex = -1;
		photoMarkId = -1;
		selectedMarkId = -1;
		// Dropping needCenter here means a centring asked for before the reset is not carried out
		// afterwards.
		needCenter = false;
		popupShown = false;
		loading = false;
		reloading = false;
		selectionActive = false;
		addingMark = false;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getMarkIndex() {
		return markIndex;
	}

	public void setMarkIndex(int markIndex) {
		this.markIndex = markIndex;
	}

	public int getPhotoIndex() {
		return photoIndex;
	}

	public void setPhotoIndex(int photoIndex) {
		this.photoIndex = photoIndex;
	}

	public int getPhotoMarkId() {
		return photoMarkId;
	}

	public void setPhotoMarkId(int photoMarkId) {
		this.photoMarkId = photoMarkId;
	}

	public int getSelectedMarkId() {
		return selectedMarkId;
	}

	public void setSelectedMarkId(int selectedMarkId) {
		this.selectedMarkId = selectedMarkId;
	}

	public int getMarkState() {
		return markState;
	}

	/**
	 * How the device is held: quarter turns counter-clockwise from its natural position (0..3).
	 */
	public int getOrientationMode() {
		return orientationMode;
	}

	/**
	 * Any int is stored; keeping the value within 0..3 is up to the caller.
	 */
	public void setOrientationMode(int orientationMode) {
		this.orientationMode = orientationMode;
	}

	public boolean isShowMarks() {
		return showMarks;
	}

	public void setShowMarks(boolean showMarks) {
		this.showMarks = showMarks;
	}

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public boolean isLocationCenter() {
		return locationCenter;
	}

	public void setLocationCenter(boolean locationCenter) {
		this.locationCenter = locationCenter;
	}

	public boolean isCenterLocked() {
		return centerLocked;
	}

	public void setCenterLocked(boolean centerLocked) {
		this.centerLocked = centerLocked;
	}

	public boolean isCenterOnNextFix() {
		return centerOnNextFix;
	}

	public void setCenterOnNextFix(boolean centerOnNextFix) {
		this.centerOnNextFix = centerOnNextFix;
	}

	public boolean isNavigatingMarks() {
		return navigatingMarks;
	}

	public boolean isAutoMoveDisabled() {
		return autoMoveDisabled;
	}

	public boolean isTrackMode() {
		return trackMode;
	}

	public boolean isOverlayVisible() {
		return overlayVisible;
	}

	/**
	 * This and the setters below only write their flag; reset() is what clears them all together.
	 */
	public void setNeedCenter(boolean needCenter) {
		this.needCenter = needCenter;
	}

	public void setPopupShown(boolean popupShown) {
		this.popupShown = popupShown;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setReloading(boolean reloading) {
		this.reloading = reloading;
	}

	public void setSelectionActive(boolean selectionActive) {
		this.selectionActive = selectionActive;
	}

	public void setAddingMark(boolean addingMark) {
		this.addingMark = addingMark;
	}
}
