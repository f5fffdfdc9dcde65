/*
 * Lists finished tracks read from the track table, newest first. The user can view a track's
 * details, browse it on the map, export it, delete it or import a new one. Every action except
 * import first checks that the adapter has a selected row. Delete and calibration prompts go
 * through confirmation dialogs, and calibration runs on a background thread behind a loading
 * dialog. A receiver for track-change broadcasts is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.garverix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garverix.data.RecordStatus;
import com.garverix.data.TrackInfo;
import com.garverix.export.TrackExporter;
import com.garverix.export.TrackImportActivity;
import com.garverix.utils.LogCategory;
import com.garverix.view.ConfirmDialog;
import com.views.TitleBar;

import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends Activity {
	/**
	 * Resumes an open track info screen if one exists. Otherwise it shows the main activity's last
	 * page, or the map page when there is no last page.
	 */
	public static void openTrackOrMap() {

		if (TrackInfoActivity.getInstance() != null)
			TrackInfoActivity.getInstance().resumeTrackInfo();
		else if (MainActivity.getInstance().getLastPage() != null)
			MainActivity.getInstance().showPage(MainActivity.getInstance().getLastPage());
		else
			MainActivity.getInstance().showPage(PageType.MAP);
	}

	private final int firstOption = 1;
	private final int secondOption = 2;
	TrackListAdapter adapter;
	ArrayList<TrackInfo> tracks;
	int lastPosition;
	ListView listView;

	/**
	 * Non-null while a calibration loading dialog is held. startAdjust checks it to avoid starting
	 * another run, and clearProgressDialog resets it.
	 */
	LoadingDialog progressDialog = null;
	TrackExporter exporter = null;

	TextView noTrackView;
	private View.OnClickListener titleBarClickListener = new TitleBarClickListener(
			this);

	private TitleBar titleBar;

	private TrackChangeReceiver trackChangeReceiver = null;

	Handler handler = new TrackListHandler(this);

	private SharedPreferences prefs;

	/**
	 * Set by the constructor and cleared in onDestroy, so it holds the most recently constructed
	 * instance until that instance is destroyed.
	 */
	private static TrackListActivity instance = null;

	public TrackListActivity() {
		instance = this;
	}

	/**
	 * Replaces tracks with a new list of every record whose status matches the record-end code,
	 * ordered by start_time descending. A null cursor leaves the list empty.
	 */
	final void loadTracks() {
		tracks = new ArrayList();
		Cursor cur = App.getInstance().getDataManager().query(
				"select * from t_track_info where status=" + TrackInfo.getStatusCode(RecordStatus.RECORD_END)
						+ " order by start_time desc");
		if (cur != null) {
			while (cur.moveToNext()) {
				TrackInfo ti = TrackInfo.fromCursor(cur);
				this.tracks.add(ti);
			}
			cur.close();
		}
	}

	static void logMessage(String msg) {
		App.getInstance().getLogger().debug(LogCategory.TrackListActivity, msg);
	}

	static void browseTrack(TrackListActivity activity) {
		// Position -1 means no row is selected, which only shows a prompt.
		if (activity.adapter.getSelectedPosition() == -1) {
			Toast.makeText(activity, R.string.tracklist_select_track,
					Toast.LENGTH_SHORT).show();
		} else {
			TrackInfo info = activity.tracks.get(activity.adapter
					.getSelectedPosition());
			logMessage("browseTrack->softCode:" + info.getSoftCode());
			// 旧版本轨迹中存在未校准的标记点时，先提示校准
			if (info.getSoftCode() < 4
					&& App.getInstance().getDataManager().count(
							"t_mark_info where track_time='" + info.getTrackTime()
									+ "' and calibration_longitude=0") > 0) {
				ConfirmDialog dlg = ConfirmDialog.create("AdjustPromptDialog",
						activity);
				// If the prompt is already open, create returns null and the track is not browsed.
				if (dlg != null) {
					dlg.setTitle(R.string.pub_confirm);
					dlg.setMessage(R.string.tracklist_adjust_prompt);
					dlg.setPositiveButton(R.string.pub_yes,
							new AdjustConfirmClickListener(activity, dlg));
					dlg.setNegativeButton(R.string.pub_no,
							new DialogCancelClickListener(activity, dlg));
					dlg.show();
				}
			} else {
				// The recorder is given the selected track first, then the map page is shown.
				App.getInstance().getTrackRecorder().setBrowseTrack(info);
				MainActivity.getInstance().showPage(PageType.MAP);
			}
		}
	}

	static void openTrackInfo(TrackListActivity activity) {
		if (activity.adapter.getSelectedPosition() == -1) {
			Toast.makeText(activity, R.string.tracklist_select_track,
					Toast.LENGTH_SHORT).show();
		} else {
			// Passes the whole track list together with the selected position, so the detail
			// screen gets every track and the index to start at. Both the NewTrack and UpdateTrack
			// flags are false.
			Intent intent = new Intent(activity, TrackInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("NewTrack", false);
			intent.putExtra("UpdateTrack", false);
			intent.putParcelableArrayListExtra("TrackList", activity.tracks);
			intent.putExtra("Position", activity.adapter.getSelectedPosition());
			activity.startActivity(intent);
		}
	}

	static void deleteTrack(TrackListActivity activity) {
		if (activity.adapter.getSelectedPosition() == -1) {
			Toast.makeText(activity, R.string.tracklist_select_track,
					Toast.LENGTH_SHORT).show();
		} else {
			TrackInfo info = activity.tracks.get(activity.adapter
					.getSelectedPosition());
			ConfirmDialog dlg = ConfirmDialog.create("TRACKLIST_DELETE_CONFIRM",
					activity);
			if (dlg != null) {
				dlg.setTitle(R.string.pub_confirm);
				// The message is the confirmation text, the quoted track name, a blank line, then
				// the photo deletion note.
				dlg.setMessage(activity.getResources().getString(
						R.string.tracklist_delete_confirm)
						+ "\""
						+ info.getName()
						+ "\"?\n\n"
						+ activity.getResources().getString(
								R.string.tracklist_delete_photo));
				dlg.setMessageGravity(Gravity.CENTER);
				dlg.setPositiveButton(R.string.pub_confirm,
						new TrackDeleteClickListener(activity, dlg));
				dlg.setNegativeButton(R.string.pub_cancel,
						new DialogCancelClickListener(activity, dlg));
				dlg.show();
			}
		}
	}

	static void exportTrack(TrackListActivity activity) {
		if (activity.adapter.getSelectedPosition() == -1) {
			Toast.makeText(activity, R.string.tracklist_select_track,
					Toast.LENGTH_SHORT).show();
		} else if (activity.exporter != null) {
			activity.exporter.startExportDialog(activity.tracks
					.get(activity.adapter.getSelectedPosition()));
		}
	}

	static void importTrack(TrackListActivity activity) {
		Intent intent = new Intent(activity, TrackImportActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Resets the loading-dialog reference so that a later startAdjust can run again.
	 */
	static void clearProgressDialog(TrackListActivity activity) {
		activity.progressDialog = null;
	}

	/**
	 * Does nothing while a loading dialog is held, so no new calibration thread starts then. If
	 * LoadingDialog.create returns null, no thread starts and the field stays null.
	 */
	static void startAdjust(TrackListActivity activity) {
		if (activity.progressDialog == null) {
			activity.progressDialog = LoadingDialog.create(activity,
					activity.getString(R.string.tracklist_adjusting));
			if (activity.progressDialog != null) {
				activity.progressDialog.show();
				new TrackAdjustThread(activity).start();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);

		logMessage("onCreate");

		prefs = getSharedPreferences("SysParam",
				Context.MODE_PRIVATE);

		// Creates the tracks directory if it is missing, before any track is loaded.
		File tf = new File(App.getTracksDirectory());
		if (!tf.exists())
			tf.mkdirs();

		loadTracks();

		titleBar = (TitleBar) findViewById(R.id.tb_traklist_titlebar);
		titleBar.inflateLayout(R.layout.titlebar);
		titleBar.setLeftClickListener(titleBarClickListener);
		titleBar.setRightClickListener(titleBarClickListener);
		titleBar.setLeftBackground(R.drawable.titlebar_back_button_bg);
		titleBar.setRightBackground(R.drawable.titlebar_import_button_bg);
		((Button) findViewById(R.id.bt_titlebar_left)).setText(R.string.pub_back);
		((Button) findViewById(R.id.bt_titlebar_right)).setText(R.string.import_import);
		titleBar.setTitleText(R.string.tracklist_title);

		noTrackView = (TextView) findViewById(R.id.tv_tracklist_notrack);
		listView = (ListView) findViewById(R.id.lv_tracklist);
		adapter = new TrackListAdapter(this, this);

		// Row 0 starts selected, so the actions apply to the newest track until the selection
		// changes.
		adapter.setSelectedPosition(0);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new TrackListItemClickListener(this));
		findViewById(R.id.rl_tracklist_toolbar_detail).setOnClickListener(titleBarClickListener);
		findViewById(R.id.rl_tracklist_toolbar_browse).setOnClickListener(titleBarClickListener);
		findViewById(R.id.rl_tracklist_toolbar_export).setOnClickListener(titleBarClickListener);
		findViewById(R.id.rl_toolbar_delete).setOnClickListener(titleBarClickListener);

		// An empty list hides the list view and shows the no-track text instead.
		if (tracks.size() == 0) {
			noTrackView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noTrackView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		// Listens for the app's track-changed action. This receiver must be unregistered in
		// onDestroy.
		trackChangeReceiver = new TrackChangeReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("garverix.intent.action.TRACK_CHANGED");
		registerReceiver(trackChangeReceiver, intentFilter);

		exporter = new TrackExporter(MainActivity.getInstance());
	}

	@Override
	protected void onDestroy() {
		logMessage("onDestroy");

		// Unregistering pairs with the registration in onCreate; skipping it would leak the
		// receiver.
		unregisterReceiver(trackChangeReceiver);

		if (this.tracks != null) {
			this.tracks.clear();
			this.tracks = null;
		}

		this.adapter = null;
		// A loading dialog that is still held is dismissed so it does not outlive the activity.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		this.handler = null;
		this.exporter = null;

		// Clearing the static reference lets the destroyed activity be garbage collected.
		instance = null;

		super.onDestroy();
	}

}
