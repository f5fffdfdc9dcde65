/*
 * Pages the main activity can show; MAX_REGISTER_COUNT comes after the seven page constants.
 */
package com.garverix;

public enum PageType {
	MAP,
	MARKS,
	COMPASS,
	TRACKS,
	TRACKINFO,
	PICTURE,
    JOURNEY,

    MAX_REGISTER_COUNT;
}
