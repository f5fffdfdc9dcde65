/*
 * Scans the top level of external storage once, in onCreate, for plain files ending in .log. It
 * lists them by name only through LogFileAdapter, so a file added later shows only when the screen
 * is created again.
 */
package com.garverix.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.garverix.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the log files (*.log) in the external storage root, where the application log is written.
 */
public class LogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);

		ArrayList<LogFileInfo> files = new ArrayList<LogFileInfo>();
		// listFiles() returns null when the directory cannot be read, and the list then stays
		// empty.
		File[] list = Environment.getExternalStorageDirectory().listFiles();
		if (list != null) {
			for (File file : list) {
				// Directories are left out even if their names end in .log.
				if (file.isFile() && file.getName().endsWith(".log")) {
					files.add(new LogFileInfo(file.getName()));
				}
			}
		}
		ListView listView = (ListView) findViewById(R.id.lv_log_files);
		// When no file matches, the empty view shows in place of the list.
		listView.setEmptyView(findViewById(R.id.tv_log_empty));
		listView.setAdapter(new LogFileAdapter(files, this));
	}
}
