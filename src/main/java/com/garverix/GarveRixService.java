/*
 * Runs as a started Android service that turns action-string intents into calls on the GPS monitor
 * and the track recorder, both taken from the App in onCreate. The static helpers sendAction and
 * resetAdjustDistance build explicit intents aimed at this class, so their requests arrive in
 * onStart and are matched there by action string. dispatchLocation is the way back out: it pushes
 * a location update to whichever of the communication control and journey screen currently exist.
 * onCreate must run before onStart or onDestroy, since both use gpsMonitor and trackRecorder
 * without null checks.
 */
package com.garverix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.garverix.utils.GpsControl;
import com.garverix.utils.GpsMonitorListener;
import com.garverix.utils.LogCategory;

public class GarveRixService extends Service
{
  /**
   * Set back to 0 by the RESET_ADJUSTDISTANCE action handled in onStart.
   */
  float adjustedDistance = 0;
  TrackControl trackRecorder;
  /**
   * Goes through startService rather than a direct call, so the reset runs in onStart on this
   * service, starting the service first if it is not running.
   */
  public static void resetAdjustDistance() {
    Intent intent = new Intent("intent.garverix.RESET_ADJUSTDISTANCE");
    intent.setClass(App.getInstance(), GarveRixService.class);
    App.getInstance().startService(intent);
  }

  GpsControl gpsMonitor;
  /**
   * The same listener object is handed to the monitor on every start and restart.
   */
  private GpsMonitorListener locationCallback = new ServiceLocationListener(this);
  
  private App app;
  
  /** updates from GPS listener to UI. */
  public static void dispatchLocation(int status, Location location,
          float distance, boolean isGPS)
  {
    // Each receiver is reached through its static instance and is skipped when that instance is
    // null, so an update goes only to the screens that exist.
    if (CommunicationControl.getInstance() != null)
    {
      CommunicationControl.getInstance().updateLocation(location, status, distance, isGPS);
    }
    if (com.garverix.JourneyActivity.getInstance() != null)
    {
      JourneyActivity.getInstance().showLocation(location);
    }
  }
  
  /**
   * Unknown action strings reach onStart and match none of its branches, so they do nothing.
   */
  public static void sendAction(final Context context, final String action)
  {
    Intent i = new Intent(action);
    i.setClass(context, GarveRixService.class);
    context.startService(i);
  }
  
  private static void logAction(String action)
  {
    App.getInstance().getLogger()
      .debug(LogCategory.PorterService, action);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding is refused by returning null; the service is driven only through startService
    // intents.
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    logAction("onCreate");
    
    // Fills the fields that onStart and onDestroy use later.
    app = App.getInstance();
    this.trackRecorder = app.getTrackRecorder();
    this.gpsMonitor = app.getLocationManager();
  }

  @Override
  public void onDestroy()
  {
    logAction("onDestroy");

    // Closes the GPS monitor first, then the track recorder's map helper, and drops both
    // references.
    this.gpsMonitor.close();
    this.gpsMonitor = null;
    
    trackRecorder.getMapHelper().close();
    trackRecorder = null;
    
    super.onDestroy();
  }
  
  @Override
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);

    // Android can pass a null intent when it restarts a service, and that case does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      
      if (action.equals("intent.garverix.start.gps.monitor"))
      {
        logAction("START_GPS_MONITOR");
        // After the monitor starts, the map screen, if open, has its accuracy text reset.
        gpsMonitor.startMonitor(this.locationCallback);
        
        if (com.garverix.TrackMapActivity.getInstance() != null)
        {
          TrackMapActivity.getInstance().resetAccuracyText();
        }
      }
      else
      if (action.equals("intent.garverix.stop.gps.monitor"))
      {
        logAction("STOP_GPS_MONITOR");
        gpsMonitor.stopMonitor();
        
        if (com.garverix.TrackMapActivity.getInstance() != null)
          TrackMapActivity.getInstance().resetAccuracyText();
      }
      else
      if (action.equals("intent.garverix.restart.gps.monitor"))
      {
        logAction("RESTART_GPS_MONITOR");
        // Stopping before starting makes the restart hand the same callback to a fresh monitor
        // run.
        gpsMonitor.stopMonitor();
        gpsMonitor.startMonitor(this.locationCallback);
      }
      else
      if (action.equals("intent.garverix.record_track"))
      {
        // Only a true RECORD extra starts recording; false or a missing extra leaves the recorder
        // as it is, and nothing here stops it.
        boolean record = intent.getBooleanExtra("RECORD", false);
        if (record)
        {
          trackRecorder.startRecord();
        }
      }
      else 
      if (action.equals("intent.garverix.RESET_ADJUSTDISTANCE")) 
      {
        adjustedDistance = 0;
        trackRecorder.getMapHelper().resetQueryTime();
      }
    }

  }
}
