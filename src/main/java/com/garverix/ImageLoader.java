/*
 * Loads a micro thumbnail for a photo path from MediaStore on a ThumbnailLoaderThread and shows a
 * placeholder while it runs. At most one thread is started at a time. While loadThread is set, a
 * new request only overwrites pendingPath and pendingThumb, so the last request wins. clearThread
 * and clearPending reset that state, and release recycles both bitmaps and drops the thread
 * reference.
 */
package com.garverix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.calnelio.BitmapUtils;

final class ImageLoader {

    final TrackMapController owner;
    Context                  context = null;
    Thread                   loadThread = null;
    String                   pendingPath = null;
    String                   currentPath = null;
    boolean                  pendingThumb = false;
    boolean                  loadingThumb = false;
    Bitmap                   thumbBitmap = null;
    Bitmap                   placeholderBitmap = null;

    void load(String path, boolean thumb) {
        if (thumb) {
            // The placeholder is decoded once and reused until release recycles it.
            if (placeholderBitmap == null) {
                placeholderBitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_loading_thumbnail_picture);
            }
            // The placeholder is shown only for thumb requests, and it is shown before any thread
            // is started.
            owner.activity.showPhotoBitmap(placeholderBitmap, true);
        }
        // while a load is running, only the latest request is remembered
        if (loadThread != null) {
            pendingPath = path;
            pendingThumb = thumb;
            TrackMapController.log("mThread return");
        } else {
            // The pending slot is cleared because this request now runs directly.
            currentPath = path;
            loadingThumb = thumb;
            pendingPath = null;
            loadThread = new ThumbnailLoaderThread(this);
            loadThread.start();
        }
    }

    void clearPending() {
        pendingPath = null;
    }

    void clearThread() {
        loadThread = null;
    }

    void release() {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
        }
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
        }
        // Only the reference is dropped; a running thread is not stopped here.
        if (loadThread != null) {
            loadThread = null;
        }
        thumbBitmap = null;
        placeholderBitmap = null;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals path, reading its id and orientation.
     * It then fetches the MICRO_KIND thumbnail and rotates it by that orientation. Returns null
     * for a null path, for no matching row, for a null thumbnail or for anything thrown while
     * fetching it. It queries a content provider, so it belongs on the loader thread.
     */
    public final Bitmap loadThumbnail(String path) {
        if (path == null)
            return null;

        int rotation = 0;
        // -1 marks that no row was found, since the id is set only when moveToFirst succeeds.
        long photoId = -1;

        String selection=MediaStore.Images.Media.DATA+"=?";
        
        String[] selectionArgs = new String[]{path};
        Cursor cursor = MediaStore.Images.Media.query(this.context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION }, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoId = cursor.getLong(0);
                // ORIENTATION holds degrees, for example 90, and is passed straight to
                // BitmapUtils.rotate.
                rotation = cursor.getInt(1);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        if (photoId == -1)
            return null;

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    photoId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } catch (Throwable error) {
            return null;
        }

        if (bitmap == null)
            return null;

        return BitmapUtils.rotate(bitmap, rotation);
    }

    public ImageLoader(TrackMapController controller, Context context) {
        this.owner = controller;
        this.context = context;
    }
}
