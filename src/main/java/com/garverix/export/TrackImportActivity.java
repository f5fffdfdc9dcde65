/*
 * Lists track files whose names contain ".ot" in the tracks directory and lets the user import or
 * delete the selected one. onCreate builds the title bar, loads trackFiles through refreshFiles,
 * attaches FileAdapter and the listeners, and shows either the list or the empty text. The
 * listeners in this package read and change trackFiles, fileAdapter, trackList and emptyText
 * directly, then call refreshFiles again. A static instance field is set in the constructor and
 * cleared in onDestroy.
 */
package com.garverix.export;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garverix.App;
import com.garverix.R;
import com.garverix.utils.LogCategory;
import com.views.TitleBar;

import java.io.File;

/**
 * 轨迹导入界面
 */
public class TrackImportActivity extends Activity {

	/**
	 * Set in the constructor and cleared in onDestroy; nothing in this class reads it.
	 */
	private static TrackImportActivity instance = null;

	/**
	 * Created in the constructor, so it already exists when onCreate hands it to the title bar and
	 * both action views.
	 */
	View.OnClickListener clickListener;

	private SharedPreferences prefs;

	/** 标题栏 */
	private TitleBar titleBar;

	ListView trackList;

	TextView emptyText;
	
	FileAdapter fileAdapter;

	int importCount;

	/**
	 * Stays null until refreshFiles runs, and listFiles can also return null, so every user checks
	 * for null before checking length.
	 */
	File[] trackFiles = null;

	/**
	 * When storage is mounted, it creates the directory if needed and replaces trackFiles.
	 * Otherwise it keeps the old array and writes to emptyText, so it must run only after
	 * emptyText is bound in onCreate.
	 */
	final void refreshFiles() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File dir = new File(App.getTracksDirectory());
			if (!dir.exists()) {
				// The result of mkdirs() is ignored; if the directory still does not exist,
				// listFiles below returns null and the empty text is shown.
				dir.mkdirs();
			}

			trackFiles = dir.listFiles(new OtFileFilter(this));

		} else {

			emptyText.setText(R.string.main_sdcard_notexist);
			logEvent("SD card not exist!");

		}
	}

	public TrackImportActivity() {

		instance = this;

		this.clickListener = new ImportActivityClickListener(this);
		
	}

	private static void logEvent(String msg) {

		App.getInstance().getLogger()
				.debug(LogCategory.TrackListActivity, msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_import);
		logEvent("onCreate");

		this.prefs = getSharedPreferences("SysParam", Activity.MODE_PRIVATE);

		// 初始化标题栏
		this.titleBar = (TitleBar) findViewById(R.id.tb_trakimport_titlebar);
		this.titleBar.inflateLayout(R.layout.titlebar);
		this.titleBar.setRightVisibility(View.INVISIBLE);
		this.titleBar.setLeftClickListener(clickListener);
		this.titleBar.setLeftBackground(R.drawable.titlebar_back_button_bg);
		this.titleBar.setRightBackground(R.drawable.titlebar_back_button_bg);
		((Button) findViewById(R.id.bt_titlebar_left)).setText(R.string.pub_back);
		this.titleBar.setTitleText(R.string.import_title);

		this.emptyText = (TextView) findViewById(R.id.tv_trackimport_nofile);
		this.trackList = (ListView) findViewById(R.id.lv_trackimport_tracklist);

		// 加载文件列表
		refreshFiles();

		// refreshFiles has already run, so trackFiles is filled when the adapter is built and when
		// the visibility check below runs.
		this.fileAdapter = new FileAdapter(this, this);
		this.trackList.setAdapter(fileAdapter);
		this.trackList.setOnItemClickListener(new FileItemClickListener(this));
		findViewById(R.id.ll_importfile_import).setOnClickListener(clickListener);
		findViewById(R.id.ll_importfile_delete).setOnClickListener(clickListener);

		if (trackFiles != null && trackFiles.length != 0) {
			this.emptyText.setVisibility(View.GONE);
			this.trackList.setVisibility(View.VISIBLE);
		} else {
			this.emptyText.setVisibility(View.VISIBLE);
			this.trackList.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		logEvent("onDestroy");
		// Dropping the array and adapter in onDestroy releases the activity's references to them.
		if (trackFiles != null) {
			trackFiles = null;
		}
		
		this.fileAdapter = null;

		instance = null;
		super.onDestroy();
	}

}
