/*
 * Lists the page modes that MarkActivity and its listeners switch between and compare.
 */
package com.garverix;

public enum ViewMode {
    Picture,
    PictureGird,
    WayMark,
    MarkInfo,
    MAX_REGISTER_COUNT;
}
