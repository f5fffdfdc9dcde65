/*
 * Application subclass that owns the process-wide services and settings. The constructor publishes
 * the instance for getInstance. onCreate builds the logger, track database, GPS control, track
 * recorder, position helper, the "SysParam" preferences, the ad controller and the trial-day
 * count, then makes sure the tracks folder exists. Methods that read prefs or the logger depend on
 * onCreate having run first. Static helpers build external-storage paths and locale-dependent date
 * patterns.
 */
package com.garverix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.ads.AdController;
import com.garverix.utils.GpsControl;
import com.garverix.utils.LogCategory;
import com.garverix.utils.Logger;
import com.garverix.utils.PositionHelper;
import com.garverix.view.HelpDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class App extends Application {
	private static int defaultTrialDays = 3;
	private static App instance;
	private GpsControl locationManager = null;
	private TrackDatabase dataManager = null;
	private TrackControl trackRecorder = null;
	private PositionHelper positionHelper = null;
	private boolean background = false;
	private Logger logger;
	private HelpDialog helpDialog = null;
	private SharedPreferences prefs;
	private AdController adController = null;
	/**
	 * In-memory copy of the stored "TrialDays" count, loaded in onCreate and written back by
	 * decrementTrialDays.
	 */
	private int trialDays = 0;

	public App() {
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	public static String formatNow(String format) {
		long now = System.currentTimeMillis();
		// A new formatter on each call means no formatter state is shared between callers on
		// different threads; it uses the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date timestamp = new Date(now);
		return formatter.format(timestamp);
	}

	public static void logError(String comment) {
		Log.e("GarveRix", comment);
	}

	public static void debug(String comment) {
		// Needs both the constructed instance and the logger that onCreate creates.
		instance.logger.debug(LogCategory.App, comment);
	}

	private void logInfo(String comment) {
		logger.info(LogCategory.App, comment);
	}

	private void logWarning(String comment) {
		logger.warning(LogCategory.App, comment);
	}

	public static boolean isExternalStorageWritable() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Storage counts as writable only when the medium is mounted and its root directory
		// reports that it can be written.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = new File(Environment.getExternalStorageDirectory().toString());
			mExternalStorageWriteable = sdDir.canWrite();
		} else {
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	public static String getAppDirectory() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/GarveRix/";
	}

	public static String getTracksDirectory() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/GarveRix/Tracks/";
	}

	public static String getDateFormat() {
		// Country CN gets a year-first pattern; every other country gets a month-first one.
		if (Locale.getDefault().getCountry().toUpperCase().equals("CN")) {
			return "yyyy-MM-dd";
		} else {
			return "MM-dd-yyyy";
		}
	}

	public static String getDateTimeFormat() {
		String sDateFormat = "MM-dd-yyyy HH:mm:ss";
		if (Locale.getDefault().getCountry().toUpperCase().equals("CN")) {
			sDateFormat = "yyyy-MM-dd HH:mm:ss";
		}
		return sDateFormat;
	}

	public final void setBackground(boolean value) {
		background = value;
	}

	public final boolean getFlag(String key) {
		// Absent keys read as true.
		return prefs.getBoolean(key, true);
	}

	public final TrackDatabase getDataManager() {
		return dataManager;
	}

	/**
	 * Stores false only when the key is absent or already false. Example: on a fresh install
	 * getFlag returns true for the key, but after initFlag it returns false; a stored true is left
	 * alone.
	 */
	public final void initFlag(String key) {
		boolean value = prefs.getBoolean(key, false);
		if (!value) {
			SharedPreferences.Editor editTask = prefs.edit();
			editTask.putBoolean(key, false);
			editTask.commit();
		}
	}

	/** The registered user's id ("UserId" in SysParam); 0 while the app is not registered. */
	public final int getUserId() {
		return prefs.getInt("UserId", 0);
	}

	public final GpsControl getLocationManager() {
		return locationManager;
	}

	public final TrackControl getTrackRecorder() {
		return trackRecorder;
	}

	public final PositionHelper getPositionHelper() {
		return positionHelper;
	}

	// //Version Code
	public final int getVersionCode() {
		// -1 signals that the package info could not be read.
		int verCode = -1;
		try {
			verCode = this.getPackageManager().getPackageInfo("com.garverix", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logWarning("getVerCode:" + e.getMessage());
		}

		return verCode;
	}

	// //Version Name
	public final String getVersionName() {
		String verName = "";
		try {
			verName = this.getPackageManager().getPackageInfo("com.garverix", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logWarning("getVerName error:" + e.getMessage());
		}

		return verName;
	}

	public final Logger getLogger() {
		return logger;
	}

	public final boolean isRecording() {
		// Delegates to the recorder created in onCreate.
		return trackRecorder.isRecording();
	}

	public final boolean isBackground() {
		return background;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The logger is created first so that logInfo below and every later log call have a
		// target.
		logger = new Logger(this, Environment.getExternalStorageDirectory().toString() + "/PorterApp.log");
		logInfo("Porterapp create!");

		dataManager = new TrackDatabase(this);
		dataManager.init();

		locationManager = new GpsControl(this);
		trackRecorder = new TrackControl(this);
		positionHelper = new PositionHelper(this);

		this.prefs = getSharedPreferences("SysParam", 0);
		adController = new AdController(this);

		this.trialDays = this.prefs.getInt("TrialDays", 0);
		
        File tracksDir = new File(getTracksDirectory());
        // mkdirs also creates the missing parent app folder.
        if (!tracksDir.exists()) tracksDir.mkdirs();
	}

	@Override
	public void onTerminate() {
		logInfo("onTerminate");
		
        // Stopping the GPS monitor and dropping the reference means a repeated call finds null
        // here and skips the stop.
        if (locationManager != null)
        {
            locationManager.stopMonitor();
            locationManager = null;
        }
		
		super.onTerminate();
	}
	
	public final AdController getAdController() {
		return adController;
	}

	public final boolean hasTrialRemaining() {
		return this.trialDays > 0;
	}

	public final void decrementTrialDays() {
		logInfo("reduceTrialDays->mTrialDays:" + this.trialDays);

		// A count of zero or less is left unchanged; each decrement is written at once with
		// commit, which writes synchronously.
		if (this.trialDays > 0) {
			this.trialDays--;
			SharedPreferences.Editor localEditor = this.prefs.edit();
			localEditor.putInt("TrialDays", this.trialDays);
			localEditor.commit();
		}
	}
}
