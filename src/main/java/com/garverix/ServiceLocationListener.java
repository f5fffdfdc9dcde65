/*
 * Receives GPS monitor events for the recording service. For each location it builds a copy
 * adjusted by the map offset and feeds accurate fixes into the track recorder as journey totals
 * and point marks. It then broadcasts the location and stores accurate fixes as the last location.
 * Status and satellite-count changes become broadcasts, and a new fix resets the service's
 * adjustedDistance so the offset is looked up again.
 */
package com.garverix;

import android.content.Intent;
import android.location.Location;

import com.garverix.data.TrackMark;
import com.garverix.map.MapType;
import com.garverix.map.OffsetAdjuster;
import com.garverix.utils.GpsCounter;
import com.garverix.utils.GpsMonitorListener;
import com.garverix.utils.GpsState;

final class ServiceLocationListener implements GpsMonitorListener {

    private GarveRixService service;

    ServiceLocationListener(GarveRixService service) {
        this.service = service;
    }

    @Override
    public void onStopped() {
        Intent intent = new Intent("garverix.intent.action.SPEED_ISZERO");
        service.sendBroadcast(intent);
    }

    @Override
    public void onLocation(Location eventLocation, float distance, long time, boolean stableFlag) {
        OffsetAdjuster mapHelper = this.service.trackRecorder.getMapHelper();
        
        // Adjust the location with the map offset
        Location location;
        // An adjustedDistance of 0 means no offset has been established, so coordinates are
        // adjusted directly and a successful offset query records the current distance. A distance
        // of 0 is stored as 1 so the state is not read as unset again.
        if (service.adjustedDistance == 0.0F) {
            if (eventLocation == null) {
                location = null;
            } else {
                double[] adjusted = mapHelper.adjustCoords(eventLocation.getLongitude(),
                        eventLocation.getLatitude());
                // A null result from adjustCoords leaves location null instead of falling back to
                // the raw coordinates.
                if (adjusted == null)
                    location = null;
                else {
                    location = new Location(eventLocation);
                    location.setLongitude(adjusted[0]);
                    location.setLatitude(adjusted[1]);
                }
            }

            if (mapHelper.queryOffset(eventLocation)) {
                service.adjustedDistance = distance;
                if (service.adjustedDistance == 0.0F) {
                    service.adjustedDistance = 1.0F;
                }
            }
        } else {
            location = mapHelper.adjustLocation(eventLocation);
        }

        // The offset is queried again once distance is at least 500 past the recorded value.
        // Example: adjustedDistance 1200 and distance 1750 triggers a query.
        if ((distance - service.adjustedDistance >= 500)
                && (mapHelper.queryOffset(eventLocation))) {
            service.adjustedDistance = distance;
        }

        // Listeners get the adjusted location only when the map screen exists and shows
        // G_NORMAL_MAP; otherwise they get the raw event.
        boolean shouldDispatchAdjustedLocation = ((TrackMapActivity.getInstance() != null)
                && (TrackMapActivity.getInstance()
                        .getMapType() == MapType.G_NORMAL_MAP));
        Location dispatchedLocation = shouldDispatchAdjustedLocation ? location : eventLocation;

        //Insert waymark and update distance/time/...
        if (eventLocation.getAccuracy() <= this.service.gpsMonitor.getMinAccuracy()) {
            if ((this.service.trackRecorder.isRecording())
                    && (!this.service.trackRecorder.isPaused())) {
                this.service.trackRecorder.updateJourneyInfo(eventLocation,
                        distance, time);
                // insertPointMark gets 1 when no start mark exists yet, 5 when recording resumes
                // after waiting, and 0 for other stable fixes. Unstable fixes add no mark.
                if (this.service.trackRecorder.hasStartMarkFlag()) {
                    if (this.service.trackRecorder.isWaitingResume()) {
                        this.service.trackRecorder.continueRecording();
                        TrackMark waymark = this.service.trackRecorder
                                    .insertPointMark(eventLocation,
                                            location, 5);

                        // Only the start and resume marks are drawn on the map screen here.
                        if (TrackMapActivity.getInstance() != null)
                            TrackMapActivity.getInstance()
                                    .drawMark(waymark);
                    } else if (stableFlag) {
                        TrackMark waymarkContinue = this.service
                                .trackRecorder
                                .insertPointMark(eventLocation, location, 0);
                    }

                } else {
                    TrackMark waymarkStart = this.service.trackRecorder.insertPointMark(
                            eventLocation, location, 1);
                    if (TrackMapActivity.getInstance() != null) {
                        TrackMapActivity.getInstance().drawMark(waymarkStart);
                    }
                }
            }
        }

        GarveRixService.dispatchLocation(0, dispatchedLocation, distance,
                stableFlag);

        // The last location changes only after recording and dispatch have used this fix.
        if (eventLocation.getAccuracy() <= this.service.gpsMonitor.getMinAccuracy())
            this.service.trackRecorder.setLastLocation(eventLocation);
    }

    @Override
    public void onStatusChanged(GpsState gpsState) {
        // A new fix restarts the recorder timer if needed, clears adjustedDistance and resets the
        // offset query time. Any other state blanks the journey screen's location.
        if (gpsState == GpsState.FIXED) {
            this.service.trackRecorder.restartTimerIfNeeded();
            this.service.adjustedDistance = 0.0F;
            this.service.trackRecorder.getMapHelper().resetQueryTime();
        }else if (JourneyActivity.getInstance() != null) {
            JourneyActivity.getInstance().showLocation((Location) null);
        }

        Intent intent = new Intent(
                "garverix.intent.action.GPS_STATUS_CHANGED");
        intent.putExtra("GPS_STATUS", gpsState);
        this.service.sendBroadcast(intent);
    }

    @Override
    public void onCounterChanged(GpsCounter gpsCounter) {
        Intent intent = new Intent(
                "garverix.intent.action.SATELLITE_CHANGED");
        intent.putExtra("SATELLITE_USED", gpsCounter.getFixCount());
        intent.putExtra("SATELLITE_COUNT", gpsCounter.getLostCount());
        this.service.sendBroadcast(intent);
    }
}
