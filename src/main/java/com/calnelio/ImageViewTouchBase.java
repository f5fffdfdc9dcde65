package com.calnelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits a turned bitmap into itself (its base matrix) and lets it be zoomed and
 * panned on top of that (its supplementary matrix). A bitmap it stops showing goes to the
 * BitmapRecycler.
 */
public class ImageViewTouchBase extends ImageView {
    private static final float SCALE_RATE = 1.25f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Starts with an empty holder so that displayed is never null.
     */
    private BitmapHolder displayed = new BitmapHolder(null, 0);
    private BitmapRecycler recycler;
    private BitmapHolder pendingHolder;
    private boolean pendingReset;

    /** The largest scale that zooming reaches for the shown bitmap. */
    public float maxZoom = 1f;
    public int lastTouchX = -1;
    public int lastTouchY = -1;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public void setBitmapCache(BitmapRecycler recycler) {
        this.recycler = recycler;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A bitmap set before layout is shown now; otherwise the fit is redone for the new size,
        // keeping zoom and pan.
        if (pendingHolder != null) {
            BitmapHolder holder = pendingHolder;
            pendingHolder = null;
            setImageBitmapResetBase(holder, pendingReset);
        } else if (displayed.getBitmap() != null) {
            fitBaseMatrix(displayed, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /** Shows the holder's bitmap fitted to the view; resetZoom also drops zoom and pan. */
    public void setImageBitmapResetBase(BitmapHolder holder, boolean resetZoom) {
        // Before layout the width is 0 and the fit would divide by it; only the latest holder is
        // kept.
        if (getWidth() <= 0) {
            // not laid out yet: done again in onLayout
            pendingHolder = holder;
            pendingReset = resetZoom;
            return;
        }
        if (holder.getBitmap() != null) {
            fitBaseMatrix(holder, baseMatrix);
        } else {
            baseMatrix.reset();
        }
        showBitmap(holder);
        if (resetZoom) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        // Computed after showBitmap, since it reads the holder now displayed.
        maxZoom = computeMaxZoom();
    }

    private void showBitmap(BitmapHolder holder) {
        super.setImageBitmap(holder.getBitmap());
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        Bitmap old = displayed.getBitmap();
        displayed = holder;
        // Showing the same bitmap again keeps it; without a recycler the old one is only dropped.
        if (old != null && old != holder.getBitmap() && recycler != null) {
            recycler.recycleBitmap(old);
        }
    }

    /** Shows nothing; the bitmap shown until now goes to the recycler. */
    public void clear() {
        // Cleared first, so a holder still waiting for layout is not shown later.
        pendingHolder = null;
        setImageBitmapResetBase(new BitmapHolder(null, 0), true);
    }

    /** Moves the image so that it is centred where it is smaller than the view, and fills it elsewhere. */
    protected void center(boolean horizontal, boolean vertical) {
        if (displayed.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, displayed.getBitmap().getWidth(), displayed.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                // Centres it: view 800, image 400 high at top 100 gives (800 - 400) / 2 - 100 =
                // 100.
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        moveBy(deltaX, deltaY);
    }

    /** The zoom on top of the fitted size; 1 means no zoom. */
    public float getScale() {
        return getScale(suppMatrix);
    }

    private float getScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        // Only the x scale is read; this matrix is only scaled uniformly and moved, so it is the
        // zoom.
        return matrixValues[Matrix.MSCALE_X];
    }

    /** Turns the bitmap as the holder says, and scales it (at most twice) to fit the view, centred. */
    private void fitBaseMatrix(BitmapHolder holder, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = holder.getWidth();
        float h = holder.getHeight();
        matrix.reset();
        // Small bitmaps are at most doubled: 400x300 shown in 1080x1920 gives min(2.7, 2) and
        // min(6.4, 2), so 2.
        float scale = Math.min(Math.min(viewWidth / w, 2f), Math.min(viewHeight / h, 2f));
        // Turned first, which also moves the bitmap back to the origin, so w and h are the shown
        // sizes.
        matrix.postConcat(holder.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    private Matrix getImageViewMatrix() {
        // Base first, so zoom and pan act in view coordinates on the fitted image.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** Four times the size at which the bitmap fills the view by its longer side. */
    private float computeMaxZoom() {
        if (displayed.getBitmap() == null) {
            return 1f;
        }
        // A 4000x3000 bitmap in a 1000x1000 view gives fw 4 and fh 3, so a maximum of 16.
        float fw = (float) displayed.getWidth() / (float) getWidth();
        float fh = (float) displayed.getHeight() / (float) getHeight();
        return Math.max(fw, fh) * 4;
    }

    private void zoomTo(float scale, float centerX, float centerY) {
        // Capped only above; zoomTo(1) returns to the fitted size.
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        // Relative to the current zoom: from 2 to 3 scales by 1.5.
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Back to the fitted size. */
    public void resetZoom() {
        zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to three times, with the given point of the view brought to its centre. */
    public void zoomAt(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The pan comes first, so zooming about the centre keeps the chosen point there.
        moveBy(cx - x, cy - y);
        zoomTo(3f, cx, cy);
    }

    public void zoomIn() {
        // No step once at maxZoom or with nothing shown.
        if (getScale() >= maxZoom || displayed.getBitmap() == null) {
            return;
        }
        suppMatrix.postScale(SCALE_RATE, SCALE_RATE, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(getImageViewMatrix());
    }

    /** Zooms out, but never below the fitted size. */
    public void zoomOut() {
        if (displayed.getBitmap() == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Tried on a copy so the real matrix changes only once the result is known.
        Matrix tmp = new Matrix(suppMatrix);
        tmp.postScale(1f / SCALE_RATE, 1f / SCALE_RATE, cx, cy);
        if (getScale(tmp) < 1f) {
            // setScale also drops the pan; center then places the image again.
            suppMatrix.setScale(1f, 1f, cx, cy);
        } else {
            suppMatrix.postScale(1f / SCALE_RATE, 1f / SCALE_RATE, cx, cy);
        }
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Pans the image by the given distance. */
    protected void moveBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }
}
