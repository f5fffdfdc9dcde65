package com.garverix.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the system log and appends them to a log file when it can; never throws.
 */
public class Logger {
	private static final String TAG = "GarveRix";
	private final Context context;
	private final String path;

	public Logger(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	public void debug(LogCategory category, String message) {
		write(Log.DEBUG, "D", category, message);
	}

	public void info(LogCategory category, String message) {
		write(Log.INFO, "I", category, message);
	}

	public void warning(LogCategory category, String message) {
		write(Log.WARN, "W", category, message);
	}

	public void error(LogCategory category, String message) {
		write(Log.ERROR, "E", category, message);
	}

	/**
	 * Synchronized so that lines from several threads do not interleave in the file.
	 */
	private synchronized void write(int priority, String level, LogCategory category, String message) {
		String text = category + ": " + message;
		try {
			Log.println(priority, TAG, text);
		} catch (RuntimeException e) {
			// The system log is not available; the file below still gets the line.
		}
		// A null path writes to the system log only.
		if (path == null) {
			return;
		}
		FileWriter writer = null;
		try {
			// Device local time. A new formatter is made on each call.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// The file is opened in append mode for each line and closed again, so no handle is
			// held between lines.
			writer = new FileWriter(path, true);
			writer.write(time + " " + level + " " + text + "\n");
		} catch (Exception e) {
			// The log file cannot be written (no storage, no permission): the line is only in the system log.
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}
}
