/*
 * Activity that shows the live position and the statistics of the current or browsed track. Its
 * constructor creates a JourneyActivityHandler and publishes the activity through getInstance.
 * Other code can then call requestRefresh, which sends an empty message to that handler unless the
 * recorder is browsing. onCreate and onConfigurationChanged both inflate the layout, rebind the
 * text views and fill them from the recorder's browse track and, when GPS is fixed, from the last
 * location. onDestroy clears the static instance, the handler and the recorder, which turns later
 * refresh requests into no-ops.
 */
package com.garverix;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.garverix.data.TrackInfo;
import com.garverix.utils.LogCategory;

public class JourneyActivity extends Activity {
	/**
	 * Null before construction and after onDestroy.
	 */
	private static JourneyActivity instance = null;
	TrackControl tracker = null;

	private Handler handler;

	private TextView speedText;
	private TextView speedUnitText;
	private TextView altitudeText;
	private TextView altitudeUnitText;
	private TextView accuracyText;
	private TextView accuracyUnitText;
	private TextView distanceText;
	private TextView maxSpeedText;
	private TextView durationText;
	private TextView averageSpeedText;
	private TextView movingTimeText;
	private TextView averageMovingSpeedText;
	private TextView maxAltitudeText;
	private TextView minAltitudeText;
	private TextView oldVersionPrompt;

	public JourneyActivity() {
		this.handler = new JourneyActivityHandler(this);
		instance = this;
	}

	public static JourneyActivity getInstance() {
		return instance;
	}

	private static void logEvent(String message) {
		// Requires App.onCreate to have created the logger.
		App.getInstance().getLogger().info(LogCategory.JourneyActivity, message);
	}

	/**
	 * Must run after every setContentView, because each inflation creates new views and the old
	 * references would point at the replaced ones.
	 */
	private void bindViews() {
		this.speedText = (TextView) findViewById(R.id.tv_journey_speed);
		this.speedUnitText = (TextView) findViewById(R.id.tv_journey_speed_unit);
		this.altitudeText = (TextView) findViewById(R.id.tv_journey_altitude);
		this.altitudeUnitText = (TextView) findViewById(R.id.tv_journey_altitude_unit);
		this.accuracyText = (TextView) findViewById(R.id.tv_journey_accuracy);
		this.accuracyUnitText = (TextView) findViewById(R.id.tv_journey_accuracy_unit);
		this.distanceText = (TextView) findViewById(R.id.tv_journey_distance);
		this.maxSpeedText = (TextView) findViewById(R.id.tv_journey_maxspeed);
		this.durationText = (TextView) findViewById(R.id.tv_journey_durationtime);
		this.averageSpeedText = (TextView) findViewById(R.id.tv_journey_averagespeed);
		this.movingTimeText = (TextView) findViewById(R.id.tv_journey_movingtime);
		this.averageMovingSpeedText = (TextView) findViewById(R.id.tv_journey_averagemovingspeed);
		this.maxAltitudeText = (TextView) findViewById(R.id.tv_journey_maxaltitude);
		this.minAltitudeText = (TextView) findViewById(R.id.tv_journey_minaltitude);
		this.oldVersionPrompt = ((TextView) findViewById(R.id.tv_oldversion_prompt));
	}

	/**
	 * Speed arrives in metres per second and is multiplied by 3.6 to give km/h, so 10 m/s shows as
	 * 36.00. Formatting uses the default locale, so the decimal mark can be a comma.
	 */
	public final void showLocation(Location location) {
		// Without a location, every reading shows a dash and its unit is hidden.
		if (location == null) {
			this.speedText.setText("--");
			this.speedUnitText.setVisibility(View.GONE);
			this.altitudeText.setText("--");
			this.altitudeUnitText.setVisibility(View.GONE);
			this.accuracyText.setText("--");
			this.accuracyUnitText.setVisibility(View.GONE);
		} else {
			// display speed km/h
			this.speedText.setText(String.format("%.2f",
					location.getSpeed() * 3.6f));
			this.speedUnitText.setVisibility(View.VISIBLE);

			this.altitudeText.setText(String.format("%.2f",
					location.getAltitude()));
			this.altitudeUnitText.setVisibility(View.VISIBLE);

			this.accuracyText.setText(String.format("%.0f",
					location.getAccuracy()));
			this.accuracyUnitText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null track resets distance and times to zero text and the other statistics to dashes, and
	 * hides the old-version prompt.
	 */
	public final void showTrackInfo(TrackInfo trackInfo) {
		if (trackInfo == null) {
			this.distanceText.setText("0.00");
			this.durationText.setText("0:00");
			this.movingTimeText.setText("0:00");
			this.maxSpeedText.setText("--");
			this.averageSpeedText.setText("--");
			this.averageMovingSpeedText.setText("--");
			this.maxAltitudeText.setText("--");
			this.minAltitudeText.setText("--");
			this.oldVersionPrompt.setVisibility(View.GONE);
		} else {
			this.distanceText.setText(trackInfo.getDistanceText());
			this.durationText.setText(trackInfo.getDurationText());
			this.movingTimeText.setText(trackInfo.getMovingTimeText());

			// Speed and altitude statistics are shown when browsing, when not recording, when a
			// start mark exists or when GPS has a fix; otherwise they show dashes.
			if (tracker.getMode() == RecordMode.MODE_BROWSE
					|| !tracker.isRecording()
					|| tracker.hasStartMarkFlag()
					|| App.getInstance().getLocationManager().isFixed()) {
				this.maxSpeedText.setText(trackInfo.getMaxSpeedText());
				// Outside browse mode, the average speed comes from the recorder rather than from
				// the track object.
				if (tracker.getMode() != RecordMode.MODE_BROWSE) {
					this.averageSpeedText.setText(tracker.getAvgSpeedText());
				} else {
					this.averageSpeedText.setText(trackInfo.getAverageSpeedText());
				}
				this.maxAltitudeText.setText(trackInfo.getMaxAltitudeText());
				this.minAltitudeText.setText(trackInfo.getMinAltitudeText());
				this.averageMovingSpeedText.setText(trackInfo.getAverageMovingSpeedText());
			} else {

				this.maxSpeedText.setText("--");
				this.averageSpeedText.setText("--");
				this.averageMovingSpeedText.setText("--");
				this.maxAltitudeText.setText("--");
				this.minAltitudeText.setText("--");
			}

			// Soft codes below 7 show the prompt: 6 shows it, 7 hides it.
			if (trackInfo.getSoftCode() < 7) {
				this.oldVersionPrompt.setVisibility(View.VISIBLE);
			} else {
				this.oldVersionPrompt.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both references are cleared in onDestroy and the recorder is set only in onCreate, so calls
	 * outside that window do nothing; browse mode also sends nothing.
	 */
	public final void requestRefresh() {
		if (handler != null && this.tracker != null) {
			if (this.tracker.getMode() != RecordMode.MODE_BROWSE) {
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Set contents
		setContentView(R.layout.journey_info);
		bindViews();

		showTrackInfo(tracker.getBrowseTrack());
		// When GPS has no fix, the location views stay as the new layout inflates them.
		if (App.getInstance().getLocationManager().isFixed()) {
			// display location info
			Location location = App.getInstance().getLocationManager()
					.getLastLocation();

			if (location != null) {
				this.speedText.setText(String.format("%.2f",
						location.getSpeed() * 3.6f));
				this.speedUnitText.setVisibility(View.VISIBLE);

				this.altitudeText.setText(String.format("%.2f",
						location.getAltitude()));
				this.altitudeUnitText.setVisibility(View.VISIBLE);

				this.accuracyText.setText(String.format("%.0f",
						location.getAccuracy()));
				this.accuracyUnitText.setVisibility(View.VISIBLE);
			} else {
				this.speedUnitText.setVisibility(View.GONE);
				this.altitudeUnitText.setVisibility(View.GONE);
				this.accuracyUnitText.setVisibility(View.GONE);
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logEvent("onCreate");

		// Set contents
		setContentView(R.layout.journey_info);

		// The recorder must be fetched before showTrackInfo, which reads its mode and state.
		tracker = App.getInstance().getTrackRecorder();

		bindViews();
		showTrackInfo(tracker.getBrowseTrack());
		if (App.getInstance().getLocationManager().isFixed()) {
			// display location info
			Location location = App.getInstance().getLocationManager()
					.getLastLocation();

			if (location != null) {
				this.speedText.setText(String.format("%.2f",
						location.getSpeed() * 3.6f));
				this.speedUnitText.setVisibility(View.VISIBLE);

				this.altitudeText.setText(String.format("%.2f",
						location.getAltitude()));
				this.altitudeUnitText.setVisibility(View.VISIBLE);

				this.accuracyText.setText(String.format("%.0f",
						location.getAccuracy()));
				this.accuracyUnitText.setVisibility(View.VISIBLE);
			} else {
				this.speedUnitText.setVisibility(View.GONE);
				this.altitudeUnitText.setVisibility(View.GONE);
				this.accuracyUnitText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		logEvent("onDestroy");

		// Clearing the static reference stops getInstance from returning a destroyed activity;
		// clearing the handler and tracker makes requestRefresh a no-op.
		instance = null;
		this.handler = null;
		this.tracker = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		logEvent("onRestart");

		super.onRestart();
	}

	@Override
	protected void onStart() {
		logEvent("onStart");

		super.onStart();
	}
}
