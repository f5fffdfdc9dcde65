/*
 * Shows a scrolling grid of square thumbnails for the current picture list. start() sizes a bitmap
 * array and a parallel state array to the list, so the list, loader and draw adapter must be set
 * first, and start() must run before layout or drawing touches those arrays. onLayout works out
 * cell size, columns and spacing. onDraw then requests a thumbnail for each visible cell not yet
 * asked for, keyed by a serial that pending maps back to its index. deliverBitmap matches that
 * serial, so results arriving after stop() are recycled. All scrolling goes through moveTo, which
 * clamps the offset and reports it as a fraction.
 */
package com.calnelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.garverix.data.PictureDataSource;

/**
 * A scrolling grid of square thumbnails. The cells are drawn by a GridDrawAdapter, the thumbnails
 * come from a ThumbnailLoader as the cells come into view, and taps, D-pad clicks, scrolling and
 * layouts are told to a GridViewListener; a long press goes to the view's long-click listener.
 */
public class GridViewSpecial extends View {
    /**
     * Sizes in dip, picked by sizeChoice and turned into pixels with the display density in
     * onLayout; at density 2 the large cell is 184 px.
     */
    private static final int[] CELL_SIZES_DIP = { 67, 92 };
    private static final int MIN_SPACING_DIP = 8;
    private static final byte REQUESTED = 1;
    private static final byte LOADED = 2;

    /** The thumbnails by index; the owner recycles them after stop(). */
    public Bitmap[] bitmaps;
    /**
     * Per index: 0 means never requested, so onDraw will request it, then REQUESTED, then LOADED.
     */
    private byte[] states;
    /** Request serial to index, for the thumbnails still on their way. */
    private final SparseIntArray pending = new SparseIntArray();
    /**
     * Pre-incremented, so the first serial is 1, and it is not reset by stop() or start(), so an
     * old serial never matches a new request.
     */
    private int nextSerial = 0;

    private GridViewListener listener;
    private GridDrawAdapter drawAdapter;
    private ThumbnailLoader loader;
    private PictureDataSource imageList;
    private final GridPresenter presenter = new GridPresenter(this);
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private final Paint selectionPaint = new Paint();

    private boolean running = false;
    private int sizeChoice = 1;
    /**
     * These start at 1 so that scrollToSelection's division by columns and onDraw's division by
     * rowHeight cannot divide by zero before the first layout.
     */
    private int cellSize = 1;
    private int spacing = 0;
    private int columns = 1;
    private int rows = 0;
    private int rowHeight = 1;
    private int selectedIndex = -1;

    public GridViewSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GridGestureListener());
        scroller = new Scroller(context);
        selectionPaint.setColor(Color.rgb(255, 160, 0));
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setFocusable(true);
        setVerticalScrollBarEnabled(true);
    }

    public void setListener(GridViewListener listener) {
        this.listener = listener;
    }

    public void setDrawAdapter(GridDrawAdapter adapter) {
        this.drawAdapter = adapter;
    }

    public void setLoader(ThumbnailLoader loader) {
        this.loader = loader;
    }

    public void setImageList(PictureDataSource list) {
        this.imageList = list;
    }

    /** 0 picks the small cells, 1 the large ones. */
    public void setSizeChoice(int choice) {
        // Clamped to the table, so 5 gives 1 and -3 gives 0.
        sizeChoice = Math.max(0, Math.min(CELL_SIZES_DIP.length - 1, choice));
        // While stopped, the new size is applied by the layout that start() requests.
        if (running) {
            requestLayout();
            invalidate();
        }
    }

    /** Shows the current list, with its thumbnails loaded anew. */
    public void start() {
        int count = imageList.getCount();
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        bitmaps = new Bitmap[count];
        states = new byte[count];
        // The selection survives a restart only if the new list still has that index.
        if (selectedIndex >= count) {
            selectedIndex = -1;
        }
        running = true;
        requestLayout();
        invalidate();
    }

    /** Stops loading; thumbnails still on their way are dropped when they arrive. */
    public void stop() {
        running = false;
        // With pending empty, deliverBitmap finds no index for late results and recycles them.
        pending.clear();
        if (loader != null) {
            loader.clearQueue();
        }
        scroller.forceFinished(true);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** -1 clears the selection. */
    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            invalidate();
        }
    }

    /** Scrolls so that the selected row is at the top, or to the top with no selection. */
    public void scrollToSelection() {
        // moveTo clamps, so a selection in the last rows stops at the bottom rather than reaching
        // the top.
        moveTo(selectedIndex < 0 ? 0 : (selectedIndex / columns) * rowHeight);
    }

    /** Scrolls as little as needed for the cell to be seen whole. */
    public void scrollToVisible(int index) {
        if (index < 0) {
            return;
        }
        // Content coordinates: with spacing 10, 3 columns, cellSize 100 and rowHeight 110, index 7
        // is in row 2, so top is 230 and bottom 330.
        int top = spacing + (index / columns) * rowHeight;
        int bottom = top + cellSize;
        if (top < getScrollY()) {
            moveTo(top - spacing);
        } else if (bottom > getScrollY() + getHeight()) {
            moveTo(bottom + spacing - getHeight());
        }
    }

    /** Scrolls to a fraction of the whole height, 0 the top and 1 the bottom. */
    public void scrollTo(float fraction) {
        moveTo(Math.round(fraction * getMaxScroll()));
    }

    private int getMaxScroll() {
        // Content height is spacing plus one rowHeight per row; the result is 0 when everything
        // fits.
        return Math.max(0, rows * rowHeight + spacing - getHeight());
    }

    private void moveTo(int y) {
        int max = getMaxScroll();
        y = Math.max(0, Math.min(max, y));
        scrollTo(0, y);
        if (listener != null) {
            // A max of 0 reports 0 rather than dividing by zero.
            listener.onScroll(max == 0 ? 0f : y / (float) max);
        }
    }

    /** The index of the cell under the point, or -1. */
    private int indexAt(float x, float y) {
        // The int cast truncates toward zero, so a point in the left margin falls in column 0; the
        // inside test below rejects it.
        int col = (int) (x - spacing) / (cellSize + spacing);
        int row = (int) (y + getScrollY() - spacing) / rowHeight;
        int left = spacing + col * (cellSize + spacing);
        int top = spacing + row * rowHeight;
        int index = row * columns + col;
        // Rejects points in the gaps between cells.
        boolean inside = x >= left && x < left + cellSize && y + getScrollY() >= top
                && y + getScrollY() < top + cellSize;
        // col < columns rejects points right of the last column, and the length check rejects
        // empty cells at the end of the last row.
        return inside && col < columns && bitmaps != null && index < bitmaps.length ? index : -1;
    }

    /** Called on this view's thread with the thumbnail of one request, null when it is missing. */
    void deliverBitmap(Bitmap bitmap, int serial) {
        // -1 when the serial was cleared by stop() or already delivered.
        int index = pending.get(serial, -1);
        if (index < 0 || bitmaps == null || index >= bitmaps.length) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        // Removed so a second delivery for the same serial is recycled.
        pending.delete(serial);
        // A null thumbnail is still marked LOADED, so it is not requested again and drawImage gets
        // null.
        bitmaps[index] = bitmap;
        states[index] = LOADED;
        invalidate();
    }

    private void requestThumbnail(int index) {
        if (loader != null) {
            int serial = ++nextSerial;
            pending.put(serial, index);
            // Marking it now keeps later onDraw passes from requesting the same cell again.
            states[index] = REQUESTED;
            loader.getBitmap(presenter, imageList.getItem(index), serial);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!running) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = right - left;
        int minSpacing = (int) (MIN_SPACING_DIP * density + 0.5f);
        cellSize = (int) (CELL_SIZES_DIP[sizeChoice] * density + 0.5f);
        // For width 720 at density 2: minSpacing 16, cellSize 184, columns (720 - 16) / 200 = 3.
        // The max keeps one column even when the view is narrower than a cell.
        columns = Math.max(1, (width - minSpacing) / (cellSize + minSpacing));
        // Spreads the leftover width over the columns + 1 gaps: (720 - 552) / 4 = 42.
        spacing = Math.max(0, (width - columns * cellSize) / (columns + 1));
        rowHeight = cellSize + spacing;
        // Rounds up, so 10 items in 3 columns give 4 rows.
        rows = (bitmaps.length + columns - 1) / columns;
        // Calls View.scrollTo directly, so the offset is clamped to the new range without telling
        // the listener.
        scrollTo(0, Math.max(0, Math.min(getMaxScroll(), getScrollY())));
        if (listener != null) {
            listener.onLayoutComplete(changed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running || bitmaps == null || drawAdapter == null) {
            return;
        }
        // Guards against the list having shrunk since start().
        int count = Math.min(bitmaps.length, imageList.getCount());
        int firstRow = Math.max(0, getScrollY() / rowHeight);
        // lastRow includes a row only partly shown at the bottom.
        int lastRow = Math.min(rows - 1, (getScrollY() + getHeight()) / rowHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                if (index >= count) {
                    // Every later cell of this row, and of any later row, is past count as well.
                    break;
                }
                int left = spacing + col * (cellSize + spacing);
                int top = spacing + row * rowHeight;
                if (states[index] == LOADED) {
                    drawAdapter.drawImage(canvas, bitmaps[index], left, top, cellSize, cellSize);
                } else if (states[index] == 0) {
                    // Cells still in the REQUESTED state get only decoration and selection until
                    // their thumbnail arrives.
                    requestThumbnail(index);
                }
                if (drawAdapter.needsDecoration()) {
                    drawAdapter.drawDecoration(canvas, imageList.getItem(index), left, top, cellSize);
                }
                if (index == selectedIndex) {
                    canvas.drawRect(left, top, left + cellSize, top + cellSize, selectionPaint);
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; postInvalidate makes the next frame call computeScroll again.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getHeight(), rows * rowHeight + spacing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!running) {
            return false;
        }
        // Every event is consumed while running, so the detector sees the whole gesture after the
        // down event.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!running) {
            return false;
        }
        int step;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // With no selection, Enter and centre go to the default key handling.
            if (selectedIndex >= 0 && listener != null) {
                listener.onImageClicked(selectedIndex);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        case KeyEvent.KEYCODE_DPAD_LEFT:
            step = -1;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            step = 1;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            step = -columns;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            step = columns;
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        // With no selection, any arrow selects index 0.
        int next = selectedIndex < 0 ? 0 : selectedIndex + step;
        // A move past either end is ignored but the key is still consumed; left at index 0 does
        // nothing.
        if (next >= 0 && next < bitmaps.length) {
            setSelectedIndex(next);
            scrollToVisible(next);
        }
        return true;
    }

    /**
     * Down selects the cell under the finger, a confirmed single tap reports it, a long press
     * goes to the long-click listener, and drags and flings scroll.
     */
    private final class GridGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling only stops it and leaves the selection as it was.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                return false;
            }
            // A touch in a gap gives -1 and so clears the selection.
            setSelectedIndex(indexAt(e.getX(), e.getY()));
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous minus the current position, so dragging the finger up
            // scrolls toward the bottom.
            moveTo(getScrollY() + (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because an upward fling has negative velocity but must raise
            // scrollY; the range is 0 to getMaxScroll().
            scroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, getMaxScroll());
            // The redraw starts the computeScroll loop that drives the fling.
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int index = indexAt(e.getX(), e.getY());
            if (index >= 0 && listener != null) {
                listener.onImageTapped(index);
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }
    }
}
