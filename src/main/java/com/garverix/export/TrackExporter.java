/*
 * Exports one recorded track either as a zip archive with the ".ot" extension, holding a temporary
 * SQLite database of the track's rows plus its photo files, or as a KML document that can also be
 * packed with its photos into a KMZ. startExportDialog opens an ExportDialog preset to the format
 * saved in shared preferences, and exportInBackground stores format, track and path in fields
 * before starting an ExportThread that is handed this exporter. Progress and failure texts are
 * posted to uiHandler as messages built from string resources, and the static helpers forward
 * status and results to the dialog only while it exists. Both export methods return 0 on success
 * and a negative code on failure.
 */
package com.garverix.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;

import com.garverix.App;
import com.garverix.R;
import com.garverix.TrackDatabase;
import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackInfo;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.utils.LogCategory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * The package-private fields are visible to the handler, thread, callback and listener classes of
 * this package, each of which is constructed with this instance.
 */
public final class TrackExporter {
	private final int stateIdle = 0;
	private final int stateRunning = 1;
	private final int stateFinished = 2;
	
	/**
	 * Supplies the string resources, the preferences and the dialog's context.
	 */
	Context context;
	
	/**
	 * format, track and exportPath are written by exportInBackground just before the export thread
	 * starts; track is also set when the dialog opens.
	 */
	ExportFormat format;
	TrackInfo track;
	String exportPath;	
	
	/**
	 * Non-null only while a dialog is open: startExportDialog refuses to open a second one, and
	 * releaseDialog clears it again.
	 */
	ExportDialog exportDialog;	
	/**
	 * Export code reports progress through this handler instead of touching the dialog directly.
	 */
	Handler uiHandler;
	
	private TrackDatabase database;
	/**
	 * A single writer is reused by every exportKml call, so KML exports on the same exporter must
	 * not overlap.
	 */
	private KmlWriter kmlWriter;
	
	/**
	 * Private "SysParam" preferences; only the "ExportFormat" key is read here.
	 */
	SharedPreferences preferences;	
	
	public TrackExporter(Context context)
	{
		exportDialog = null;
		this.uiHandler = new TrackExportHandler(this);
		
		this.context = context;
		this.kmlWriter = new KmlWriter();	
		
		this.database = App.getInstance().getDataManager();
		this.preferences = this.context.getSharedPreferences("SysParam",android.content.Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns 0 on success and -1 when the archive or database cannot be created or any stage
	 * fails. path must be non-empty, since substring(length - 1) throws on an empty string.
	 * Example: path "/sdcard/exp" or "/sdcard/exp/" with a track named "Hike" both give
	 * "/sdcard/exp/Hike.ot".
	 */
	final int exportZip(TrackInfo track, String path)
	{
		String fullPath;
		if (path.substring(path.length() - 1).equals("/"))
			fullPath = String.format("%s%s.ot", path, track.getName());
		else
			fullPath = String.format("%s/%s.ot", path, track.getName());
		
		ZipOutputStream zipOS;
		try {
		     // The archive stream is buffered in 1 MiB blocks (1024 * 1024 bytes).
		     zipOS = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fullPath),1024 * 1024));
		} catch (FileNotFoundException e) {
			logError("create zip fail fail!");			
			uiHandler.sendMessage(uiHandler.obtainMessage(0, context.getString(R.string.tracklist_export_openfail)));
	        return -1;
		}
		
		
		int retVal = 0;
		
		// The database is built in a fixed file under the tracks directory, zipped into the
		// archive afterwards and then deleted.
		String dbPath = App.getTracksDirectory() + "GarveRix";
		SqliteExporter exporter = new SqliteExporter();
		File file = new File(dbPath);
		// A non-zero result from open means the database could not be created.
		if (exporter.open(file) != 0)
		{
			logError("create db file fail!");
			uiHandler.sendMessage(uiHandler.obtainMessage(0, context.getString(R.string.tracklist_export_openfail)));	
			// The zip stream is already open: it is closed and its partial file deleted.
			try {
				zipOS.close();
			} catch (IOException e) {
				logError("zipOut close->IOException:" + e.getMessage());
			}
			new File(fullPath).delete();
			return -1; //只要有一步错误，就直接返回
		}
		
		//增加ot文件头
		exporter.writeHeader();
		exporter.writeCreateTime(App.formatNow("yyyy-MM-dd HH:mm:ss"));
		//增加一条轨迹
		exporter.addTrack(track);
		
		TrackDatabase db = App.getInstance().getDataManager();
		
		Cursor cursor;
		// Holds one Name/Path pair per photo already written, so repeated or clashing file names
		// can be recognised.
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		// Photos are stored in the archive under a folder named after the track's start date.
		String trackTime = track.formatStartTime("yyyy-MM-dd");
		
		uiHandler.sendMessage(uiHandler.obtainMessage(2, context.getString(R.string.export_status_waymark)));

		//查询所有 t_photo_mark
		logInfo("export photo mark");
		cursor = db.query("select * from t_photo_mark where track_time='" + track.getTrackTime() + "'");
		if (cursor != null)
		{
			list.clear();
			
			boolean notZip = false;
			boolean nameChg = false;
			String newName;
			
			// Each photo row is compared with the names already added: the same name and path
			// means the file is already in the archive and is only referenced again, while the
			// same name from a different path is renamed to a millisecond timestamp plus the
			// original extension. Example: "/a/IMG_1.jpg" followed by "/b/IMG_1.jpg" stores the
			// second under a name of the form yyyyMMddHHmmssSSS.jpg.
			while(cursor.moveToNext())
			{
				notZip = false;
				nameChg = false;
				PhotoMark item=PhotoMark.fromCursor(cursor);
				
				File f = new File(item.getPhotoPath());
				
				newName = f.getName();
				
				for (Iterator<HashMap<String,String>> iterator=list.iterator(); iterator.hasNext();)
				{
					HashMap<String,String> h = iterator.next();
				
					if (h.get("Name").equals(newName))
					{
						if (h.get("Path").equals(f.getPath()))
						{
							notZip = true;
						}
						else
						{
							nameChg = true;
							// A name without a dot keeps no extension.
							int ePos = newName.lastIndexOf('.');
							String ext = "";
							if (ePos != -1)
								ext = newName.substring(ePos);
							newName = App.formatNow("yyyyMMddHHmmssSSS") + ext;
						}

						break;
					}
				}
				
				logInfo("notZip:" + notZip + ", nameChg:" + nameChg + ", name:" + f.getName() + ", newName:" + newName);
				if (notZip!=true)
				{ 
					HashMap<String, String> h = new HashMap<String, String>();
					h.put("Name", newName);
					h.put("Path", f.getPath());
					list.add(h);
					
					// A missing photo is only logged and the mark is still written with its
					// archive path; any other I/O error stops the photo loop with -1.
					try {
						ZipUtils.zipFileNamed(f,newName, zipOS, trackTime);						
					} catch (FileNotFoundException e) {
						logError("zipFile->FileNotFoundException:" + e.getMessage());

					} catch (IOException e) {

						logError("zipFile->IOException:" + e.getMessage());
						retVal = -1;
						break;
					}
				}	

				//在ot格式底下，路径为 trackTime/文件名
				item.setPhotoPath(trackTime + File.separator + newName);
				// A failed insert stops the loop; the cursor is still closed below.
				if (exporter.addPhotoMark(item) != 0)
				{
					logError("exportPhotoMark return < 0");
					retVal = -1;
					break;
				}
			}
			cursor.close();
		
		}
		list.clear();
		
		//查询所有 t_way_mark
		{
			logInfo("export way point");
			// Each later stage runs only while retVal is still 0, so the first failure skips the
			// stages after it.
			if (retVal == 0)
			{
				cursor = db.query("select * from t_way_mark where track_time='" + track.getTrackTime() + "'");
	
				if (cursor != null)
				{
					boolean result = true;
					while(cursor.moveToNext())
					{
						WayMark item = WayMark.fromCursor(cursor);
						if (exporter.addWayMark(item) != 0)
						{
							logError("exportWayMark return < 0");
							result = false;
							break;
						}
					}
					cursor.close();
					
					if (!result)
						retVal = -1;
					
				}
			}
		}
		
		//查询所有 t_mark_info
		{
			uiHandler.sendMessage(uiHandler.obtainMessage(2, context.getString(R.string.export_status_trackpoint)));
			logInfo("export track point");
			if (retVal == 0)
			{
				cursor = db.query("select * from t_mark_info where track_time='" + track.getTrackTime() + "'");
				if (cursor != null)
				{
					boolean result = true;
					while(cursor.moveToNext())
					{
						TrackMark mark= TrackMark.fromCursor(cursor);
						if (exporter.addMarkInfo(mark) != 0)
						{
							logError("exportMarkInfo return < 0");
							result = false;
							break;
						}
					}
					cursor.close();
					if (!result)
						retVal = -1;
				}
			}
		}
		
		//查询所有 t_mark_extend
		{
			logInfo("export track point extend");
			if (retVal == 0)
			{
				cursor = db.query("select * from t_mark_extend where track_time='" + track.getTrackTime() + "'");
				if (cursor != null)
				{
					boolean result = true;
					while(cursor.moveToNext())
					{
						MarkExtend extend=MarkExtend.fromCursor(cursor);
						
						if (exporter.addMarkExtend(extend) != 0)
						{
							logError("exportMarkExtend return < 0");
							result = false;
							break;
						}
					}
					cursor.close();
					if (!result)
						retVal = -1;
				}
			}
		}

		// The database is finished and closed before it is zipped, so the archive receives the
		// complete file; this runs whether or not a stage failed.
		exporter.finish();
		exporter.close();
		exporter.release();
		
		if (retVal == 0)
		{
			try {
				// The database file is added at the root of the archive, next to the dated photo
				// folder.
				ZipUtils.zipFileRecursive(file, zipOS, "");
			} catch (FileNotFoundException e) {
				logError("zipFile db->FileNotFoundException:" + e.getMessage());
				retVal = -1;
			} catch (IOException e) {
				logError("zipFile db->IOException:" + e.getMessage());
				retVal = -1;
			}
		} 
		
		// The archive is closed on every path that got this far, so the file handle is released
		// before any delete.
		try {
			zipOS.close();
		} catch (IOException e) {
			logError("zipOut close->IOException:" + e.getMessage());
		}
		
		// The temporary database is removed whether or not the export succeeded.
		file.delete();
		
		// On any failure the UI is told and the incomplete archive is deleted.
		if (retVal != 0)
		{
			uiHandler.sendMessage(uiHandler.obtainMessage(0, context.getString(R.string.tracklist_export_failed)));
			new File(fullPath).delete();
		}
		
		return retVal;
	}
	
	/**
	 * Returns 0 on success, -2 when the KML file cannot be opened and -3 when an exception stops
	 * the export. For KMZ the KML gets the fixed name "GarveRix" and is later zipped into "<track
	 * name>.kmz" in the same folder; for KML it is named after the track, e.g.
	 * "/sdcard/exp/Hike.kml".
	 */
	final int exportKml(ExportFormat format, TrackInfo info,String path)
	{
		String name = "";
		if (format == ExportFormat.KMZ)
			name = "GarveRix";
		else
			name = info.getName();
		
		String kmlPath;
		if (path.substring(path.length() - 1).equals("/"))
			kmlPath = String.format("%s%s.kml", path,name);
		else
			kmlPath = String.format("%s/%s.kml", path,name);
		boolean kmlOpen = kmlWriter.open(kmlPath);
		if (!kmlOpen)
		{
			logError("exportTrack->Kml open fail!");
			uiHandler.sendMessage(uiHandler.obtainMessage(0, context.getString(R.string.tracklist_export_openfail)));
			return -2;
		}
		
		logInfo("exportTrack start, trackTime:" + info.getTrackTime());
		
		Cursor cursor = null;
		boolean startTag;
		boolean endTag;
		PhotoMark photoMark;
		WayMark wayMark;
		MarkExtend markExtend;
		TrackMark trackMark;
		
		Location location;		
		// Collects the photo files and, at the end, the KML file that go into the KMZ archive.
		List<Object>lstParams = new ArrayList<Object>();
		// One buffer is reused for each description and emptied before every mark.
		StringBuilder str = new StringBuilder();
		try {
			// The document description lists the track statistics one per line, each as label,
			// space and value, followed by the track's own description when it has one.
			str.append(context.getResources().getString(R.string.tracklist_export_duration));
			str.append(" ");
			str.append(info.getDuration());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_markdistance));
			str.append(" ");
			str.append(info.getDistance());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_maxspeed));
			str.append(" ");
			str.append(info.getMaxSpeed());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_averagespeed));
			str.append(" ");
			str.append(info.getAverageSpeed());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_movingtime));
			str.append(" ");
			str.append(info.getMovingTime());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_averagemovingspeed));
			str.append(" ");
			str.append(info.getAverageMovingSpeed());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_maxaltitude));
			str.append(" ");
			str.append(info.getMaxAltitude());
			str.append("\n");		
			str.append(context.getResources().getString(R.string.tracklist_export_minaltitude));
			str.append(" ");
			str.append(info.getMinAltitude());
			str.append("\n");		
			if (info.getDescription() != null)
				str.append(info.getDescription());
			//=============addTrackStart==============
			kmlWriter.startDocument(info.getName(),str.toString());
			
			//=============addFolderStart==============
			kmlWriter.startFolder("Waypoints");
			
			uiHandler.sendMessage(uiHandler.obtainMessage(2, context.getString(R.string.export_status_waymark)));
			//查照片
			cursor = database.query("select * from t_photo_mark,t_mark_info where t_photo_mark.id=t_mark_info.id and t_photo_mark.track_time='" + info.getTrackTime() + "' order by t_photo_mark.id asc");
			if (cursor!=null)
			{
				logInfo("PotoMark count:" + cursor.getCount());
				while(cursor.moveToNext())
				{
					//组合photoMark及其经纬
					photoMark=PhotoMark.fromCursor(cursor);
					location = photoMark.getLocation();
					
					str.delete(0, str.length());
					str.append(photoMark.formatTime(App.getDateFormat() + " HH:mm"));
					str.append("\n");
					if (photoMark.getRemark() != null)
					{
						str.append(photoMark.getRemark());
						str.append("\n\n");
					}
					str.append(context.getResources().getString(R.string.tracklist_export_markdistance));
					str.append(" ");
					str.append(photoMark.getDistance());
					str.append("\n");
					str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
					str.append(" ");
					str.append(photoMark.getAltitude());
					str.append("\n");		
					str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
					str.append(" ");
					str.append(photoMark.getAccuracy());
					// startTag is borrowed here to hold whether the address is available (status
					// 1), in which case it is appended on its own line.
					startTag = photoMark.getAddressStatus() == 1;
					if (startTag)
					{
						str.append("\n");
						str.append(photoMark.getAddress());
					}
					// For KMZ the overlay refers to the photo by bare file name and the file
					// itself is queued for zipping; plain KML gets a marker without the image.
					if (format== ExportFormat.KMZ)
		            {
						File photoFile = new File(photoMark.getPhotoPath());
						lstParams.add(photoFile);
						kmlWriter.writePhotoOverlay("", str.toString(), photoMark.formatTime("yyyy-MM-dd HH:mm:ss"), photoFile.getName(), location);
		            }
					else
					{
						kmlWriter.writePhotoMarker("", str.toString(), photoMark.formatTime("yyyy-MM-dd HH:mm:ss"), location);
					}
				}
				cursor.close();
				logInfo("PotoMark end");
				
			}

			//查标签
			cursor = database.query("select * from t_way_mark,t_mark_info where t_way_mark.id=t_mark_info.id and t_way_mark.track_time='" + info.getTrackTime() + "' order by t_way_mark.id asc");
			if (cursor!=null)
			{
				logInfo("WayMark count:" + cursor.getCount());
				while(cursor.moveToNext())
				{
					//wayMark及其经纬
					wayMark=WayMark.fromCursor(cursor);
					
					// older track versions keep the text in the title; move it into the description
					if (info.getSoftCode() < 8 && wayMark.getTitle() != null && wayMark.getTitle().length() > 0)
					{
						if (wayMark.getRemark() != null && wayMark.getRemark().length() > 0)
							wayMark.setRemark(wayMark.getTitle() + "\n" + wayMark.getRemark());
						else
							wayMark.setRemark(wayMark.getTitle());
						
						wayMark.setTitle("");
					}
					location = wayMark.getLocation();
					
					str.delete(0, str.length());
					str.append(wayMark.formatTime(App.getDateFormat() + " HH:mm"));
					str.append("\n");
					if (wayMark.getRemark() != null)
					{
						str.append(wayMark.getRemark());
						str.append("\n\n");
					}
					str.append(context.getResources().getString(R.string.tracklist_export_markdistance));
					str.append(" ");
					str.append(wayMark.getDistance());
					str.append("\n");
					str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
					str.append(" ");
					str.append(wayMark.getAltitude());
					str.append("\n");		
					str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
					str.append(" ");
					str.append(wayMark.getAccuracy());
					startTag = wayMark.getAddressStatus() == 1;
					if (startTag)
					{
						str.append("\n");
						str.append(wayMark.getAddress());
					}
					kmlWriter.writeWaypoint("", str.toString(), wayMark.formatTime("yyyy-MM-dd HH:mm:ss"), location);
				}
				cursor.close();
				logInfo("PotoMark end");
			}
			
			//=============addFolderEnd===============
			kmlWriter.endFolder();
			
			//=============addFolderStart===============
			kmlWriter.startFolder("Tracks");
			
			uiHandler.sendMessage(uiHandler.obtainMessage(2, context.getString(R.string.export_status_trackpoint)));
			cursor = database.query("select * from t_mark_info where track_time='" + info.getTrackTime() + "' order by id asc");
			
			// The flags are reset for the track pass: startTag means a start mark has been seen,
			// endTag that an end mark has closed the line.
			startTag = false;
			endTag = false;
			if (cursor!=null)
			{
				
				logInfo("Mark point count:" + cursor.getCount());
				boolean paused = false;
				while(cursor.moveToNext())
				{
					// Once an end mark has been handled, the remaining rows are ignored.
					if (endTag)
						break;
					
					markExtend=null;
					str.delete(0, str.length());
					trackMark=TrackMark.fromCursor(cursor);
					location = trackMark.getLocation();
					// Only types other than 0 and 3 load extra remark and address data, so those
					// two types always have markExtend null.
					if (trackMark.getType() != 0 && trackMark.getType() != 3)
						markExtend=MarkExtend.forMark(trackMark);
					
					switch(trackMark.getType())
					{
					// A start mark opens the line with a start placemark; its coordinate is
					// written after the switch.
					case 1: //start
						{
							if (markExtend != null && markExtend.getRemark() != null && markExtend.getRemark().length() > 0)
							{
								str.append(markExtend.getRemark());
								str.append("\n\n");
							}
							str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
							str.append(" ");
							str.append(trackMark.getAltitude());
							str.append("\n");		
							str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
							str.append(" ");
							str.append(trackMark.getAccuracy());
							if (markExtend != null && markExtend.getAddressStatus() == 1)
							{
								str.append("\n");
								str.append(markExtend.getAddress());
							}
							kmlWriter.addTrackPoint(context.getResources().getString(R.string.tracklist_export_startmark) + " (" + trackMark.formatTime(App.getDateTimeFormat()) + ")",
									trackMark.formatTime("yyyy-MM-dd HH:mm:ss"),
									str.toString(), location,"#ICON_START");
							
							startTag = true;
					        break;
					    }
						
					// The end position is written before the line is closed, so the last segment
					// reaches the end mark.
					case 2: //end
						{
							if (markExtend != null && markExtend.getRemark() != null && markExtend.getRemark().length() > 0)
							{
								str.append(markExtend.getRemark());
								str.append("\n\n");
							}
							str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
							str.append(" ");
							str.append(trackMark.getAltitude());
							str.append("\n");		
							str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
							str.append(" ");
							str.append(trackMark.getAccuracy());
							if (markExtend != null && markExtend.getAddressStatus() == 1)
							{
								str.append("\n");
								str.append(markExtend.getAddress());
							}
							kmlWriter.writeCoordinate(location);
							kmlWriter.closeTrackPoint(context.getResources().getString(R.string.tracklist_export_endmark) + " (" + trackMark.formatTime(App.getDateTimeFormat()) + ")",
									trackMark.formatTime("yyyy-MM-dd HH:mm:ss"),
									str.toString(), location, "#ICON_END");
							
							endTag = true;
							
					        break;
					    }
						
					// A pause writes its position, closes the current line and sets paused;
					// continue skips the write after the switch so the point is not added to the
					// closed line. A pause before any start mark writes nothing.
					case 4: //pause
						if (startTag)
						{
							paused = true;
							if (markExtend != null && markExtend.getRemark() != null && markExtend.getRemark().length() > 0)
							{
								str.append(markExtend.getRemark());
								str.append("\n\n");
							}
							str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
							str.append(" ");
							str.append(trackMark.getAltitude());
							str.append("\n");		
							str.append(context.getResources().getString(R.string.tracklist_export_markdistance));
							str.append(" ");
							str.append(trackMark.getDistance());
							str.append("\n");		
							str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
							str.append(" ");
							str.append(trackMark.getAccuracy());
							if (markExtend != null && markExtend.getAddressStatus() == 1)
							{
								str.append("\n");
								str.append(markExtend.getAddress());
							}
							kmlWriter.writeCoordinate(location);
							kmlWriter.closeTrackPoint(context.getResources().getString(R.string.tracklist_export_pausemark) + " (" + trackMark.formatTime(App.getDateTimeFormat()) + ")",
									trackMark.formatTime("yyyy-MM-dd HH:mm:ss"),
									str.toString(), location, "#ICON_PAUSE");
							
							continue;
						}
				        break;
				        
					// A resume clears paused and opens with a resume placemark, so no startTrack
					// call follows; its coordinate is written after the switch.
					case 5: //resume
						{
							paused = false;
							if (markExtend != null && markExtend.getRemark() != null && markExtend.getRemark().length() > 0)
							{
								str.append(markExtend.getRemark());
								str.append("\n\n");
							}
							str.append(context.getResources().getString(R.string.tracklist_export_markaltitude));
							str.append(" ");
							str.append(trackMark.getAltitude());
							str.append("\n");		
							str.append(context.getResources().getString(R.string.tracklist_export_markaccuracy));
							str.append(" ");
							str.append(trackMark.getAccuracy());
							if (markExtend != null && markExtend.getAddressStatus() == 1)
							{
								str.append("\n");
								str.append(markExtend.getAddress());
							}
							kmlWriter.addTrackPoint(context.getResources().getString(R.string.tracklist_export_resumemark) + " (" + trackMark.formatTime(App.getDateTimeFormat()) + ")",
									trackMark.formatTime("yyyy-MM-dd HH:mm:ss"),
									str.toString(), location, "#ICON_RESUME");
					        break;
					    }
						
					default:
						break;
					}
					
					// Coordinates are written only after a start mark. Example: start, point,
					// pause, point writes start and point, closes at the pause, then calls
					// startTrack before the last point because no resume came first.
					if (startTag)
					{
						if (endTag)
							break;
						
						// a point after a pause opens a new line
						if (paused)
						{
							kmlWriter.startTrack();
							paused = false;
						}
						kmlWriter.writeCoordinate(location);
					}	

				}
				cursor.close();
				
				logInfo("Mark point end");
			}
			
			uiHandler.sendMessage(uiHandler.obtainMessage(2, context.getString(R.string.export_status_exportfile)));
			
			//addFolderEnd
			kmlWriter.endFolder();
			// The document is finished and closed before zipping, so the KMZ receives the complete
			// KML.
			kmlWriter.finishDocument();
			kmlWriter.close();
			logInfo("exportTrack->kml write finished");
			if (format == ExportFormat.KMZ)
	        {
	            logInfo("exportTrack->zip start");
	            File kml =new File(kmlPath);
	            // The KMZ takes the track's name even though the KML inside it has the fixed name.
	            File kmz = new File(kml.getParent() + "/" + info.getName() + ".kmz");
	            lstParams.add(kml);
	            ZipUtils.zipFiles(lstParams, kmz);
	            logInfo("exportTrack->zip finished");
	            // The loose KML is removed after zipping, leaving only the KMZ.
	            kml.delete();
	        }
			logInfo("exportTrack end");
			lstParams.clear();
			return 0;
		} catch (IllegalArgumentException e) {
			logError(e.getMessage());
		} catch (IllegalStateException e) {
			logError(e.getMessage());
		} catch (IOException e) {
			logError(e.getMessage());
		}

		logInfo("exportTrack error");
		// This is the failure path: the cursor left open by the error and the writer are closed,
		// the collected files are dropped and the UI is told the export failed.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		if (kmlWriter != null)
			kmlWriter.close();
		lstParams.clear();
		
		uiHandler.sendMessage(uiHandler.obtainMessage(0, context.getString(R.string.tracklist_export_failed)));
		return -3;
	}
	
	/**
	 * Both log helpers write under the Backup category of the application logger.
	 */
	static void logInfo(String message)
	{
		App.getInstance().getLogger().info(LogCategory.Backup, message);
	}
	
	private static void logError(String message) {
		App.getInstance().getLogger().error(LogCategory.Backup, message);
	}
	
	// shows a status text in the export dialog, if it is open
	static void updateStatus(TrackExporter exporter, String status)
	{
		// The null check lets a status arrive after the dialog is gone without failing.
		if (exporter.exportDialog != null)
			exporter.exportDialog.updateStatus(status);
	}
	
	// shows the export result in the export dialog, if it is open
	static void showResult(TrackExporter exporter, String message, boolean success)
	{
		if (exporter.exportDialog != null)
			exporter.exportDialog.showResult(message, success);
	}
	
	/**
	 * Clearing the reference allows startExportDialog to open a new dialog.
	 */
	static void releaseDialog(TrackExporter exporter)
	{
		exporter.exportDialog = null;
	}
	
	/**
	 * Returns -1 when track is null or a dialog is already open, otherwise 0 once the dialog is
	 * shown. The preselected format comes from preferences: a stored "KMZ" selects KMZ, while a
	 * missing or unrecognised value leaves OTF.
	 */
	public final int startExportDialog(TrackInfo track)
	{
		if (track == null)
		{
			logError("exportTrack->info is null");
			return -1;
		}
		
		if (exportDialog != null)
		{
			logError("exportTrack->export dialog is exist.");
			return -1;
		}
		
		this.track = track;
		
		ExportFormat format = ExportFormat.OTF;
		String defaultFormat = this.preferences.getString("ExportFormat", "OTF");
		
		if (defaultFormat.equals(ExportFormat.KML.toString()))
			format = ExportFormat.KML;
		else if (defaultFormat.equals(ExportFormat.KMZ.toString()))
			format = ExportFormat.KMZ;
		
		exportDialog = new ExportDialog(context, format, new ExportFormatCallback(this));
		
		// Dismissal is reported to TrackExportDismissListener together with this exporter.
		exportDialog.setOnDismissListener(new TrackExportDismissListener(this));
		exportDialog.show();
		
		return 0;
	}
	
	/**
	 * Must be called while the dialog from startExportDialog is still open, because exportDialog
	 * is used without a null check. The fields are set before start(), so the new thread sees
	 * them. The returned 0 means the thread was started, not that the export finished.
	 */
	public final int exportInBackground(ExportFormat format, TrackInfo info, String exportPath)
	{
		if (info == null || exportPath == null)
		{
			logError("exportTrack->Param is null!");
			return -1;
		}
		
		exportDialog.showProgress(context.getString(R.string.export_status_prepare));
		
		this.format = format;
		this.track = info;
		this.exportPath = exportPath;
		
		Thread thread = new ExportThread(this);
		thread.start();
		
		return 0;
	}
	
}
