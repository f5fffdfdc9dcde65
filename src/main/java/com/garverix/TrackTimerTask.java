package com.garverix;

import com.garverix.data.TrackInfo;

import java.util.TimerTask;

/**
 * Ticks once a second while a track records: adds the second to the track's duration, saves the
 * track now and then, and asks the journey screen and the map's duration figure to refresh
 * (through their handlers, as this runs on the timer thread).
 */
final class TrackTimerTask extends TimerTask {
	private final TrackControl control;

	TrackTimerTask(TrackControl control) {
		this.control = control;
	}

	@Override
	public void run() {
		TrackInfo track = control.currentTrack;
		// A second is not counted while there is no track or the track is paused.
		if (track == null || control.isPaused()) {
			return;
		}
		// The duration thus counts the timer's runs while recording, one second each.
		track.setDuration(track.getDuration() + 1);
		control.saveTrackPeriodically();
		// Each screen is refreshed only while its instance exists.
		if (JourneyActivity.getInstance() != null) {
			JourneyActivity.getInstance().requestRefresh();
		}
		if (TrackMapActivity.getInstance() != null) {
			TrackMapActivity.getInstance().showPrompt(track.getDurationText());
		}
	}
}
