/*
 * Performs one step of the mark replay each time the controller's handler runs it. A pending start
 * first queries the marks: on failure it stops scheduling itself, and on success it clears the map
 * overlays and sets the controller active. Then, in track mode, when it has caught up and is
 * paused, it draws the remaining rows and hands control back through a handler message at set
 * points. Otherwise it draws rows until the replay becomes inactive or catches up while paused.
 */
package com.garverix;

final class TrackMapWorker extends Thread {

	private TrackMapController controller;
	
	TrackMapWorker( final TrackMapController controller) {
		super();
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		super.run();
		
		// A null worker means release already ran, so the run does nothing.
		if ( controller.worker != null) {

			if ( controller.running) {
				
				TrackMapController.log("TrackMapThrad is Start");
				if ( controller.queryMarks( controller.trackTime, controller.mode) < 0) {
					if ( controller.trackMode) {
						controller.activity.refreshOverlayState();
					}
					controller.handler.removeCallbacks( controller.worker);
					return;
				}
				
				controller.activity.clearMapOverlays();
				
				controller.running = false;
				controller.active = true;
			}

			// Catching up compares position with the earlier pass. For example, previousIndex 120
			// and index 120 enter this branch; index 80 continues in the ordinary loop below.
			if ( controller.trackMode && controller.index >= controller.previousIndex && controller.isPaused()) {
				
				boolean yielded = false;
				
				controller.activity.dismissLoadingDialog();
				
				int increment = 0;
				while ( controller.cursor != null && controller.cursor.moveToNext()) {
					
					// A negative delay from processMark ends the replay at once.
					if ( controller.processMark( 1) < 0) {
						controller.stopTrack();
						return;
					}
					
					increment++;
					// The checks run in order and the first match wins. A forced reload or an
					// active follow on a showing map reposts after sleepTime (message 0), and an
					// update reposts after 1000 ms (message 5). More than 50 rows on a showing map
					// set the delay to 0 and repost at once. More than 500 rows repost after a
					// short delay (message 4).
					if ( controller.isForceReload()) {
						controller.setForceReload( false);
						if ( controller.handler != null) {
							controller.handler.sendMessage( controller.handler.obtainMessage( 0));
						}
						yielded = true;
						break;
					}
					else if ( controller.activity.getMapState().isFollowing() && TrackMapActivity.isMapShowing()) {
						controller.activity.getMapState().setFollowing( false);
						if ( controller.handler != null) {
							controller.handler.sendMessage( controller.handler.obtainMessage( 0));
						}
						yielded = true;
						break;
					}
					else if ( controller.isUpdating()) {
						controller.clearUpdating();
						if ( controller.handler != null) {
							controller.handler.sendMessage( controller.handler.obtainMessage( 5));
						}
						yielded = true;
						break;
					}
					else if ( TrackMapActivity.isMapShowing() && increment > 50) {
						controller.sleepTime = 0;
						if ( controller.handler != null) {
							controller.handler.sendMessage( controller.handler.obtainMessage( 0));
						}
						yielded = true;
						break;
					}
					else if ( increment > 500) {
						if ( controller.handler != null) {
							controller.handler.sendMessage( controller.handler.obtainMessage( 4));
						}
						yielded = true;
						break;
					}
				}
				// If the cursor runs out without handing back control, message 3 stops the replay.
				if ( !yielded) {
					if ( controller.handler != null) {
						controller.handler.sendMessage( controller.handler.obtainMessage( 3));
					}
				}
				return;
			}

			// Marks are drawn (1) only in track mode, and not while paused with the overlay
			// hidden. For example, track mode unpaused gives 1, while non-track mode gives 0.
			int drawMarks = ( !controller.trackMode || ( controller.isPaused() && !controller.activity.getMapState().isOverlayVisible())) ? 0 : 1;
			boolean checkStatus = controller.trackMode && !controller.isPaused();
			boolean yielded = false;
			int increment = 0;
			while ( controller.cursor != null && controller.isActive() &&
					!(controller.trackMode && controller.index >= controller.previousIndex && controller.isPaused()) &&
					controller.cursor.moveToNext()) {
				if ( controller.processMark( drawMarks) < 0) {
					controller.stopTrack();
					return;
				}
				// The counter rises only when checkStatus holds, because of short-circuit
				// evaluation. So only unpaused track mode hands control back after 1000 rows;
				// other runs drain the cursor in one pass.
				if ( checkStatus && ( ++increment > 1000)) {
					yielded = true;
					if ( controller.handler != null) {
						controller.handler.sendMessage( controller.handler.obtainMessage( 4));
					}
					break;
				}
			}
			if ( !yielded) {
				// A paused track replay that is still active is rescheduled through message 0
				// instead of stopped, so it can resume from the same cursor position.
				if ( controller.trackMode && controller.isActive() && controller.isPaused()) {
					if ( controller.handler != null) {
						controller.handler.sendMessage( controller.handler.obtainMessage( 0));
					}
					return;
				}
				controller.stopTrack();
			}
		}
	}
}
