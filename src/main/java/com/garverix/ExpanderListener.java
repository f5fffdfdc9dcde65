package com.garverix;

/**
 * Steps MarkInfoActivity through the marks of whatever opened it.
 */
interface ExpanderListener {
    /** Shows the mark before the current one. */
    void onPreviousMark();

    /** Shows the mark after the current one. */
    void onNextMark();

    /** The info screen is ready: show the current mark in it. */
    void onActivityCreated();
}
