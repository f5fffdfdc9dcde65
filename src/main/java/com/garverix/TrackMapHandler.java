/*
 * Carries out the worker's requests on the handler's looper. The no-argument constructor binds it
 * to the looper of the thread that creates it. Message 0 reposts the worker after sleepTime and,
 * for delays above 1 ms, asks the activity to centre. Message 4 reposts it after 5 ms when the map
 * is showing, otherwise after 50 ms. Message 5 reposts it after 1000 ms, and message 3 ends the
 * replay.
 */
package com.garverix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.garverix.utils.LogCategory;

final class TrackMapHandler extends Handler {
	
	private TrackMapController controller;

	TrackMapHandler( TrackMapController controller) {
		super();
		this.controller = controller;
	}
    
    @Override
    public final void handleMessage( Message msg) {
    	super.handleMessage( msg);
    	switch( msg.what) {
    	case 5: {
				controller.handler.postDelayed( controller.worker, 1000);
    		break;
    	}
    	case 4: {
				controller.handler.postDelayed( controller.worker, TrackMapActivity.isMapShowing() ? 5 : 50);
	    		break;
    	}
    	case 3: {
    		// Missing mark ids are cleared before stopTrack, which then closes the cursor and
    		// resets the position.
    		TrackMapActivity.getInstance().clearMissingMarkIds();
    		controller.stopTrack();
    	    break;
    	}
    	case 2: {
				controller.activity.showPhotoBitmap( (Bitmap) msg.obj, false);
    	    break;
    	}
    	case 1: {
    		msg.obj.toString();
    		controller.activity.checkDurationPrompt();
        	break;
    	}
    	case 0: {
				// The handler reference is checked because release sets it to null. A sleepTime of
				// 0 reposts the worker at once and skips centring.
				if ( controller.handler != null) {
					controller.handler.postDelayed( controller.worker, controller.sleepTime);
					if ( controller.sleepTime > 1) {
						controller.activity.onDelayedCenter( controller.sleepTime);
					}
				}
    	    break;
    	}
    	default: {
    		App.getInstance().getLogger().info( LogCategory.TrackMapActivity, "TrackMapThrad default");
    		break;
    	}
    	}
    }
}
