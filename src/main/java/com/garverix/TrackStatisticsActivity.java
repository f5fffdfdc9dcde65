/*
 * Shows the statistics of one track: distance, durations, speeds and altitudes. onCreate picks the
 * track from the intent. It uses the recording track when NewTrack is set, otherwise the browse
 * track when UpdateTrack is set, otherwise a parcelable TrackInfo extra. showTrackInfo fills the
 * text views, using placeholder values when no track is given, and setTrack swaps in a different
 * non-null track later.
 */
package com.garverix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.garverix.data.TrackInfo;
import com.garverix.utils.LogCategory;

public class TrackStatisticsActivity extends Activity {

	/**
	 * Set by the constructor and returned by getInstance. It is null after onDestroy, so callers
	 * must check it.
	 */
	private static TrackStatisticsActivity instance = null;

	private TextView distanceView;
	private TextView maxSpeedView;
	private TextView durationView;
	private TextView averageSpeedView;
	private TextView movingTimeView;
	private TextView averageMovingSpeedView;
	private TextView maxAltitudeView;
	private TextView minAltitudeView;

	private TextView oldVersionPrompt;

	private boolean isNewTrack;
	private boolean isUpdateTrack;

	TrackControl trackManager = null;
	private TrackInfo currentTrack = null;

	private Handler handler = new StatisticsHandler(this);

	public TrackStatisticsActivity() {
		instance = this;
	}

	public static TrackStatisticsActivity getInstance() {
		return instance;
	}

	private static void logMessage(String msg) {
		App.getInstance().getLogger().debug(LogCategory.TrackStatisticsActivity,
				msg);
	}

	/**
	 * A null track shows zero distance and zero times, dashes everywhere else, and hides the
	 * old-version prompt.
	 */
	public final void showTrackInfo(TrackInfo track) {
		if (track == null) {
			this.distanceView.setText("0.00");
			this.durationView.setText("0:00");
			this.movingTimeView.setText("0:00");
			this.maxSpeedView.setText("--");
			this.averageSpeedView.setText("--");
			this.averageMovingSpeedView.setText("--");
			this.maxAltitudeView.setText("--");
			this.minAltitudeView.setText("--");
			this.oldVersionPrompt.setVisibility(View.GONE);
		} else {
			this.distanceView.setText(track.getDistanceText());
			this.durationView.setText(track.getDurationText());
			this.movingTimeView.setText(track.getMovingTimeText());
			this.maxSpeedView.setText(track.getMaxSpeedText());
			this.averageSpeedView.setText(track.getAverageSpeedText());
			this.maxAltitudeView.setText(track.getMaxAltitudeText());
			this.minAltitudeView.setText(track.getMinAltitudeText());
			// With zero moving time, the average moving speed is shown as a dash instead of the
			// track's text.
			if (track.getMovingTime() == 0) {
				this.averageMovingSpeedView.setText("--");
			} else {
				this.averageMovingSpeedView.setText(track.getAverageMovingSpeedText());
			}
			
			// Tracks with a soft code below 7 show the old-version prompt; 7 and above hide it.
			if(track.getSoftCode() < 7)
				this.oldVersionPrompt.setVisibility(View.VISIBLE);
			else
				this.oldVersionPrompt.setVisibility(View.GONE);
				
		}
	}

	/**
	 * A null track is ignored, so the current track and display stay as they are.
	 */
	public final void setTrack(TrackInfo track) {
		if (track != null) {
			this.currentTrack = track;
			showTrackInfo(this.currentTrack);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logMessage("onCreate");

		setContentView(R.layout.trackstatistics_info);

		// trackManager is the same recorder that the track lookups below use.
		this.trackManager = App.getInstance().getTrackRecorder();

		Intent intent = getIntent();
		this.isNewTrack = intent.getBooleanExtra("NewTrack", false);
		this.isUpdateTrack = intent.getBooleanExtra("UpdateTrack", false);

		// NewTrack takes priority over UpdateTrack when both are true. With neither flag set, a
		// missing TrackInfo extra leaves currentTrack null, so placeholders are shown.
		if (this.isNewTrack == true)
			this.currentTrack = App.getInstance().getTrackRecorder()
					.getRecordingTrack();
		else if (this.isUpdateTrack == true)
			this.currentTrack = App.getInstance().getTrackRecorder()
					.getBrowseTrack();
		else {
			this.currentTrack = (TrackInfo) intent.getParcelableExtra("TrackInfo");
		}

		this.distanceView = (TextView) findViewById(R.id.tv_journey_distance);
		this.maxSpeedView = (TextView) findViewById(R.id.tv_journey_maxspeed);
		this.durationView = (TextView) findViewById(R.id.tv_journey_durationtime);
		this.averageSpeedView = (TextView) findViewById(R.id.tv_journey_averagespeed);
		this.movingTimeView = (TextView) findViewById(R.id.tv_journey_movingtime);
		this.averageMovingSpeedView = (TextView) findViewById(R.id.tv_journey_averagemovingspeed);
		this.maxAltitudeView = (TextView) findViewById(R.id.tv_journey_maxaltitude);
		this.minAltitudeView = (TextView) findViewById(R.id.tv_journey_minaltitude);
		// All views must be found before showTrackInfo, which writes to each of them.
		this.oldVersionPrompt = (TextView) findViewById(R.id.tv_oldversion_prompt);

		showTrackInfo(this.currentTrack);
	}

	@Override
	protected void onDestroy() {
		logMessage("onDestroy");
		// The static instance is cleared so getInstance returns null once the activity is gone.
		instance = null;
		this.handler = null;
		this.trackManager = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		logMessage("onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		logMessage("onStart");
		super.onStart();
	}

}
