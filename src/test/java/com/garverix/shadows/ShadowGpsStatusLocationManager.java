package com.garverix.shadows;

import android.location.GnssStatus;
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
 * calls on any API above 30, and the SDK 35 framework refuses getGpsStatus. This one answers as
 * API 30 did, so the app's own GpsStatus code runs unchanged: it keeps the listeners, hands them the
 * GNSS events a test simulates, and getGpsStatus gives the satellites last simulated. Everything
 * else is Robolectric's.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    /**
     * Keeps registration order and ignores a listener added twice, so each listener gets one call
     * per event.
     */
    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix = 0;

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
            // A copy, so notifyListeners can iterate while a listener removes itself.
            return new ArrayList<>(listeners);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The argument is ignored and a new GpsStatus is built. Before any simulation it has no
        // satellites and a first-fix time of 0.
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        // Stored before listeners are told, so a listener that calls getGpsStatus sees the new
        // satellites.
        lastStatus = status;
        super.simulateGnssStatus(status);
        notifyListeners(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    @Override
    public void simulateGnssStatusFirstFix(int ttff) {
        timeToFirstFix = ttff;
        super.simulateGnssStatusFirstFix(ttff);
        notifyListeners(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    private void notifyListeners(int event) {
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(event);
        }
    }
}
