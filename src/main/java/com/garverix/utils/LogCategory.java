package com.garverix.utils;

/**
 * Source of a log line; the name is written in front of each message.
 */
public enum LogCategory {
	/**
	 * Names are written as they stand, so renaming a constant changes the log text.
	 */
	App, Backup, GetAddress, GpsControl, JourneyActivity, MainActivity, MapAdjust, MarkInfoActivity,
	PictureActivity, PictureGridActivity, PointOverlay, PorterService, SpeedActivity, TrackControl,
	TrackListActivity, TrackMapActivity, TrackStatisticsActivity, WayMarkListActivity
}
