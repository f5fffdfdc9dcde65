/*
 * Lists the way marks of the recorder's current track, read from the way mark table in id order,
 * and opens mark info when a row is tapped. The list is built once in onCreate, and an empty list
 * shows a placeholder text instead. A receiver for way-mark changes is registered there and
 * unregistered in onDestroy.
 */
package com.garverix;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garverix.data.WayMark;
import com.garverix.utils.LogCategory;

import java.util.ArrayList;

public class WayMarkListActivity extends Activity {
	WayMarkAdapter adapter;
	ArrayList<WayMark> marks;
	ListView marksListView;
	TextView emptyView;
	int selectedPosition;

	private SharedPreferences prefs;

	private static WayMarkListActivity instance = null;

	private WayMarkListReceiver markChangeReceiver = null;

	public WayMarkListActivity() {
		instance = this;
	}

	static void logMessage(String msg) {
		App.getInstance().getLogger().debug(LogCategory.WayMarkListActivity, msg);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waymark_list);

		logMessage("onCreate");

		prefs = getSharedPreferences("SysParam",
				Context.MODE_PRIVATE);

		// A null cursor leaves the list empty, which shows the placeholder text below.
		this.marks = new ArrayList();
		Cursor cur = null;
		// Marks are filtered by the recorder's current track time, so only the current track's
		// marks appear.
		cur = App
				.getInstance()
				.getDataManager()
				.query("select * from t_way_mark where track_time='"
								+ App.getInstance().getTrackRecorder()
										.getCurTrackTime()
								+ "' order by id asc");
		if (cur != null) {
			while (cur.moveToNext()) {
				WayMark way = WayMark.fromCursor(cur);
				this.marks.add(way);
			}
			cur.close();
		}

		this.emptyView = (TextView) findViewById(R.id.tv_waymarklist_notmark);
		this.marksListView = (ListView) findViewById(R.id.lv_waymarklist);
		this.adapter = new WayMarkAdapter(this, this);

		// Selection starts at row 0 even when the list is empty.
		this.adapter.setSelection(0);
		this.marksListView.setAdapter(adapter);

		this.marksListView
				.setOnItemClickListener(new WayMarkItemClickListener(this));

		if (this.marks.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
			this.marksListView.setVisibility(View.GONE);
		} else {
			this.emptyView.setVisibility(View.GONE);
			this.marksListView.setVisibility(View.VISIBLE);
		}

		markChangeReceiver = new WayMarkListReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("garverix.intent.action.WAY_MARK_CHANGED");
		registerReceiver(markChangeReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		logMessage("onDestroy");

		// This must pair with the registration in onCreate; unregistering a receiver that was
		// never registered throws.
		unregisterReceiver(markChangeReceiver);

		if (this.marks != null) {
			this.marks.clear();
			this.marks = null;
		}

		this.adapter = null;

		// Clears the static reference set in the constructor.
		instance = null;

		super.onDestroy();
	}

}
