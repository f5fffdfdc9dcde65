/*
 * Handles connectivity change broadcasts and ignores other actions. It logs the network state, and
 * when the network is available and the map activity exists, it refreshes all marks on the map.
 */
package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garverix.utils.LogCategory;

public class TrackServiceReceiver extends BroadcastReceiver {

	private static void logMessage(String msg) 
	{
		App.getInstance().getLogger().debug(LogCategory.TrackMapActivity, msg);		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) 
		{
			if(App.getInstance() != null && App.getInstance().getPositionHelper().isNetworkAvailable())
			{
				logMessage("Network is connected,NetWorkStatus:" + App.getInstance().getPositionHelper().isNetworkAvailable());
				// Nothing is refreshed while no map activity instance exists.
				if(TrackMapActivity.getInstance() != null)
					TrackMapActivity.getInstance().refreshAllMarks(false);
				
			}
			else
			{
				logMessage("Network is disconnect,NetWorkStatus:" + App.getInstance().getPositionHelper().isNetworkAvailable());
			}
		}
		
	}

}
