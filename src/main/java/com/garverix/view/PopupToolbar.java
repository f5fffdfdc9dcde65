package com.garverix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A toolbar along the bottom of a screen whose items come from a layout chosen at run time. It
 * slides in when shown and out when hidden, is locked while it slides, and tells its
 * ViewEventListener when it opens and closes.
 */
public class PopupToolbar extends FrameLayout {
    /**
     * Used as both the animation length and the unlock delay, so the lock ends as the slide does.
     */
    private static final long SLIDE_MILLIS = 300;

    private ViewEventListener eventListener;
    /**
     * 0 means no layout yet; Android resource ids are never 0.
     */
    private int layoutId = 0;
    private boolean showing;
    private boolean locked = false;
    /**
     * A single instance, so removeCallbacks() can cancel a pending slide end.
     */
    private final Runnable slideEnd = new SlideEndTask();

    public PopupToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts from the XML visibility, so a toolbar declared visible counts as showing.
        showing = getVisibility() == View.VISIBLE;
    }

    /** Gives the toolbar the layout unless it has one already, and takes its state from its visibility. */
    public final void init(Context context, int layout) {
        // A later init() keeps the layout already in place, such as one given by setLayout().
        if (layoutId == 0) {
            setLayout(context, layout);
        }
        showing = getVisibility() == View.VISIBLE;
    }

    /** Replaces the items with those of the layout; their click listeners must be set again. */
    public final void setLayout(Context context, int layout) {
        removeAllViews();
        // attachToRoot is true, so the layout's views become children of this FrameLayout.
        LayoutInflater.from(context).inflate(layout, this, true);
        layoutId = layout;
    }

    /** Sets the click listener of the item with the id, if the current layout has it. */
    public final void setOnItemClickListener(int id, View.OnClickListener listener) {
        View item = findViewById(id);
        if (item != null) {
            item.setOnClickListener(listener);
        }
    }

    public final void setEventListener(ViewEventListener listener) {
        eventListener = listener;
    }

    public final boolean isShowing() {
        return showing;
    }

    /** True while the toolbar slides in or out. */
    public final boolean isLocked() {
        return locked;
    }

    public final void show(boolean animate) {
        if (showing) {
            return;
        }
        // Set before onOpen(), so a show() made from the listener returns at once.
        showing = true;
        // Made visible first, since an animation on a GONE view is not drawn.
        setVisibility(View.VISIBLE);
        if (animate) {
            // Slides from one own height below its place (y 1.0) up to it (y 0).
            slide(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
        }
        if (eventListener != null) {
            eventListener.onOpen();
        }
    }

    public final void hide(boolean animate) {
        if (!showing) {
            return;
        }
        showing = false;
        if (animate) {
            // Stays visible while it slides down; SlideEndTask makes it GONE after SLIDE_MILLIS.
            slide(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
        } else {
            // Without animation it goes at once and no lock is taken.
            setVisibility(View.GONE);
        }
        if (eventListener != null) {
            eventListener.onClose();
        }
    }

    private void slide(Animation animation) {
        // Cancels the previous slide's end, so a hide followed quickly by show() is not made GONE
        // by the older task.
        removeCallbacks(slideEnd);
        animation.setDuration(SLIDE_MILLIS);
        startAnimation(animation);
        locked = true;
        postDelayed(slideEnd, SLIDE_MILLIS);
    }

    /** Drops the listener and the items; the toolbar is not used afterwards. */
    public final void release() {
        // Cancels a pending slide end, so it cannot change the toolbar after release.
        removeCallbacks(slideEnd);
        clearAnimation();
        eventListener = null;
        removeAllViews();
        layoutId = 0;
    }

    /** Ends a slide: unlocks the toolbar, and takes it away if it slid out. */
    private final class SlideEndTask implements Runnable {
        @Override
        public void run() {
            locked = false;
            // showing is read when the task runs, so a show() that came during the slide keeps the
            // toolbar visible.
            if (!showing) {
                setVisibility(View.GONE);
            }
        }
    }
}
