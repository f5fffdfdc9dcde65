package com.garverix.data;

import android.content.ContentResolver;
import android.net.Uri;

import com.calnelio.ImageItem;

import java.util.ArrayList;

/**
 * The pictures of a list of photo marks, in the list's order. It keeps its own copy of the list,
 * and hands out the same PictureItem for a position every time.
 */
public final class PictureDataSource {
    /**
     * Guarded by this; every access after the constructor goes through a synchronized method.
     */
    private final ArrayList<PictureItem> items = new ArrayList<PictureItem>();

    /** A null list gives an empty source. */
    public PictureDataSource(ContentResolver resolver, ArrayList<PhotoMark> marks) {
        if (marks != null) {
            for (PhotoMark mark : marks) {
                // One item per mark is made here once, so getItem returns the same object for a
                // position every time.
                items.add(new PictureItem(mark));
            }
        }
    }

    public synchronized int getCount() {
        return items.size();
    }

    /** Null when the position is outside the list. */
    public synchronized PictureItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Null when the position is outside the list. */
    public PhotoMark getMark(int position) {
        PictureItem item = getItem(position);
        return item != null ? item.getMark() : null;
    }

    public synchronized PictureItem getItemForUri(Uri uri) {
        for (PictureItem item : items) {
            // When two marks share a path, the first one in the list is found.
            if (item.getUri().equals(uri)) {
                return item;
            }
        }
        return null;
    }

    public synchronized int indexOf(ImageItem item) {
        // PictureItem does not override equals, so only the very object handed out is found; any
        // other gives -1.
        return items.indexOf(item);
    }

    public synchronized void remove(int position) {
        // Unlike getItem, a position outside the list throws IndexOutOfBoundsException.
        items.remove(position);
    }

    public synchronized void remove(PictureItem item) {
        items.remove(item);
    }

    /** Drops every picture; the source is empty afterwards. */
    public synchronized void close() {
        items.clear();
    }
}
