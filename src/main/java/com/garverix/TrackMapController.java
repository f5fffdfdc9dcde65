/*
 * Runs the incremental loading and replay of one track's marks on the map. startTrack stores the
 * track time and read mode, cancels any pending run of the worker and posts it after a delay. Each
 * worker run calls queryMarks and then processMark for each cursor row, and handler messages
 * decide when it runs again. stopTrack ends a replay and resets the cursor and position. release
 * must come last: it nulls handler and worker, which the other methods use.
 */
package com.garverix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.garverix.data.PhotoMark;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.utils.LogCategory;

public final class TrackMapController {

	/**
	 * Rows processed since the last query; processMark raises it by one per row, whether or not a
	 * mark resulted.
	 */
	int index = 0;
	/**
	 * Row count reached by the earlier pass when the cursor was re-read in track mode, or -1. The
	 * worker treats index >= previousIndex as having caught up.
	 */
	int previousIndex = -1;
	/**
	 * Delay in milliseconds before the worker runs again; processMark overwrites it with the
	 * activity's onMarkSelected result, and a negative value stops the replay.
	 */
	int sleepTime = 1000;
	
	private boolean paused = false;
	
	MarkReadMode mode;
	
	Cursor cursor = null;
	TrackMapActivity activity = null;
	Handler handler;
	Thread worker;
	boolean running = false;
	boolean active = false;
	boolean trackMode = false;
	String trackTime = null;
	private boolean forceReload = false;
	private boolean updating = false;
	private ImageLoader imageLoader = null;
	
	public TrackMapController( Context ctx) {
		// The worker is only posted to this handler, so its run method executes on the handler's
		// looper thread, not on a thread of its own.
		worker = new TrackMapWorker( this);
		handler = new TrackMapHandler( this);
		activity = TrackMapActivity.getInstance();
		imageLoader = new ImageLoader( this, ctx);
	}
	
	static void log( String message) {
		App.getInstance().getLogger().debug( LogCategory.TrackMapActivity, message);
	}
	
	public final Bitmap getBitmap( String path) {
		return imageLoader.loadThumbnail( path);
	}
	
	public final Message obtainMessage( int what, Object obj) {
		return handler.obtainMessage( what, obj);
	}
	
	public final void sendMessage( Message message) {
		handler.sendMessage( message);
	}
	
	public final void loadPhoto( String path, boolean thumb) {
		log( path + " " + thumb);
		imageLoader.load( path, thumb);
	}
	
	public final void setPaused( boolean val) {
		paused = val;
	}
	
	public final boolean isPaused() {
		return paused;
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isUpdating() {
		return updating;
	}

	public final void clearUpdating() {
		updating = false;
	}

	public final void stopTrack() {
		
		// stopTrack closes the cursor and resets the position to index 0 and previousIndex -1. It
		// also cancels the pending worker run, so the next startTrack starts from the first row
		// with the short delay if track mode applies.
		log( "TrackMapThrad removeCallbacks this.cursor.count" + ( cursor != null ? cursor.getCount() : 0) + " looper" + index);
		
		if ( cursor != null) {
			cursor.close();
		}
		cursor = null;
		
		activity.refreshOverlayState();
		
		index = 0;
		previousIndex = -1;
		
		handler.removeCallbacks( worker);
		active = false;
		paused = false;
	}
	
	public final void setForceReload( boolean val) {
		forceReload = val;
	}

	public final boolean isForceReload() {
		return forceReload;
	}
	
	/**
	 * 线程开启
	 * 
	 * @param trackTime
	 * @param mode
	 */
	public final int startTrack( String trackTime, MarkReadMode mode) {
		
		trackMode = activity.getMapState().isTrackMode();

		this.trackTime = trackTime;
		this.mode = mode;

		if ( worker != null) {
			handler.removeCallbacks( worker);
			log("TrackMapThrad removeCallbacks");
		}
		
		// For example, the first start in track mode (index 0, previousIndex -1) waits 300 ms; a
		// restart after rows were drawn, or any start outside track mode, waits 1000 ms.
		sleepTime = ( trackMode && index == 0 && previousIndex == -1) ? 300 : 1000;
		log("sleepTime=" + sleepTime);
		
		running = true;

		handler.postDelayed( worker, sleepTime);
		
		// The return value is always 0.
		return 0;
	}
	
	public final void release() {
		
		if ( handler != null && worker != null) {
			// Passing null removes every pending callback and message, including the queued worker
			// runs.
			handler.removeCallbacksAndMessages( null);
		}
		if ( imageLoader != null) {
			imageLoader.release();
		}
		imageLoader = null;
		handler = null;
		worker = null;
	}
	
	/*
	 * query the waymark/photomark which belong to a particular track.
	 */
	int	queryMarks( String trackTime, MarkReadMode mode) {
		
		// In track mode an existing cursor is reused and only rewound below; outside track mode
		// the query always runs again.
		if (( trackMode && cursor == null) || !trackMode) {
			if ( cursor != null) {
				cursor.close();
				cursor = null;
			}
			TrackDatabase db = App.getInstance().getDataManager();
			String sql = null;
			// quotes are doubled so the value stays inside the SQL string literal
			String escapedTime = String.valueOf( trackTime).replace( "'", "''");
	
			switch ( mode) {
			case READ_MARK_PHOTO:
				break;
			case READ_MARK_ALL:
				sql = "select * from t_mark_info where track_time='" + escapedTime + "' order by id asc";
				break;
			case READ_MARK_POINT:
				sql = "select * from t_mark_info where track_time='" + escapedTime + "' order by id asc";
				break;
			}
	
			cursor = db.query( sql);
		}
		
		// An empty or null result closes the cursor and returns -1, which the worker treats as
		// nothing to draw.
		if ( cursor == null || cursor.getCount() <= 0) {
			
			log( "cursor not find info.");
			if ( cursor != null) {
				cursor.close();
			}
			cursor = null;
			return -1;
		}
		else {
			log( "rkData.getCount:" + cursor.getCount());
			if ( trackMode) {
				// moveToFirst then move(-1) leaves the cursor before the first row, so the
				// worker's first moveToNext returns row one. The old index becomes previousIndex:
				// after pausing at 120 rows, a re-read gives previousIndex 120 and index 0.
				cursor.moveToFirst();
				cursor.move( -1);
				previousIndex = index;
				index = 0;
			}
			else {
				previousIndex = -1;
				index = 0;
			}
		}
		
		return 0;
	}
	
	/*
	 * 取出每行的信息封到mark中
	 */
	int processMark( int drawMarks) {

		// Builds a mark from the cursor's current row. In track mode, type 6 becomes a WayMark and
		// type 3 a PhotoMark; other types stay plain marks.
		TrackMark mark = TrackMark.fromCursor( cursor);

		if ( trackMode) {
			switch ( mark.getType()) {
			case 6:
				WayMark waymark = WayMark.fromTrackMark( mark);
				// For browse tracks with soft code below 8 and a non-empty title, the remark is
				// merged into the title and cleared, then saved. For example, title Bridge with
				// remark north side becomes title Bridge, a newline and north side, with an empty
				// remark; a later read finds no remark to merge.
				if ( App.getInstance().getTrackRecorder().getBrowseTrack().getSoftCode() < 8 && waymark.getTitle() != null && waymark.getTitle().length() > 0) {
					if ( waymark.getRemark() != null && waymark.getRemark().length() > 0) {
						waymark.setTitle( waymark.getTitle() + "\n" + waymark.getRemark());
					}
					else {
						waymark.setTitle( waymark.getTitle());
					}
					waymark.setRemark( "");
					WayMark.save( TrackMapActivity.getInstance(), waymark);
				}
				mark = waymark;
				break;
			case 3:
				mark = PhotoMark.fromTrackMark( mark);
				break;
			}
		}
		if ( mark != null) {

			sleepTime = activity.onMarkSelected( drawMarks, mark, trackMode, index, previousIndex);
		}
		
		index++;
		
		return sleepTime;
	}
}
