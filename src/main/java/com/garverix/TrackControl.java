/*
 * Owns the state of track recording: starting, pausing, resuming, waiting to resume and stopping a
 * track, and the marks written into it. A non-null currentTrack is what makes the object
 * recording, while displayTrack is what the map and journey pages show, either the recording track
 * or one chosen for browsing. Each state change writes the TrackInfo row and sets GPS pausing, the
 * once-per-second timer, the wake lock and the notification, and tells the map and journey pages
 * when they exist. Incoming locations feed running filters that give the track's speed and
 * altitude extremes, saved at least every 30 seconds.
 */
package com.garverix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garverix.data.PhotoMark;
import com.garverix.data.RecordStatus;
import com.garverix.data.TrackInfo;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.map.MapType;
import com.garverix.map.OffsetAdjuster;
import com.garverix.utils.GpsControl;
import com.garverix.utils.LogCategory;

import java.util.Timer;

public final class TrackControl
{
	private SharedPreferences prefs;
	private Context           context;
	private TrackDatabase     trackDb;

	/**
	 * Starts in GPS monitoring mode with no track, takes the track database from the app and opens
	 * the adjuster whose results are stored as map coordinates.
	 */
	public TrackControl(Context context)
	{
		this.logTrace("TrackControl");
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		this.hasStartMark = false;
		this.displayTrack = null;
		this.currentTrack = null;
		this.mode = RecordMode.MODE_GPS_MONITORING;
		this.trackDb = App.getInstance().getDataManager();
		the_notification_manager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		coordHelper = new OffsetAdjuster();
		this.coordHelper.open(context);

		// 启动地图精度偏移的查询
		Location location = App.getInstance().getLocationManager().getLastLocation();
		if (location != null)
		{
			this.coordHelper.queryOffset(location);
		}
	}

	private static void logTrace(String message)
	{
		App.getInstance().getLogger().debug(LogCategory.TrackControl, message);
	}

	/**
	 * Returns the app directory plus the track's start day formatted yyyy-MM-dd and a slash, or an
	 * empty string when no track is given.
	 */
	public static String getTrackDir(TrackInfo track)
	{
		if (track == null) return "";
		return App.getAppDirectory() + track.formatStartTime("yyyy-MM-dd") + "/";
	}

	private static void logWarning(String message)
	{
		App.getInstance().getLogger().warning(LogCategory.TrackControl, message);
	}

	private final int activityModeStart = 1;

	// keeps the screen bright when requested, otherwise only the CPU awake
	private void acquireWakeLock(boolean isKeepLight)
	{
		// Does nothing while a lock is held, so changing the kind of lock needs releaseWakeLock
		// first, as refreshWakeLock does.
		if (the_wake_lock == null)
		{
			PowerManager powerManager = (PowerManager) this.context
					.getSystemService(Context.POWER_SERVICE);
			if (isKeepLight) the_wake_lock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GarveRix");
			else the_wake_lock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "GarveRix");
			the_wake_lock.acquire();
		}
	}

	/**
	 * Posts or replaces notification id 1, whose text says paused or recording; tapping it opens
	 * the main activity, and stopRecord cancels the same id.
	 */
	private void showNotification()
	{
		Notification notification = new Notification(R.drawable.icon,
				this.context.getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		Intent intent = new Intent(this.context, MainActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (isPaused()) notification.setLatestEventInfo(this.context,
				this.context.getResources().getString(R.string.app_name),
				this.context.getResources().getString(R.string.trackctl_recordpause),
				pendingIntent);
		else notification.setLatestEventInfo(this.context,
				this.context.getResources().getString(R.string.app_name),
				this.context.getResources().getString(R.string.trackctl_recording),
				pendingIntent);
		the_notification_manager.notify(1, notification);
	}

	private void releaseWakeLock()
	{
		if (the_wake_lock != null)
		{
			the_wake_lock.release();
			this.the_wake_lock = null;
		}
	}

	/**
	 * Writes the track row when more than SAVE_INTERVAL_MS passed since the last write; Math.abs
	 * also saves if the clock jumped back more than that. E.g. 31000 ms since the last save writes
	 * and resets the time, 20000 ms does nothing.
	 */
	final void saveTrackPeriodically()
	{
		if (!isRecording()) return;
		long sinceSave = System.currentTimeMillis() - this.lastSaveTime;
		if (Math.abs(sinceSave) > SAVE_INTERVAL_MS)
		{
			this.lastSaveTime = System.currentTimeMillis();
			TrackInfo.update(App.getInstance(), currentTrack);
		}
	}

	/**
	 * True once a type-1 point mark was inserted, or on restart when the track already has marks;
	 * it gates pause marks, waiting to resume and the end mark.
	 */
	private boolean               hasStartMark = false;
	private final int             SAVE_INTERVAL_MS    = 30 * 1000; // 自动保存时间间隔
	private final int             MAX_SAMPLE_COUNT    = 5;
	/**
	 * displayTrack is what the pages show; currentTrack is the recording track, and its being
	 * non-null is the only test isRecording makes.
	 */
	private TrackInfo             displayTrack        = null;
	TrackInfo                     currentTrack        = null;
	private RecordMode            mode                = RecordMode.MODE_GPS_MONITORING;
	/**
	 * Both flags only count while recording; waitingResume is set on resume when a start mark
	 * exists and cleared by continueRecording, pause or stop.
	 */
	private boolean               paused              = false;
	private boolean               waitingResume       = false;
	private PowerManager.WakeLock the_wake_lock       = null;
	private NotificationManager   the_notification_manager = null;
	private OffsetAdjuster        coordHelper         = null;

	/**
	 * Null while no timer runs; restartTimerIfNeeded relies on this to decide whether to start
	 * one.
	 */
	private Timer                 the_timer           = null;

	/**
	 * Stops any running timer first so at most one exists, then runs a TrackTimerTask every second
	 * after a one second delay.
	 */
	private void startTimer()
	{
		this.stopTimer();
		this.the_timer = new Timer();
		(this.the_timer).schedule(new TrackTimerTask(this), 1000, 1000);
	}

	/**
	 * The type-4 mark written by pauseRecord, or found by findPauseMark on restart; stopRecord
	 * turns it into the end mark when recording stops during a pause.
	 */
	private TrackMark startMark = null;

	/**
	 * cancel stops future runs and purge drops the cancelled tasks before the timer is released.
	 */
	private void stopTimer()
	{
		if (this.the_timer != null)
		{
			this.the_timer.cancel();
			this.the_timer.purge();
			this.the_timer = null;
		}
	}

	private long         lastSaveTime     = 0;

	/**
	 * Running filters over speed and altitude samples; null before the first start and after a
	 * stop, rebuilt by resetStats.
	 */
	private BearingFilter   mMaxSpeed        = null;

	private BearingFilter   mMaxAltitude     = null;

	private BearingFilter   mMinAltitude     = null;

	/**
	 * Clearing mAvgSpeed makes getAvgSpeedText show -- until the max-speed filter is full again.
	 */
	private void resetStats()
	{
		this.mMaxSpeed = new BearingFilter();
		this.mMaxAltitude = new BearingFilter();
		this.mMinAltitude = new BearingFilter();
		this.mAvgSpeed = null;
	}

	/**
	 * Returns 0 in every case, and a call while already recording changes nothing. The new row is
	 * inserted before the mode changes, and GPS monitoring is started through the service if it is
	 * off.
	 */
	public final int startRecord()
	{
		if (this.isRecording()) return 0;
		this.context.getString(R.string.point_module_recordtrack);
		logTrace("RecordTrack");
		this.currentTrack = new TrackInfo();
		this.currentTrack.setStartTime(App.formatNow("yyyy-MM-dd HH:mm:ss"));
		this.currentTrack.initDefaults();
		this.currentTrack.setActivityType(TrackInfo.defaultTrackType());
		// The track is named after its formatted start time until a saving stopRecord renames it
		// with the address.
		this.currentTrack.setName(this.currentTrack.formatStartTime(App.getDateFormat()));
		this.currentTrack.setDescription("");
		this.currentTrack.setSoftCode(App.getInstance().getVersionCode());
		TrackInfo.insert(this.context, this.currentTrack);

		this.mode = RecordMode.MODE_RECORDING;
		this.displayTrack = this.currentTrack;
		this.paused = false;
		this.waitingResume = false;
		this.startMark = null;
		this.lastSaveTime = System.currentTimeMillis();
		this.lastLocation = null;
		this.resetStats();
		GpsControl gpsHelper = App.getInstance().getLocationManager();
		if (!gpsHelper.isMonitoring())
		{
			GarveRixService.sendAction(this.context,
					"intent.garverix.start.gps.monitor");
		}
		// The timer starts only with a GPS fix; otherwise restartTimerIfNeeded can start it later.
		if (gpsHelper.isFixed()) startTimer();
		if (TrackMapActivity.getInstance() != null)
			TrackMapActivity.getInstance().startTracking();
		// Distance counters restart from zero for the new track.
		gpsHelper.resetDistance();
		gpsHelper.setPaused(false);
		GarveRixService.resetAdjustDistance();
		// The keep-screen-on setting picks a screen-bright lock over a CPU-only one.
		this.acquireWakeLock(prefs.getBoolean("pref_keep_screen_on_key", false));
		this.showNotification();
		this.context.getString(R.string.point_module_recordtrack);
		return 0;
	}

	/**
	 * Returns -1 when not recording, -2 when the picture path is empty or the location is null,
	 * otherwise 0.
	 */
	public final int insertPictureMark(Location loc, String picPath, String remark,
			String addr)
	{
		// remark：拍照时的备注
		if (!isRecording())
		{
			logWarning("insertPictureMark->Not recoding");
			return -1;
		}
		if (picPath == null || picPath.length() == 0)
		{
			logWarning("insertTrackPoint->Picture path is null");
			return -2;
		}
		if (loc == null)
		{
			logWarning("insertTrackPoint->Location is null");
			return -2;
		}
		logTrace("insertPictureMark->picPath:" + picPath);
		// Raw coordinates are always kept; map coordinates only when the adjuster returns a
		// location.
		Location adjustedLoc = coordHelper.adjustLocation(loc);
		PhotoMark photoMark = new PhotoMark();
		photoMark.setName(App.formatNow("yyyy-MM-dd HH:mm:ss"));
		photoMark.setTrackTime(currentTrack.getTrackTime());
		photoMark.initDefaults();
		photoMark.setPhotoPath(picPath);
		photoMark.setAddress(addr);
		photoMark.setRemark(remark);
		photoMark.setLongitude(loc.getLongitude());
		photoMark.setLatitude(loc.getLatitude());
		if (adjustedLoc != null)
		{
			photoMark.setMapLatitude(adjustedLoc.getLatitude());
			photoMark.setMapLongitude(adjustedLoc.getLongitude());
		}
		photoMark.setAccuracy(loc.getAccuracy());
		photoMark.setSpeed(loc.getSpeed());
		photoMark.setAltitude(loc.getAltitude());
		photoMark.setDistance(currentTrack.getDistance());
		PhotoMark.insert(App.getInstance(), photoMark);
		// While paused only the photo is stored; otherwise a type-0 point mark is added and the
		// location dispatched, the adjusted one only when the map page exists and shows
		// G_NORMAL_MAP, the raw one otherwise.
		if (!isPaused())
		{
			insertPointMark(loc, adjustedLoc, 0);
			GarveRixService.dispatchLocation(
					3,
					TrackMapActivity.getInstance() == null
							|| TrackMapActivity.getInstance().getMapType() != MapType.G_NORMAL_MAP ? loc
							: adjustedLoc, currentTrack.getDistance(),
					true);
		}
		this.context.getString(R.string.point_module_capturepiture);
		return 0;
	}

	/**
	 * Returns the last known fix, converted by the adjuster when adjusted is true; null when no
	 * fix exists yet.
	 */
	public final Location getLocation(boolean adjusted)
	{
		Location loc = App.getInstance().getLocationManager().getLastLocation();
		if (loc != null && adjusted) loc = this.coordHelper.adjustLocation(loc);
		return loc;
	}

	/**
	 * Writes one TrackMark stamped with the track's time, which links marks to the track, and its
	 * current distance; returns null when not recording or loc is null. Type 1 sets hasStartMark,
	 * type 4 becomes startMark, other types are only stored.
	 */
	public final TrackMark insertPointMark(Location loc, Location adjustedLoc, int mark_flag)
	{
		if (!isRecording())
		{
			logWarning("insertPointMark->Not recoding");
			return null;
		}
		if (loc == null)
		{
			logWarning("insertPointMark->Location is null");
			return null;
		}
		TrackMark mark = new TrackMark();
		mark.setTrackTime(currentTrack.getTrackTime());
		mark.setName(App.formatNow("yyyy-MM-dd HH:mm:ss"));
		mark.setLongitude(loc.getLongitude());
		mark.setLatitude(loc.getLatitude());
		if (adjustedLoc != null)
		{
			mark.setMapLongitude(adjustedLoc.getLongitude());
			mark.setMapLatitude(adjustedLoc.getLatitude());
		}
		mark.setAccuracy(loc.getAccuracy());
		mark.setSpeed(loc.getSpeed());
		mark.setAltitude(loc.getAltitude());
		mark.setDistance(currentTrack.getDistance());
		mark.setType(mark_flag);
		TrackMark.insert(mark);
		switch (mark_flag)
		{
		case 1:
			this.hasStartMark = true;
			break;
		case 4:
			this.startMark = mark;
			break;
		}
		return mark;
	}

	private Float    mAvgSpeed        = null;
	private Location lastLocation     = null;

	/**
	 * Sets the fallback used by getCurrentLocation when the newest fix is missing or too
	 * inaccurate; startRecord and resumeUnstoppedTrack clear it.
	 */
	public final void setLastLocation(Location loc)
	{
		this.lastLocation = loc;
	}

	/**
	 * Ignored when not recording or loc is null; distance and moving time come from the caller and
	 * overwrite the track's values.
	 */
	@SuppressWarnings({ "boxing" })
	public final void updateJourneyInfo(Location loc, float totalDistance,
			long totalTime)
	{
		if (!isRecording())
		{
			logWarning("updateJourneyInfo->no recording track.");
			return;
		}
		if (loc == null)
		{
			logWarning("updateJourneyInfo->loc is null");
			return;
		}
		this.currentTrack.setDistance(totalDistance);
		this.currentTrack.setMovingTime(totalTime);
		double altitude = loc.getAltitude();
		// The max filter only takes altitudes above its current average, so its average climbs
		// toward the highest readings: with an average of 100, 120 is added and 90 ignored. The
		// track value is set only once the filter is full.
		if (this.mMaxAltitude != null)
		{
			Double maxAltitude = this.mMaxAltitude.average();
			logTrace("MaxAltitude:" + maxAltitude + ", altitude:"
					+ altitude);
			if (maxAltitude == null || maxAltitude < altitude)
			{
				this.mMaxAltitude.add(altitude);
			}
			if (this.mMaxAltitude.isFull()) this.currentTrack.setMaxAltitude(this.mMaxAltitude
					.average());
		}

		// Mirror of the max filter: only altitudes below the current average are added.
		if (this.mMinAltitude != null)
		{
			Double minAltitude = this.mMinAltitude.average();
			logTrace("MinAltitude:" + minAltitude + ", altitude:"
					+ altitude);
			if (minAltitude == null || minAltitude > altitude)
			{
				this.mMinAltitude.add(altitude);
			}
			if (this.mMinAltitude.isFull()) this.currentTrack.setMinAltitude(this.mMinAltitude
					.average());
		}
		// Speeds of 0 are skipped; once the max-speed filter is full, the average speed for
		// getAvgSpeedText is refreshed as well.
		float speed = loc.getSpeed();
		if (this.mMaxSpeed == null)
		{
			logWarning("updateSpeed->mMaxSpeed is null");
		}
		else if (speed > 0.0f)
		{
			Double maxSpeed = this.mMaxSpeed.average();
			logTrace("MaxSpeed:" + maxSpeed + ", speed:" + speed);
			if (maxSpeed == null || maxSpeed < speed)
			{
				this.mMaxSpeed.add(Double.valueOf(speed));
			}
			if (this.mMaxSpeed.isFull())
			{
				this.currentTrack.setMaxSpeed(this.mMaxSpeed.average().floatValue());
				this.mAvgSpeed = this.currentTrack.getAverageSpeed();
			}
		}
		// Saves at most every 30 seconds, then asks the journey page to redraw.
		this.saveTrackPeriodically();
		if (JourneyActivity.getInstance() != null)
		{
			JourneyActivity.getInstance().requestRefresh();
		}
	}

	/**
	 * Switches to browsing another track; a running recording goes on, and refreshMode switches
	 * back.
	 */
	public final void setBrowseTrack(TrackInfo trackInfo)
	{
		this.mode = RecordMode.MODE_BROWSE;
		if (TrackMapActivity.getInstance() != null)
			TrackMapActivity.getInstance().showTrackInfo(trackInfo);
		this.displayTrack = trackInfo;
	}

	/**
	 * Ends recording: with saveRecord the track is closed with the given accuracy, name and
	 * description, otherwise its row is deleted. Nothing happens when not recording.
	 */
	public final void stopRecord(boolean saveRecord, int accuracy, String addrCN,
			String addrEN, Location loc)
	{
		// accuracy添加到trackinfo.
		// loc：结束位置
		if (!isRecording()) return;
		this.stopTimer();
		if (saveRecord)
		{
			App.getInstance().getLocationManager().setPaused(true);
			this.currentTrack.setAccuracy(accuracy);
			this.currentTrack.setStatus(RecordStatus.RECORD_END);
			this.currentTrack.setName(addrCN);
			this.currentTrack.setDescription(addrEN);

			Toast.makeText(context, R.string.main_track_stoped, Toast.LENGTH_SHORT)
					.show();

			// An end mark is written only when the track has a start mark. If recording stops
			// while paused or waiting to resume, the pause mark is retyped to 2 and redrawn,
			// removed first because its type changed, instead of adding a new point.
			if (this.hasStartMark)
			{
				if ((this.paused || this.waitingResume) && this.startMark != null)
				{
					if (TrackMapActivity.getInstance() != null)
					{
						TrackMapActivity.getInstance().removeMark(this.startMark);
					}
					this.startMark.setType(2);
					TrackMark.update(this.startMark);
					if (TrackMapActivity.getInstance() != null)
					{
						TrackMapActivity.getInstance().drawMark(this.startMark);
					}
				}
				else
				{
					Location endLoc;
					Location adjustedLoc;
					// Without a location, the end point comes from the stored marks, raw and
					// adjusted.
					if (loc == null)
					{
						endLoc = TrackMark.getLastLocation(false);
						adjustedLoc = TrackMark.getLastLocation(true);
					}
					else
					{
						adjustedLoc = coordHelper.adjustLocation(loc);
						endLoc = loc;
					}
					if (endLoc == null)
					{
						logWarning("StopRecord->loc is null");
					}
					else
					{
						TrackMark mark = insertPointMark(endLoc, adjustedLoc, 2);
						if (TrackMapActivity.getInstance() != null)
						{
							TrackMapActivity.getInstance().drawMark(mark);
						}
					}
				}
			}
			TrackInfo.update(App.getInstance(), currentTrack);
			// Clearing currentTrack ends recording; displayTrack still points at the closed track
			// so the pages keep showing it.
			currentTrack = null;
			this.mode = RecordMode.MODE_BROWSE;
		}
		else
		{
			// Discarding unpauses GPS and zeroes the distances so monitoring goes on from scratch,
			// and keeps browse mode if the user was browsing.
			App.getInstance().getLocationManager().setPaused(false);
			App.getInstance().getLocationManager().resetDistance();
			GarveRixService.resetAdjustDistance();
			TrackInfo.delete(App.getInstance(), currentTrack);
			if (this.displayTrack.equals(this.currentTrack))
			{
				this.displayTrack = null;
			}
			this.currentTrack = null;
			if (this.mode != RecordMode.MODE_BROWSE)
			{
				this.mode = RecordMode.MODE_GPS_MONITORING;
			}
		}
		// Both paths clear the pause state and drop the filters, so the next start rebuilds them
		// through resetStats.
		this.hasStartMark = false;
		this.paused = false;
		this.startMark = null;
		this.waitingResume = false;
		if (this.mMaxSpeed != null)
		{
			this.mMaxSpeed.reset();
			this.mMaxSpeed = null;
		}
		if (this.mMaxAltitude != null)
		{
			this.mMaxAltitude.reset();
			this.mMaxAltitude = null;
		}
		if (this.mMinAltitude != null)
		{
			this.mMinAltitude.reset();
			this.mMinAltitude = null;
		}
		this.mAvgSpeed = null;
		if (JourneyActivity.getInstance() != null)
		{
			JourneyActivity.getInstance().showTrackInfo(this.displayTrack);
		}
		this.releaseWakeLock();
		// Removes the notification posted by showNotification.
		the_notification_manager.cancel(1);
		if (TrackMapActivity.getInstance() != null)
			TrackMapActivity.getInstance().stopTracking();
	}

	/**
	 * Same return codes as insertPictureMark: -1 not recording, -2 no location, 0 stored. A null
	 * remark or address is stored as an empty string.
	 */
	public final int insertWayMark(Location loc, String name, String picPath,
			String addr)
	{
		// 这里的picPath是描述(description)
		if (!isRecording())
		{
			logWarning("insertWayMark->Not recoding");
			return -1;
		}
		if (loc == null)
		{
			logWarning("insertWayMark->Location is null");
			return -2;
		}
		Location adjustedLoc = coordHelper.adjustLocation(loc);
		WayMark wayMark = new WayMark();
		wayMark.setName(name);
		wayMark.setTrackTime(currentTrack.getTrackTime());
		wayMark.setRemark(picPath != null ? picPath : "");
		wayMark.setAddress(addr != null ? addr : "");
		wayMark.setLongitude(loc.getLongitude());
		wayMark.setLatitude(loc.getLatitude());
		if (adjustedLoc != null)
		{
			wayMark.setMapLatitude(adjustedLoc.getLatitude());
			wayMark.setMapLongitude(adjustedLoc.getLongitude());
		}
		wayMark.setAccuracy(loc.getAccuracy());
		wayMark.setSpeed(loc.getSpeed());
		wayMark.setAltitude(loc.getAltitude());
		wayMark.setDistance(currentTrack.getDistance());
		WayMark.insert(App.getInstance(), wayMark);
		// As with photos, the type-0 point mark and the dispatch only happen while not paused.
		if (!isPaused())
		{
			insertPointMark(loc, adjustedLoc, 0);
			GarveRixService.dispatchLocation(
					6,
					TrackMapActivity.getInstance() == null
							|| TrackMapActivity.getInstance().getMapType() != MapType.G_NORMAL_MAP ? loc
							: adjustedLoc, currentTrack.getDistance(), true);
		}
		this.context.getString(R.string.point_module_capturepiture);
		return 0;
	}

	/**
	 * Only swaps the kind of lock while one is held; when paused or stopped no lock is held and
	 * none is taken.
	 */
	public final void refreshWakeLock(boolean isKeepLight)
	{
		if (this.the_wake_lock != null)
		{
			releaseWakeLock();
			acquireWakeLock(isKeepLight);
		}
	}

	/**
	 * 获得未完成轨迹
	 */
	public final boolean resumeUnstoppedTrack()
	{
		logTrace("startUnstopTrack");
		if (isRecording()) return false;
		// Takes the first row whose status is not RECORD_END; returns false when already
		// recording, the query yields no cursor or no such row exists.
		Cursor c = trackDb
				.query("select * from t_track_info where status!="
						+ TrackInfo.getStatusCode(RecordStatus.RECORD_END)
						+ " limit 1");
		if (c == null) { return false; }
		if (!c.moveToFirst())
		{
			c.close();
			return false;
		}
		TrackInfo track = this.currentTrack = TrackInfo.fromCursor(c);
		c.close();
		GpsControl gpsHelper = App.getInstance().getLocationManager();
		if (!gpsHelper.isMonitoring())
		{
			GarveRixService.sendAction(this.context,
					"intent.garverix.start.gps.monitor");
		}
		// Restores the GPS counters from the saved row; moving time is stored in seconds and the
		// elapsed time set in milliseconds, so 90 becomes 90000.
		gpsHelper.setAccumulatedDistance(track.getDistance());
		gpsHelper.setElapsedTime(track.getMovingTime() * 1000L);
		logTrace("moveTime:" + track.getMovingTime() + ", "
				+ gpsHelper.getElapsedSeconds());
		String trackTime = track.getTrackTime();
		// 根据当前轨迹设置标志
		hasStartMark = App.getInstance().getDataManager()
				.count("t_mark_info where track_time='" + trackTime + "'") > 0;
		// The saved status picks the state: RECORDING resumes directly, RECORD_WAITRESUMING
		// resumes but still waits and reloads the pause mark, anything else restores a paused
		// track with no timer or wake lock.
		if (track.getStatus() == RecordStatus.RECORDING)
		{
			gpsHelper.setPaused(false);
			this.mode = RecordMode.MODE_RECORDING;
			this.paused = false;
			// 以下属于恢复操作，不改变trackinfo中的status
			if (this.hasStartMark || gpsHelper.isFixed()) { //判断是否已经定位，如果定位后应该启动
				this.startTimer();
			}
			this.acquireWakeLock(prefs.getBoolean("pref_keep_screen_on_key",
					false));
		}
		else if (track.getStatus() == RecordStatus.RECORD_WAITRESUMING)
		{
			this.waitingResume = true;
			gpsHelper.setPaused(false);
			this.mode = RecordMode.MODE_RECORDING;
			this.paused = false;
			this.startMark = TrackMark.findPauseMark(track.getTrackTime());
			// 以下属于恢复操作，不改变trackinfo中的status
			if (hasStartMark || gpsHelper.isFixed())
			{
				this.startTimer();
			}
			this.acquireWakeLock(prefs.getBoolean("pref_keep_screen_on_key",
					false));
		}
		else
		{
			gpsHelper.setPaused(true);
			this.mode = RecordMode.MODE_RECORD_PAUSE;
			this.paused = true;
			this.startMark = TrackMark.findPauseMark(track.getTrackTime());
		}
		this.displayTrack = this.currentTrack;
		this.lastSaveTime = System.currentTimeMillis();
		this.lastLocation = null;
		this.resetStats();
		logTrace("====MAXSPEED:" + track.getMaxSpeed() + ", MAXALTI:"
				+ track.getMaxAltitude() + ", MINALTI:" + track.getMinAltitude());
		// Each saved extreme is added MAX_SAMPLE_COUNT times so the filters start from the stored
		// values instead of empty; a stored 65535 is not added.
		for (int i = 0; i < MAX_SAMPLE_COUNT; i++)
		{
			if (track.getMaxSpeed() != 65535)
			{
				this.mMaxSpeed.add(Double.valueOf(track.getMaxSpeed()));
			}
			if (track.getMaxAltitude() != 65535)
			{
				this.mMaxAltitude.add(track.getMaxAltitude());
			}
			if (track.getMinAltitude() != 65535)
			{
				mMinAltitude.add(track.getMinAltitude());
			}
		}
		this.mAvgSpeed = this.currentTrack.getAverageSpeed();
		logTrace("MAXSPEED:" + this.mMaxSpeed.average() + ", MAXALTI:"
				+ this.mMaxAltitude.average() + ", MINALTI:"
				+ this.mMinAltitude.average());
		// The map page and the notification are refreshed whatever state was restored.
		if (TrackMapActivity.getInstance() != null)
			TrackMapActivity.getInstance().startTracking();
		this.showNotification();
		return true;
	}

	public final void pauseRecord()
	{
		// Only acts while recording and not already paused.
		if (isRecording() && !isPaused())
		{
			this.stopTimer();
			App.getInstance().getLocationManager().setPaused(true);
			// A type-4 pause mark is written only with a start mark and when not waiting to
			// resume; while waiting, the earlier pause mark is still startMark.
			if (this.hasStartMark && !this.waitingResume)
			{
				Location location = getCurrentLocation();
				if (location != null)
				{
					TrackMark pauseMark = insertPointMark(location,
							this.coordHelper.adjustLocation(location),
							4);
					if (TrackMapActivity.getInstance() != null)
					{
						TrackMapActivity.getInstance().drawMark(pauseMark);
					}
				}
			}
			else logTrace("PauseRecord-> not exist start mark.");
			// Mode moves to pause only from recording, so browse mode stays.
			if (this.mode == RecordMode.MODE_RECORDING)
			{
				this.mode = RecordMode.MODE_RECORD_PAUSE;
			}
			// The paused status is saved at once and the wake lock released until the track
			// resumes.
			this.currentTrack.setStatus(RecordStatus.RECORD_PAUSE);
			TrackInfo.update(App.getInstance(), currentTrack);
			this.lastSaveTime = System.currentTimeMillis();
			this.paused = true;
			this.waitingResume = false;
			this.releaseWakeLock();
			this.showNotification();
		}
	}

	public final void resumeRecord()
	{
		// Does nothing unless a recording track is paused.
		if (!isPaused()) return;
		GpsControl gpsHelper = App.getInstance().getLocationManager();
		if (!gpsHelper.isMonitoring())
		{
			GarveRixService.sendAction(App.getInstance(),
					"intent.garverix.start.gps.monitor");
		}
		// With a start mark the track waits in RECORD_WAITRESUMING until continueRecording;
		// without one it goes straight back to RECORDING.
		if (this.hasStartMark)
		{
			this.waitingResume = true;
			this.currentTrack.setStatus(RecordStatus.RECORD_WAITRESUMING);
		}
		else
		{
			logTrace("ResumeRecord->not exist start mark.");
			this.currentTrack.setStatus(RecordStatus.RECORDING);
		}
		if (this.mode == RecordMode.MODE_RECORD_PAUSE)
		{
			this.mode = RecordMode.MODE_RECORDING;
		}
		this.paused = false;
		TrackInfo.update(App.getInstance(), currentTrack);
		this.lastSaveTime = System.currentTimeMillis();
		gpsHelper.setPaused(false);
		// The timer starts if a start mark exists or GPS is fixed, as in resumeUnstoppedTrack.
		if (this.hasStartMark || gpsHelper.isFixed())
		{
			this.startTimer();
		}
		this.acquireWakeLock(prefs.getBoolean("pref_keep_screen_on_key", false));
		this.showNotification();
	}

	public final void continueRecording()
	{
		// Only ends the waiting state set by resumeRecord and saves RECORDING; ignored otherwise.
		if (!(isRecording() && waitingResume))
		{
			return;
		}
		this.waitingResume = false;
		this.currentTrack.setStatus(RecordStatus.RECORDING);
		TrackInfo.update(App.getInstance(), currentTrack);
		this.lastSaveTime = System.currentTimeMillis();
	}

	public final void restartTimerIfNeeded()
	{
		// Starts the timer when recording, not paused and none runs, which covers a start made
		// before the GPS fix.
		if (!isRecording())
		{
			return;
		}
		if (isPaused())
		{
			return;
		}
		if (this.the_timer == null)
		{
			this.startTimer();
		}
	}

	public final boolean isRecording()
	{
		return (currentTrack != null);
	}

	/**
	 * Flags left over from a finished track never count, since this and isWaitingResume check
	 * isRecording first.
	 */
	public final boolean isPaused()
	{
		if (!isRecording()) return false;
		return this.paused;
	}

	public final boolean isWaitingResume()
	{
		if (!isRecording()) return false;
		return this.waitingResume;
	}

	public final boolean hasStartMarkFlag()
	{
		return this.hasStartMark;
	}

	public final RecordMode getMode()
	{
		return this.mode;
	}

	public final TrackInfo getBrowseTrack()
	{
		return this.displayTrack;
	}

	public final TrackInfo getRecordingTrack()
	{
		return this.currentTrack;
	}

	/**
	 * Returns the time of the shown track, which may be a browsed one rather than the recording
	 * one, or null when none is shown.
	 */
	public final String getCurTrackTime()
	{
		logTrace("getCurTrackTime->curMode:" + this.mode + ", isRecording:"
				+ isRecording());
		if (this.displayTrack != null) return this.displayTrack.getTrackTime();
		return null;
	}

	/**
	 * Leaves browsing: the mode follows the recording state, the shown track becomes the recording
	 * one or none, and both pages are told.
	 */
	public final void refreshMode()
	{
		if (isRecording())
		{
			if (this.paused) this.mode = RecordMode.MODE_RECORD_PAUSE;
			else this.mode = RecordMode.MODE_RECORDING;
			displayTrack = currentTrack;
		}
		else
		{
			this.mode = RecordMode.MODE_GPS_MONITORING;
			this.displayTrack = null;
		}
		if (TrackMapActivity.getInstance() != null)
			TrackMapActivity.getInstance().exitBrowse();
		if (JourneyActivity.getInstance() != null)
		{
			JourneyActivity.getInstance().showTrackInfo(this.displayTrack);
		}
	}

	public final OffsetAdjuster getMapHelper()
	{
		return this.coordHelper;
	}

	/**
	 * Uses the newest fix unless it is missing or its accuracy value exceeds the location
	 * manager's minimum, then falls back to lastLocation: accuracy 50 with a limit of 30 returns
	 * lastLocation.
	 */
	public final Location getCurrentLocation()
	{
		Location loc = App.getInstance().getLocationManager().getLastLocation();
		return (loc == null || loc.getAccuracy() > App.getInstance()
				.getLocationManager().getMinAccuracy()) ? this.lastLocation : loc;
	}

	/**
	 * Shows -- until an average speed is known, otherwise two decimals in the default locale:
	 * 12.345 gives 12.35 km/h.
	 */
	public final String getAvgSpeedText()
	{
		if (this.mAvgSpeed == null) return "--";
		return String.format("%.2f km/h", this.mAvgSpeed);
	}

	public final Location getLastLocation()
	{
		return this.lastLocation;
	}

	/**
	 * The map page is gone (the app is closing): GPS monitoring stops unless a track is recording.
	 */
	public final void onMapDestroyed()
	{
		if (!isRecording())
		{
			GarveRixService.sendAction(this.context,
					"intent.garverix.stop.gps.monitor");
		}
	}
}
