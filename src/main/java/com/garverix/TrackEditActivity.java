package com.garverix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garverix.data.TrackInfo;
import com.garverix.view.ConfirmDialog;

import java.util.ArrayList;

/**
 * The base info tab of the track info page: edits the name, activity type and remark of one track.
 * The track is the recording one (extra NewTrack), the browsed one (UpdateTrack), or the one at
 * Position in TrackList, whose neighbours navigate(boolean) steps to.
 */
public class TrackEditActivity extends Activity {

	/**
	 * Set by the constructor and cleared in onDestroy. With two pages alive the newest one is
	 * returned, and the first one destroyed clears it for both.
	 */
	private static TrackEditActivity instance = null;

	int activityType;
	TrackInfo trackInfo = null;
	boolean typeChanged = false;
	ImageView typeIcon;
	TextView typeText;

	private EditText nameEdit;
	private EditText remarkEdit;
	private TextView timeText;
	private ArrayList<TrackInfo> tracks = null;
	private int position = 0;

	/**
	 * Where to go once the save question is answered: 0 back, -1 the previous, 1 the next track.
	 */
	private int leaveStep = 0;

	public TrackEditActivity() {
		instance = this;
	}

	public static TrackEditActivity getInstance() {
		return instance;
	}

	public final boolean isStatisticsAvailable() {
		return trackInfo != null;
	}

	/**
	 * Null counts as empty, so a track without a name matches an empty name field in isChanged.
	 */
	private static String textOf(String text) {
		return text == null ? "" : text;
	}

	/**
	 * True when the name, type or remark on screen differ from the track's.
	 */
	final boolean isChanged() {
		// Without a track there is nothing to save, so this is never true.
		return trackInfo != null
				&& (typeChanged
						|| !nameEdit.getText().toString().equals(textOf(trackInfo.getName()))
						|| !remarkEdit.getText().toString().equals(textOf(trackInfo.getDescription())));
	}

	/**
	 * True when the list holds a track before (next false) or after (next true) the shown one.
	 */
	final boolean hasTrack(boolean next) {
		if (tracks == null) {
			return false;
		}
		// With 3 tracks and position 2, next gives false and previous gives true.
		return next ? position + 1 < tracks.size() : position > 0;
	}

	/**
	 * True when the page may be left at once; with unsaved edits it asks whether to save them and
	 * returns false, and the answer goes back.
	 */
	public final boolean confirmLeave() {
		return confirmLeave(0);
	}

	private boolean confirmLeave(int step) {
		if (!isChanged()) {
			return true;
		}
		// When no dialog can be created, nothing is asked and false is still returned, so the page
		// stays.
		ConfirmDialog dlg = ConfirmDialog.create("TRACKEDIT_SAVE_CONFIRM", this);
		if (dlg != null) {
			// leaveStep is set only when a dialog will show, so leave() reads the step of the last
			// question asked.
			leaveStep = step;
			dlg.setTitle(R.string.pub_confirm);
			dlg.setMessage(R.string.trackedit_save_prompt);
			dlg.setPositiveButton(R.string.pub_yes, new TrackEditLeaveListener(this, dlg, true));
			dlg.setNegativeButton(R.string.pub_no, new TrackEditLeaveListener(this, dlg, false));
			dlg.show();
		}
		return false;
	}

	/**
	 * Shows the previous or next track of the list, asking first about unsaved edits.
	 */
	public final void navigate(boolean next) {
		if (confirmLeave(next ? 1 : -1)) {
			// showTrack ignores a position outside the list, so a step past either end just
			// redraws the current track.
			showTrack(position + (next ? 1 : -1));
		}
	}

	/**
	 * Runs after the save question: saves or drops the edits, then goes where the user was going.
	 */
	static void leave(TrackEditActivity activity, boolean save) {
		if (save) {
			activity.saveTrack();
		}
		// With leaveStep 0 this redraws the current track, dropping unsaved edits, before going
		// back.
		activity.showTrack(activity.position + activity.leaveStep);
		if (activity.leaveStep == 0) {
			MainActivity.getInstance().goBack();
		}
	}

	/**
	 * Shows the track at pos of the list (a position outside it keeps the current track) and
	 * drops unsaved edits.
	 */
	final void showTrack(int pos) {
		if (tracks != null && pos >= 0 && pos < tracks.size()) {
			position = pos;
			trackInfo = tracks.get(pos);
		}
		typeChanged = false;
		if (trackInfo == null) {
			activityType = 0;
			nameEdit.setText("");
			remarkEdit.setText("");
			timeText.setText("");
		} else {
			activityType = trackInfo.getActivityType();
			nameEdit.setText(textOf(trackInfo.getName()));
			remarkEdit.setText(textOf(trackInfo.getDescription()));
			timeText.setText(trackInfo.formatStartTime(App.getDateFormat() + " HH:mm"));
		}
		// Same base ids plus type as TrackEditValueCallback.
		typeIcon.setImageResource(2130837672 + activityType);
		typeText.setText(2131230855 + activityType);
		if (TrackInfoActivity.getInstance() != null) {
			TrackInfoActivity.getInstance().showSwitchers();
		}
	}

	/**
	 * Stores the name, type and remark on screen in the track.
	 */
	final void saveTrack() {
		if (trackInfo != null) {
			trackInfo.setName(nameEdit.getText().toString());
			trackInfo.setDescription(remarkEdit.getText().toString());
			trackInfo.setActivityType(activityType);
			// trackInfo is the list's own entry, so the setters above also change what tracks
			// holds.
			TrackInfo.update(this, trackInfo);
			typeChanged = false;
			Toast.makeText(this, R.string.trackinfo_saved, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_edit);

		nameEdit = (EditText) findViewById(R.id.et_trackedit_name);
		remarkEdit = (EditText) findViewById(R.id.et_trackedit_remark);
		timeText = (TextView) findViewById(R.id.tv_trackedit_time);
		typeIcon = (ImageView) findViewById(R.id.iv_trackedit_type);
		typeText = (TextView) findViewById(R.id.tv_trackedit_type);
		View.OnClickListener listener = new TrackEditClickListener(this);
		findViewById(R.id.ll_trackedit_type).setOnClickListener(listener);
		findViewById(R.id.bt_trackedit_save).setOnClickListener(listener);
		View discard = findViewById(R.id.bt_trackedit_discard);
		discard.setOnClickListener(listener);

		Intent intent = getIntent();
		// NewTrack is checked before UpdateTrack. Only the list case sets tracks, so the other two
		// cases have no neighbours to step to.
		if (intent.getBooleanExtra("NewTrack", false)) {
			// Null when nothing is recording; the form is then empty and the discard button is
			// hidden.
			trackInfo = App.getInstance().getTrackRecorder().getRecordingTrack();
			// Only the recording track can be stopped and thrown away here.
			discard.setVisibility(trackInfo != null ? View.VISIBLE : View.GONE);
		} else if (intent.getBooleanExtra("UpdateTrack", false)) {
			trackInfo = App.getInstance().getTrackRecorder().getBrowseTrack();
		} else {
			tracks = intent.getParcelableArrayListExtra("TrackList");
			// Position defaults to 0. A value outside the list, or a missing TrackList, leaves
			// trackInfo null and shows an empty form.
			position = intent.getIntExtra("Position", 0);
		}
		// In the NewTrack and UpdateTrack cases tracks is null, so this only fills the form from
		// trackInfo.
		showTrack(position);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
