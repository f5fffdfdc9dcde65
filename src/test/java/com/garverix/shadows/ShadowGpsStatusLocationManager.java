package com.garverix.shadows;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Host set-up, not app code: Robolectric's LocationManager shadow refuses the GpsStatus listener
 * calls on any API above 30. This one keeps the listeners as it did on API 30, so the app's own
 * GpsStatus code runs unchanged; everything else is Robolectric's.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
