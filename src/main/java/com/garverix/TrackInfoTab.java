package com.garverix;

/**
 * The tabs of the track info page, in the order the switchers step through them.
 */
public enum TrackInfoTab {
	/**
	 * Name, type and remark (TrackEditActivity)
	 */
	BaseInfo,
	/**
	 * Statistics (TrackStatisticsActivity)
	 */
	Statistics
}
