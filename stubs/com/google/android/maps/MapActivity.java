/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class of an activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Tells whether the activity shows route information.
     */
    protected abstract boolean isRouteDisplayed();
}
