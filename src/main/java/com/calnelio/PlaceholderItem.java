package com.calnelio;

/**
 * An item that only has a thumbnail to show, such as a video: it is never decoded at full size,
 * gets no zoom and is shared as a video.
 */
public interface PlaceholderItem extends ImageItem {
}
