package com.garverix.view;

/**
 * Told by a PopupToolbar when it opens (comes into view) and when it closes.
 */
public interface ViewEventListener {
    /**
     * Called right after the toolbar is made visible, before any slide in ends.
     */
    void onOpen();

    /**
     * Called at once on hide, while a slide out may still be running.
     */
    void onClose();
}
