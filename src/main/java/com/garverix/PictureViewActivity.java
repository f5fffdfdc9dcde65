/*
 * Shows the pictures of a PictureDataSource one at a time, with previous and next buttons, zoom
 * buttons, a note area and the toolbar taken from MainActivity, and can switch into a slideshow
 * that uses two views. onCreate wires up the views, preferences and loaders, and it must run
 * before setPhotos, which supplies the data source and the start position. setImage shows a cached
 * bitmap at once and then asks the GridLoader, through the DelayedExecutor, for the full image.
 * Slideshow loads go through loadImageAt with a target time instead. The stopped flag, toggled by
 * onStart and onStop, blocks touches and control display, and the static instance lets other
 * screens reach the live viewer.
 */
package com.garverix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.calnelio.BitmapHolder;
import com.calnelio.DelayedExecutor;
import com.calnelio.GridLoader;
import com.calnelio.ImageItem;
import com.calnelio.ImageViewTouchBase;
import com.calnelio.PlaceholderItem;
import com.garverix.data.PhotoMark;
import com.garverix.data.PictureDataSource;
import com.garverix.data.PictureItem;
import com.garverix.utils.LogCategory;
import com.garverix.view.ConfirmDialog;
import com.garverix.view.PopupToolbar;

import java.util.Objects;
import java.util.Random;

public class PictureViewActivity
extends Activity
implements View.OnClickListener {
    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns the most recently
     * constructed viewer, or null once it has been destroyed.
     */
    private static PictureViewActivity instance = null;
    // Step offsets: none, forward, backward
    static final int[] STEP_DIRECTIONS;
    /**
     * Built in the static block as a one-element array holding 0, because a new int array starts
     * zeroed.
     */
    static final int[] NO_STEP;
    /**
     * Set to true in onCreate; it decides whether FLAG_FULLSCREEN is added or cleared when the
     * slideshow ends.
     */
    private boolean fullscreen;
    private View nextButton;
    private View prevButton;
    /**
     * Default preferences holding the slideshow settings read in setViewMode; sysPrefs is the
     * private "SysParam" file, which this class uses only for the NoteMode flag.
     */
    SharedPreferences galleryPrefs;
    SharedPreferences sysPrefs;
    protected ImageViewTouch imageView;
    protected ZoomButtonsController zoomButtons;
    /**
     * Null until initLoaders runs and null again after onDestroy, which is why loadImageAt,
     * setImage and setViewMode check it before use.
     */
    private GridLoader imageLoader;
    protected PictureDataSource photos;
    protected BitmapCache bitmapSource;
    GestureDetector gestureDetector;
    GestureDetector sideGestureDetector;
    /**
     * Interval between slides in milliseconds: the stored seconds value times 1000, refreshed each
     * time the slideshow starts.
     */
    int slideIntervalMs;
    /**
     * True until onStart and again after onStop; while it is true, dispatchTouchEvent swallows
     * every touch and showControls does nothing.
     */
    boolean stopped = true;
    /**
     * Whether the first setImage from setPhotos shows the controls; it is cleared after that first
     * call and can be restored from the "show_controls" entry of saved state.
     */
    private boolean initialControls = true;
    /**
     * Executor built around the image loader; it carries the delayed hide task and the loader
     * callbacks, and it is null after onDestroy.
     */
    DelayedExecutor slideHandler = null;
    final Random random = new Random(System.currentTimeMillis());
    /**
     * Permutation from slideshow offset to data source index, or null for identity order;
     * reshuffle sizes it to the photo count, and it is dropped when the slideshow ends.
     */
    private int[] shuffleOrder = null;
    boolean shuffleEnabled = false;
    boolean repeatEnabled = false;
    /**
     * 2 means slideshow; any other value is the normal single-picture view, which starts at 1.
     */
    protected int viewMode = 1;
    protected int currentIndex = 0;
    /**
     * One fade pair per button: the fade-outs go from alpha 1 to 0 and the fade-ins from 0 to 1.
     */
    private final Animation fadeOutNext = new AlphaAnimation(1.0f, 0.0f);
    private final Animation fadeOutPrev = new AlphaAnimation(1.0f, 0.0f);
    private final Animation fadeInNext = new AlphaAnimation(0.0f, 1.0f);
    private final Animation fadeInPrev = new AlphaAnimation(0.0f, 1.0f);
    /**
     * -1 after onCreate, then the stored transition preference (default 0) each time the slideshow
     * starts.
     */
    int transitionType;
    /**
     * Three in-animations and three out-animations, loaded in onCreate in matching order.
     */
    Animation[] inAnimations;
    Animation[] outAnimations;
    /**
     * The position setPhotos was given, or the index that was showing when the slideshow was
     * started from the toolbar.
     */
    int anchorIndex;
    int offset = 0;
    /**
     * The two slideshow views, filled in onCreate and sharing bitmapSource with the main view;
     * they are cleared when the slideshow ends and on destroy.
     */
    final ImageViewTouchBase[] slideShowViews = new ImageViewTouchBase[2];
    protected PopupToolbar toolbar = null;
    private TextView remarkText;
    private TextView dateText;
    private TextView positionText;
    View remarkArea;
    View footerArea;
    private PhotoMarkReceiver markChangeReceiver = null;
    View missingView;
    private Bitmap cachedBitmap = null;
    private Canvas canvas = null;
    private EmptyHolder pendingLoad = null;

    static {
        // Java zeroes a new int array, so this yields {0, 1, -1}: no step, one forward, one
        // backward.
        int[] steps = new int[3];
        steps[1] = 1;
        steps[2] = -1;
        STEP_DIRECTIONS = steps;
        NO_STEP = new int[1];
    }

    /**
     * The framework constructs activities, so each new viewer replaces the static reference, even
     * before its onCreate runs.
     */
    public PictureViewActivity() {
        PictureViewActivity.instance = this;
    }

    /**
     * Preference values arrive as strings, so they are parsed here. A missing key returns defVal
     * silently, and an unparsable value such as "abc" is logged and also yields defVal; "5"
     * returns 5.
     */
    private static int getIntPref(SharedPreferences prefs, String key, int defVal) {
        int result = defVal;
        String valString = prefs.getString(key, null);
        if (valString != null) {
            try {
                result = Integer.parseInt(valString);
            }
            catch (NumberFormatException e) {
                Log.e("PictureViewActivity", "couldn't parse preference: " + valString, e);
            }
        }
        return result;
    }

    void loadImageAt(int offset, long delayMs, boolean manualTriggered) {
        // Only a manually started load reshuffles, so loads requested with manualTriggered false
        // keep the current order.
        if (manualTriggered && this.shuffleEnabled) {
            this.reshuffle();
        }
        // Absolute time at which the slide should appear, handed to the listener with the offset
        // and the manual flag; with delayMs 0 it is now.
        long timeTarget = System.currentTimeMillis() + delayMs;
        SlideLoadListener holder = new SlideLoadListener(this, timeTarget, offset, manualTriggered);
        if (this.imageLoader != null) {
            // With a shuffle order, offset 1 in {2, 0, 1} loads item 0; without one, the offset is
            // the item index itself. The offset must be below the order's length.
            int gridOffset = this.shuffleOrder != null ? this.shuffleOrder[offset] : offset;
            this.imageLoader.loadImage(gridOffset, holder, this.photos, this.slideHandler);
        }
    }

    /**
     * A null mark leaves every view unchanged. Landscape hides the remark and
     * footer areas even in note mode.
     */
    void updateRemark(PhotoMark mark) {
        PictureViewActivity.logDebug("updateRemark");
        if (mark != null) {
            // The toolbar may lack this label, so each write to it is null-checked.
            TextView noteText = (TextView)this.toolbar.findViewById(R.id.tv_toolbar_note_text);
            if (this.isNoteMode()) {
                this.dateText.setText(mark.formatTime(App.getDateFormat() + " HH:mm"));
                // Shown one-based, so index 0 of 12 pictures reads "1/12"; it reads currentIndex,
                // which setImage sets before calling here.
                this.positionText.setText(String.valueOf(this.currentIndex + 1) + "/" + this.photos.getCount());
                // A null or empty remark hides the remark text and offers the add-note label
                // instead of edit-note.
                if (mark.getRemark() != null && mark.getRemark().length() > 0) {
                    this.remarkText.setText(mark.getRemark());
                    this.remarkText.setVisibility(View.VISIBLE);
                    if (noteText != null) {
                        noteText.setText(R.string.main_toolbar_editnote);
                    }
                } else {
                    this.remarkText.setVisibility(View.GONE);
                    if (noteText != null) {
                        noteText.setText(R.string.main_toolbar_addnote);
                    }
                }
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.remarkArea.setVisibility(View.GONE);
                    this.footerArea.setVisibility(View.GONE);
                } else {
                    this.remarkArea.setVisibility(View.VISIBLE);
                    this.footerArea.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside note mode both areas are hidden whatever the orientation, and only the
                // toolbar's note label follows the remark.
                this.remarkArea.setVisibility(View.GONE);
                this.footerArea.setVisibility(View.GONE);
                if (mark.getRemark() != null && mark.getRemark().length() > 0) {
                    if (noteText != null) {
                        noteText.setText(R.string.main_toolbar_editnote);
                    }
                } else if (noteText != null) {
                    noteText.setText(R.string.main_toolbar_addnote);
                }
            }
        }
    }

    protected static void logDebug(String message) {
        // Routes through the application logger under the PictureActivity category.
        App.getInstance().getLogger().debug(LogCategory.PictureActivity, message);
    }

    /**
     * Stores the flag under "NoteMode" and sets the mode button to offer the other mode, so in
     * note mode it shows the picture-mode icon and text. If either toolbar view is missing,
     * nothing is stored and the remark is not refreshed. commit writes synchronously, so the
     * isNoteMode read that follows sees the new value before updateRemark redraws the current
     * mark.
     */
    private void setNoteMode(boolean noteMode) {
        PictureViewActivity.logDebug("switchBrowerMode->noteMode:" + noteMode);
        SharedPreferences.Editor editor = this.sysPrefs.edit();
        ImageView imageView = (ImageView)this.toolbar.findViewById(R.id.iv_toolbar_mode);
        TextView textView = (TextView)this.toolbar.findViewById(R.id.tv_toolbar_mode_text);
        if (imageView != null && textView != null) {
            if (!noteMode) {
                editor.putBoolean("NoteMode", false);
                imageView.setImageResource(R.drawable.toolbar_notemode);
                textView.setText(R.string.main_toolbar_notemode);
            } else {
                editor.putBoolean("NoteMode", true);
                imageView.setImageResource(R.drawable.toolbar_picmode);
                textView.setText(R.string.main_toolbar_picmode);
            }
            editor.commit();
            PictureViewActivity.logDebug("---isNoteMode:" + this.isNoteMode());
            if (this.photos != null) {
                this.updateRemark(this.photos.getMark(this.currentIndex));
            }
        }
    }

    public static PictureViewActivity getInstance() {
        return PictureViewActivity.instance;
    }

    /**
     * Steps relative to the shown picture and ignores moves past either end, so -1 at index 0 or
     * +1 at the last index does nothing.
     */
    private void navigateBy(int offset) {
        int index = this.currentIndex + offset;
        if (0 <= index && index < this.photos.getCount()) {
            this.setImage(index, true);
            this.showControls();
        }
    }

    /**
     * Returns false and changes nothing for a missing or read-only item. Otherwise it returns true
     * and broadcasts PICTURE_ROTATED with the index, the resulting rotation and the mark, even
     * when rotate reports no change. The picture is redrawn only when rotate returns true. Toolbar
     * callers pass -90 or 90.
     */
    private boolean rotateImage(int offset) {
        PictureViewActivity.logDebug("onRotateClicked->degree:" + offset);
        boolean result = false;
        ImageItem item = this.photos.getItem(this.currentIndex);
        if (item != null && !item.isReadOnly()) {
            result = true;
            if (item.rotate(offset)) {
                this.setImage(this.currentIndex, true);
            }
            Intent intent = new Intent("garverix.intent.action.PICTURE_ROTATED");
            intent.putExtra("Index", this.currentIndex);
            intent.putExtra("Rotation", item.getRotation());
            intent.putExtra("Mark", this.photos.getMark(this.currentIndex));
            this.sendBroadcast(intent);
        } else {
            PictureViewActivity.logDebug("image is readonly:" + (item != null && item.isReadOnly()));
        }
        return result;
    }

    /**
     * Buttons are made INVISIBLE here but GONE in showControls at either end of the list.
     * The shared animation objects get their duration set on every use.
     */
    void hideControls() {
        PictureViewActivity.logDebug("hideOnScreenControls");
        // Only buttons that are still visible fade out; the zoom buttons and the toolbar are
        // hidden unconditionally.
        if (this.nextButton.getVisibility() == View.VISIBLE) {
            Animation outNext = this.fadeOutNext;
            outNext.setDuration(500);
            this.nextButton.startAnimation(outNext);
            this.nextButton.setVisibility(View.INVISIBLE);
        }
        if (this.prevButton.getVisibility() == View.VISIBLE) {
            Animation outPrev = this.fadeOutPrev;
            outPrev.setDuration(500);
            this.prevButton.startAnimation(outPrev);
            this.prevButton.setVisibility(View.INVISIBLE);
        }
        this.zoomButtons.setVisible(false);
        this.toolbar.hide(true);
    }

    final void showControls() {
        // Nothing happens while the activity is stopped or while the toolbar is locked.
        if (!this.stopped) {
            PictureViewActivity.logDebug("showOnScreenControls");
            if (!this.toolbar.isLocked()) {
                // Prev is wanted above index 0 and next below the last index, so with a single
                // picture both go away. Only an actual change of visibility starts a fade.
                boolean hasPrev = this.currentIndex > 0;
                boolean hasNext = this.currentIndex < this.photos.getCount() - 1;
                boolean cntlPrev = this.prevButton.getVisibility() == View.VISIBLE;
                boolean cntlNext = this.nextButton.getVisibility() == View.VISIBLE;
                if (hasPrev && !cntlPrev) {
                    Animation inPrev = this.fadeInPrev;
                    inPrev.setDuration(500);
                    this.prevButton.startAnimation(inPrev);
                    this.prevButton.setVisibility(View.VISIBLE);
                } else if (!hasPrev && cntlPrev) {
                    Animation outPrev = this.fadeOutPrev;
                    outPrev.setDuration(500);
                    this.prevButton.startAnimation(outPrev);
                    this.prevButton.setVisibility(View.GONE);
                }
                if (hasNext && !cntlNext) {
                    Animation inNext = this.fadeInNext;
                    inNext.setDuration(500);
                    this.nextButton.startAnimation(inNext);
                    this.nextButton.setVisibility(View.VISIBLE);
                } else if (!hasNext && cntlNext) {
                    Animation outNext = this.fadeOutNext;
                    outNext.setDuration(500);
                    this.nextButton.startAnimation(outNext);
                    this.nextButton.setVisibility(View.GONE);
                }
                // With an empty source the zoom buttons are left as they were. Placeholder items,
                // which the share action titles as video, get no zoom buttons.
                if (this.photos.getCount() > 0) {
                    if ((Object)this.photos.getItem(this.currentIndex) instanceof PlaceholderItem) {
                        this.zoomButtons.setVisible(false);
                    } else {
                        this.updateZoomControls();
                        this.zoomButtons.setVisible(true);
                    }
                }
                this.toolbar.show(true);
            }
        }
    }

    /**
     * Zoom in is enabled below the view's maxZoom and zoom out only above the base scale 1.0, so a
     * picture at 1.0 can only be zoomed in.
     */
    final void updateZoomControls() {
        ImageViewTouch view = this.imageView;
        float zoom = view.getScale();
        this.zoomButtons.setZoomInEnabled(zoom < view.maxZoom);
        this.zoomButtons.setZoomOutEnabled(zoom > 1.0f);
    }

    /**
     * Posted on slideHandler by scheduleAutoHide and removed again in onDestroy.
     */
    private final Runnable hideControlsTask = new DelayedUpdateRunnable(this);

    /**
     * Removing the pending copy first restarts the 2000 ms countdown on each call instead of
     * stacking tasks. Without a handler, as after onDestroy, nothing is scheduled.
     */
    final void scheduleAutoHide() {
        if (this.slideHandler != null) {
            this.slideHandler.removeCallbacks(this.hideControlsTask);
            this.slideHandler.postDelayed(this.hideControlsTask, 2000);
        }
    }

    final void reshuffle() {
        // The identity order is rebuilt only when none exists or the photo count has changed;
        // otherwise the previous permutation is shuffled again.
        if (this.shuffleOrder == null || this.shuffleOrder.length != this.photos.getCount()) {
            this.shuffleOrder = new int[this.photos.getCount()];
            int n = this.shuffleOrder.length;
            int i = 0;
            while (i < n) {
                // The array index is taken before i++ runs, so each slot receives its own index.
                this.shuffleOrder[i] = i++;
            }
        }
        // Fisher-Yates shuffle from the end: slot i swaps with a uniformly chosen slot from 0 to
        // i. With {0, 1, 2}, picking 0 at i=2 gives {2, 1, 0}, and at i=0 only the slot itself can
        // be picked. An empty source yields an empty order.
        for (int i = this.shuffleOrder.length - 1; i >= 0; --i) {
            int swapIndex = this.random.nextInt(i + 1);
            if (swapIndex == i) continue;
            int tmp = this.shuffleOrder[swapIndex];
            this.shuffleOrder[swapIndex] = this.shuffleOrder[i];
            this.shuffleOrder[i] = tmp;
        }
    }

    private void initLoaders() {
        // The executor is built from the loader, so both are replaced together; setPhotos calls
        // this again if the loader is null.
        this.imageLoader = new GridLoader(this.getContentResolver());
        this.slideHandler = new DelayedExecutor(Objects.requireNonNull(this.imageLoader));
    }

    /**
     * Does nothing without a data source or a mark for the current index. The dialog starts with
     * the existing remark and passes the edit to PhotoMarkSaveCallback.
     */
    final void editRemark() {
        if (this.photos != null) {
            PhotoMark mark = this.photos.getMark(this.currentIndex);
            if (mark != null) {
                RemarkEditDialog.create(this.getDialogContext(), mark.getRemark(), this.getString(R.string.markinfo_remark_hint), mark, new PhotoMarkSaveCallback(this)).show();
            }
        }
    }

    private boolean isNoteMode() {
        // Defaults to true, so note mode is on until the user switches it off.
        return this.sysPrefs.getBoolean("NoteMode", true);
    }

    /**
     * When MainActivity is on the marks page and that page shows pictures, dialogs are hosted by
     * MainActivity instead of this activity. MainActivity's instance must exist, and
     * MarkActivity's must too whenever the marks page is current.
     */
    private Context getDialogContext() {
        Context context = this;
        if (MainActivity.getInstance().getCurrentPage() == PageType.MARKS && MarkActivity.getInstance().getViewMode() == ViewMode.Picture) {
            context = MainActivity.getInstance();
        }
        return context;
    }

    /**
     * This acts only on an actual change of mode. Mode 2 is the slideshow, and any other value
     * restores the normal view.
     */
    final void setViewMode(int viewMode) {
        View wrapper;
        View normal;
        if (this.viewMode != viewMode) {
            wrapper = this.findViewById(R.id.slideShowContainer);
            normal = this.findViewById(R.id.abs);
            Window window = this.getWindow();
            this.viewMode = viewMode;
            // Leaving the slideshow cancels pending loads and resets the touch position to -1. It
            // empties both slide views and drops the shuffle order so the next slideshow builds a
            // fresh one, then redraws the current index if a loader exists.
            if (viewMode != 2) {
                wrapper.setVisibility(View.GONE);
                normal.setVisibility(View.VISIBLE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (this.fullscreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (this.imageLoader != null) {
                    this.imageLoader.cancelAll();
                }
                this.imageView.lastTouchX = -1;
                this.imageView.lastTouchY = -1;
                for (ImageViewTouchBase ivtb : this.slideShowViews) {
                    ivtb.clear();
                }
                this.shuffleOrder = null;
                if (this.imageLoader != null) {
                    this.setImage(this.currentIndex, true);
                }
            } else {
                wrapper.setVisibility(View.VISIBLE);
                normal.setVisibility(View.GONE);
                this.hideControls();
                // fullscreen and keep the screen on during the slideshow
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.imageView.clear();
                wrapper.getRootView().requestLayout();
                // Settings are reread on every entry, so preference changes apply to the next
                // slideshow. An interval of "5" gives 5000 ms, and a missing one gives the default
                // 3000 ms.
                this.shuffleEnabled = this.galleryPrefs.getBoolean("pref_gallery_slideshow_shuffle_key", false);
                this.repeatEnabled = this.galleryPrefs.getBoolean("pref_gallery_slideshow_repeat_key", false);
                this.transitionType = PictureViewActivity.getIntPref(this.galleryPrefs, "pref_gallery_slideshow_transition_key", 0);
                this.slideIntervalMs = PictureViewActivity.getIntPref(this.galleryPrefs, "pref_gallery_slideshow_interval_key", 3) * 1000;
            }
        }
    }

    final void setImage(int index, boolean showControls) {
        // currentIndex is set first because updateRemark reads it for the position text.
        this.currentIndex = index;
        PictureViewActivity.logDebug("setImage->pos:" + index);
        this.missingView.setVisibility(View.GONE);
        // A cached bitmap, if any, is shown at once with the item's rotation and a reset base. The
        // full load is requested either way and reported to ImageLoadCallback.
        Bitmap bitmap = this.bitmapSource.getBitmap(index);
        // The index must be valid for photos, since the item's mark is read without a null check.
        PictureItem item = this.photos.getItem(index);
        this.updateRemark(item.getMark());
        if (bitmap != null) {
            BitmapHolder holder = new BitmapHolder(bitmap, item.getRotation());
            this.imageView.setImageBitmapResetBase(holder, true);
            this.updateZoomControls();
            PictureViewActivity.logDebug("width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        }
        ImageLoadCallback callback = new ImageLoadCallback(this);
        if (this.imageLoader != null) {
            this.imageLoader.loadImage(index, callback, this.photos, this.slideHandler);
        }
        if (showControls) {
            this.showControls();
        }
        // Every call restarts the auto-hide countdown, even when the controls are not shown.
        this.scheduleAutoHide();
    }

    /**
     * Dispatches a toolbar tap by view id; every path, unknown ids included, ends by restarting
     * the auto-hide countdown.
     */
    public final void onToolbarAction(View item) {
        switch (item.getId()) {
            case R.id.rl_toolbar_returnmap: {
                if (this.photos != null && MarkActivity.getInstance() != null) {
                    MarkActivity.getInstance().returnToMap(this.photos.getMark(this.currentIndex));
                }
                break;
            }
            case R.id.rl_toolbar_delete: {
                ConfirmDialog confirm = ConfirmDialog.create("PICTURE_DELETE_CONFIRM", this.getDialogContext());
                // No dialog is shown when create returns null.
                if (confirm == null) break;
                confirm.setTitle(R.string.pub_confirm);
                confirm.setMessage(this.getResources().getString(R.string.picture_delete_confirm));
                confirm.setMessageGravity(Gravity.CENTER);
                confirm.setPositiveButton(R.string.pub_confirm, new DeleteMarkClickListener(this, confirm));
                confirm.setNegativeButton(R.string.pub_cancel, new PictureViewDismissClickListener(this, confirm));
                confirm.show();
                break;
            }
            case R.id.rl_toolbar_slide: {
                // The mode switch comes first because it reads the shuffle setting that
                // loadImageAt uses to build a shuffle order.
                this.setViewMode(2);
                this.anchorIndex = this.currentIndex;
                this.loadImageAt(this.currentIndex, 0, true);
                break;
            }
            case R.id.rl_toolbar_share: {
                ImageItem image = this.photos.getItem(this.currentIndex);
                if (image == null) break;
                // The MIME type and stream come from the item itself; placeholder items get the
                // video title.
                boolean isVideo = image instanceof PlaceholderItem;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType(image.getMimeType());
                intent.putExtra("android.intent.extra.STREAM", image.getUri());
                int title = isVideo ? R.string.picturegrid_sendVideo : R.string.picturegrid_sendImage;
                try {
                    this.startActivity(Intent.createChooser(intent, this.getText(title)));
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.picturegrid_no_share_image, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rl_toolbar_leftrotate: {
                this.rotateImage(-90);
                break;
            }
            case R.id.rl_toolbar_rightrotate: {
                this.rotateImage(90);
                break;
            }
            case R.id.rl_toolbar_note: {
                this.editRemark();
                break;
            }
            case R.id.rl_toolbar_mode: {
                this.setNoteMode(!this.isNoteMode());
                break;
            }
            default: {
                break;
            }
        }
        this.scheduleAutoHide();
    }

    final boolean isPickIntent() {
        // True for PICK and GET_CONTENT requests.
        String action = this.getIntent().getAction();
        return "android.intent.action.PICK".equals(action) || "android.intent.action.GET_CONTENT".equals(action);
    }

    /**
     * Returns false and changes nothing for a null source. Otherwise a position past the end is
     * clamped to the last index, so 10 with 4 pictures becomes 3, while anchorIndex keeps the
     * unclamped value. In slideshow mode the picture is loaded as a manual slide; otherwise
     * setImage shows it, with controls only on the first call.
     */
    public final boolean setPhotos(PictureDataSource photoSource, int position) {
        boolean result;
        if (photoSource == null) {
            result = false;
        } else {
            this.photos = photoSource;
            this.currentIndex = position;
            this.anchorIndex = this.currentIndex;
            int photoCount = this.photos.getCount();
            if (photoCount <= this.currentIndex) {
                this.currentIndex = photoCount - 1;
            }
            if (this.imageLoader == null) {
                this.initLoaders();
            }
            if (this.viewMode == 2) {
                this.loadImageAt(this.currentIndex, 0, true);
            } else {
                this.setImage(this.currentIndex, this.initialControls);
                this.initialControls = false;
            }
            result = true;
        }
        return result;
    }

    /**
     * While stopped, every touch is consumed without reaching any view. Otherwise a touch while
     * the zoom buttons are visible restarts the auto-hide countdown before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result;
        if (this.stopped) {
            result = true;
        } else {
            if (this.zoomButtons.isVisible()) {
                this.scheduleAutoHide();
            }
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    /**
     * Results of started activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Handles only the prev and next buttons, each of which moves one picture.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prev_image: {
                this.navigateBy(-1);
                break;
            }
            case R.id.next_image: {
                this.navigateBy(1);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PictureViewActivity.logDebug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Landscape hides the remark and footer areas; portrait brings them back only when the
        // picture is not zoomed in.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.remarkArea.isShown()) {
                this.remarkArea.setVisibility(View.GONE);
                this.footerArea.setVisibility(View.GONE);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && this.imageView.getScale() <= 1.0f) {
            this.remarkArea.setVisibility(View.VISIBLE);
            this.footerArea.setVisibility(View.VISIBLE);
        }
        // Reapplies the stored mode unchanged, which refreshes the toolbar labels and the remark
        // views for the new orientation.
        this.setNoteMode(this.isNoteMode());
        // A zoomed picture is reset to base scale after the configuration change.
        if (this.imageView.getScale() > 1.0f) {
            this.imageView.resetZoom();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        PictureViewActivity.logDebug("onCreate");
        super.onCreate(icicle);
        Intent intent = this.getIntent();
        // MainActivity's instance is required here and again below for the toolbar.
        if (MainActivity.getInstance().getCurrentPage() == PageType.MARKS) {
            MainActivity.getInstance().setPictureViewOpen(true);
        }
        boolean slideShow = false;
        this.fullscreen = true;
        // Both preference sets must be ready before setNoteMode below, which also needs the
        // toolbar.
        this.galleryPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.sysPrefs = this.getSharedPreferences("SysParam", Context.MODE_PRIVATE);
        this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        this.setContentView(R.layout.picture_view);
        this.imageView = (ImageViewTouch)this.findViewById(R.id.image);
        this.imageView.lockKeys();
        // One BitmapCache is shared by the main view and both slideshow views, and it is cleared
        // in onDestroy.
        this.bitmapSource = new BitmapCache();
        this.imageView.setBitmapCache(this.bitmapSource);
        this.remarkArea = this.findViewById(R.id.ll_pictureview_remarkarea);
        this.footerArea = this.findViewById(R.id.ll_pictureview_foot);
        this.remarkText = (TextView)this.findViewById(R.id.tv_pictureview_remark);
        this.dateText = (TextView)this.findViewById(R.id.tv_pictureview_date);
        this.positionText = (TextView)this.findViewById(R.id.tv_pictureview_position);
        this.toolbar = MainActivity.getInstance().getToolbar();
        this.toolbar.setEventListener(new PictureViewCloseListener(this));
        this.setNoteMode(this.isNoteMode());
        this.missingView = this.findViewById(R.id.ll_pictureview_missing);
        this.initLoaders();
        // Stays -1 until a slideshow reads the transition preference.
        this.transitionType = -1;
        this.inAnimations = new Animation[]{AnimationUtils.loadAnimation(this, R.anim.transition_in), AnimationUtils.loadAnimation(this, R.anim.slide_in), AnimationUtils.loadAnimation(this, R.anim.slide_in_vertical)};
        this.outAnimations = new Animation[]{AnimationUtils.loadAnimation(this, R.anim.transition_out), AnimationUtils.loadAnimation(this, R.anim.slide_out), AnimationUtils.loadAnimation(this, R.anim.slide_out_vertical)};
        this.slideShowViews[0] = (ImageViewTouchBase)this.findViewById(R.id.image1_slideShow);
        this.slideShowViews[1] = (ImageViewTouchBase)this.findViewById(R.id.image2_slideShow);
        for (ImageViewTouchBase ivtb : this.slideShowViews) {
            ivtb.setVisibility(View.INVISIBLE);
            ivtb.setBitmapCache(this.bitmapSource);
        }
        View rootView = this.findViewById(R.id.rootLayout);
        ImageViewTouch imageView = this.imageView;
        this.nextButton = rootView.findViewById(R.id.next_image);
        this.prevButton = rootView.findViewById(R.id.prev_image);
        this.nextButton.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        // Auto-dismiss is off, so showControls and hideControls alone decide visibility;
        // ZoomControlListener receives the zoom taps.
        this.zoomButtons = new ZoomButtonsController(imageView);
        this.zoomButtons.setAutoDismissed(false);
        this.zoomButtons.setZoomSpeed(100);
        this.zoomButtons.setOnZoomListener(new ZoomControlListener(this));
        this.gestureDetector = new GestureDetector(this, new PictureImageGestureListener(this));
        this.sideGestureDetector = new GestureDetector(this, new PictureViewGestureListener(this));
        // The buttons use the toolbar listener directly, the root layout uses it through
        // WrappedTouchListener, and the remark text uses a separate gesture listener.
        ToolbarHideTouchListener listener = new ToolbarHideTouchListener(this);
        WrappedTouchListener wrapperListener = new WrappedTouchListener(this, listener);
        GestureTouchListener gestureTouchListener = new GestureTouchListener(this);
        this.nextButton.setOnTouchListener(listener);
        this.prevButton.setOnTouchListener(listener);
        rootView.setOnTouchListener(wrapperListener);
        this.remarkText.setOnTouchListener(gestureTouchListener);
        // Saved state takes precedence over the launching intent for the slideshow flag.
        if (icicle != null) {
            slideShow = icicle.getBoolean("slideshow", false);
            this.initialControls = icicle.getBoolean("show_controls", true);
        } else {
            slideShow = intent.getBooleanExtra("slideshow", false);
        }
        // This runs after every view and listener exists because setViewMode hides controls and
        // clears views. The mark change receiver is registered only when the activity does not
        // start in slideshow mode.
        if (slideShow) {
            this.setViewMode(2);
        } else {
            if (this.fullscreen) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            this.markChangeReceiver = new PhotoMarkReceiver(this);
            IntentFilter markFilter = new IntentFilter();
            markFilter.addAction("garverix.intent.action.PHOTO_MARK_CHANGED");
            this.registerReceiver(this.markChangeReceiver, markFilter);
        }
    }

    @Override
    protected void onDestroy() {
        PictureViewActivity.logDebug("onDestroy");
        // Unregistered only if it was registered.
        if (this.markChangeReceiver != null) {
            this.unregisterReceiver(this.markChangeReceiver);
            this.markChangeReceiver = null;
        }
        if (this.imageLoader != null) {
            this.imageLoader.cancelAll();
            this.imageLoader.release();
            this.imageLoader = null;
        }
        // The pending hide task and messages with what 1 are removed before the handler is
        // dropped; slideHandler is dereferenced without a check, so onCreate must have run.
        this.slideHandler.removeCallbacks(this.hideControlsTask);
        this.slideHandler.removeMessages(1);
        this.slideHandler = null;
        this.photos = null;
        this.imageView.clear();
        this.bitmapSource.clear();
        for (ImageViewTouchBase ivtb : this.slideShowViews) {
            ivtb.clear();
        }
        if (this.zoomButtons != null) {
            this.zoomButtons.setVisible(false);
        }
        this.gestureDetector = null;
        this.sideGestureDetector = null;
        // Clears the static reference and tells MainActivity that the viewer has closed.
        PictureViewActivity.instance = null;
        MainActivity.getInstance().setPictureViewOpen(false);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Requires a data source with a valid current index; onCreate reads the slideshow flag
        // back.
        b.putParcelable("uri", this.photos.getItem(this.currentIndex).getUri());
        b.putBoolean("slideshow", this.viewMode == 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Touches and controls are enabled only between onStart and onStop.
        this.stopped = false;
    }

    @Override
    public void onStop() {
        PictureViewActivity.logDebug("onStop");
        super.onStop();
        this.stopped = true;
    }
}
