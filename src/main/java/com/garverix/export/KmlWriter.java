/*
 * Streams a GPS recording into a KML file through an XmlPull serializer. The caller calls open
 * first, then startDocument to write the kml root, the Document header and the shared styles.
 * Folders, track segments, coordinates, waypoints and photo entries come next, then finishDocument
 * closes Document and kml. close ends the XML, flushes and releases the file. Every public writer
 * does nothing while serializer is null, that is before open or after close, and trackOpen tracks
 * whether a track's coordinates element is open for writeCoordinate.
 */
package com.garverix.export;

import android.location.Location;
import android.os.Build;
import android.util.Xml;

import com.garverix.App;
import com.garverix.utils.LogCategory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class KmlWriter
{
	/**
	 * True while a Placemark/MultiGeometry/LineString/coordinates chain is open, so startTrack
	 * never nests a second chain and the chain is ended only once.
	 */
	private boolean trackOpen = false;
	
	/**
	 * Set together with serializer in open and cleared together with it in close, so null means no
	 * file is open.
	 */
	private BufferedOutputStream output = null;
	private XmlSerializer serializer = null;
	
	/**
	 * Writes a named Style that placemarks reference as "#" plus id. The hotSpot is given in
	 * pixels. There is no null check here, so it is only called from inside startDocument's
	 * serializer guard.
	 */
	private void writeIconStyle(String id, String href, String x, String y) throws IOException
	{
		serializer.startTag("", "Style");
		serializer.attribute("", "id", id);

		serializer.startTag("", "IconStyle");

		serializer.startTag("", "scale");
		serializer.text("1.3");
		serializer.endTag("", "scale");				

		serializer.startTag("", "Icon");		

		serializer.startTag("", "href");
		serializer.text(href);
		serializer.endTag("", "href");

		serializer.endTag("", "Icon");
		
		serializer.startTag("", "hotSpot");
		serializer.attribute("", "x", x);
		serializer.attribute("", "y", y);
		serializer.attribute("", "xunits", "pixels");
		serializer.attribute("", "yunits", "pixels");
		serializer.endTag("", "hotSpot");

		serializer.endTag("", "IconStyle");

		serializer.endTag("", "Style");
	}
	
	/**
	 * Writes a point Placemark. It is silently skipped when no file is open or location is null.
	 * styleName is written verbatim, so it must carry the leading "#".
	 */
	private void writePlacemark(String name, 
								String description, 
								String timeStamp, 
								String styleName,
								Location location) throws IOException
	{
		if (serializer != null && location != null)
		{
			serializer.startTag("", "Placemark");

			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");

			serializer.startTag("", "description");
			serializer.text(description);
			serializer.endTag("", "description");

			serializer.startTag("", "TimeStamp");
			serializer.startTag("", "when");
			// A 19-character stamp becomes characters 0 to 9, a "T", characters 11 to 18 and a
			// "Z". The character at index 10 is dropped whatever it is. Any other length is
			// written unchanged, and a null stamp throws.
			if (timeStamp.length() == 19)
			{
				serializer.text(String.format("%sT%sZ", 
						  timeStamp.substring(0, 10), 
						  timeStamp.substring(11, 19)));
			}
			else
			{
				serializer.text(timeStamp);
			}
			serializer.endTag("", "when");
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "styleUrl");
			serializer.text(styleName);
			serializer.endTag("", "styleUrl");

			serializer.startTag("", "Point");

			serializer.startTag("", "coordinates");
			// KML orders coordinates longitude, latitude, altitude, built here by plain
			// double-to-string concatenation.
			serializer.text(location.getLongitude() + ","
											   + location.getLatitude() + ","
											   + location.getAltitude());
			serializer.endTag("", "coordinates");

			serializer.endTag("", "Point");

			serializer.endTag("", "Placemark");
		}
	}
	
	/**
	 * Sends the message to the app logger at debug level under the Backup category.
	 */
	private static void logError(String message)
	{
		App.getInstance().getLogger().debug(LogCategory.Backup, message);
	}
	
	public void close()
	{
		if (output != null)
		{
			try
			{
				// endDocument closes any tags still open, so a missing finishDocument still yields
				// well-formed XML. The fields are cleared even if this throws, so later calls
				// become no-ops; the file stream is then closed in the catch.
				serializer.endDocument();
				serializer.flush();
				output.flush();
				output.close();
			}
			catch (IOException e)
			{
				// Even after a write failure the stream is still closed so the file handle is
				// released.
				e.printStackTrace();
				try
				{
					output.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
			
			// Cleared on both the success and failure paths, which turns every later call into a
			// no-op.
			output = null;
			serializer= null;
		}
	}
	
	/**
	 * Appends one "lon,lat,alt" line as text into whatever element is open, so it only belongs
	 * between startTrack or addTrackPoint and the next close. For example, 13.4, 52.5 and 34.0
	 * give "13.4,52.5,34.0\n".
	 */
	public void writeCoordinate(Location location) throws IOException
	{
		if (serializer != null)
		{
			final double lon = location.getLongitude();
			final double lat = location.getLatitude();
			final double alt = location.getAltitude();

			serializer.text(lon + "," + lat + "," + alt + "\n");
		}
	}
	
	/**
	 * Must run once after open and before any other writer. It leaves kml and Document open for
	 * finishDocument to end.
	 */
	public void startDocument(String name, String desc) throws IOException
	{
		if (serializer != null)
		{
			serializer.startTag("", "kml");
			
			serializer.attribute("", "xmlns", "http://earth.google.com/kml/2.0");
			serializer.attribute("", "xmlns:atom", "http://www.w3.org/2005/Atom");
			
			serializer.startTag("", "Document");
			
			Build build = new Build();
			
			serializer.startTag("", "atom:author");
			serializer.startTag("", "atom:name");
			// The author name embeds the device model reported by Build.MODEL.
			serializer.text(String.format("GarveRix running on %s", build.MODEL));
			serializer.endTag("", "atom:name");			
			serializer.endTag("", "atom:author");
			
			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");

			serializer.startTag("", "description");
			serializer.text(desc);
			serializer.endTag("", "description");			
			
			if (serializer != null)
			{
				serializer.startTag("", "Style");
				serializer.attribute("", "id", "track");
				
				serializer.startTag("", "LineStyle");
				
				serializer.startTag("", "color");
				serializer.text("7f0000ff");//aabbggrr
				serializer.endTag("", "color");
				
				serializer.startTag("", "width");
				serializer.text("4");
				serializer.endTag("", "width");
				
				serializer.endTag("", "LineStyle");				
				serializer.endTag("", "Style");				
										
				// Start, pause, resume and end markers anchor at pixel (32,1), while the photo and
				// waypoint pins use (20,2).
				writeIconStyle("ICON_START", 
							   "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 
							   "32", "1");
				
				writeIconStyle("ICON_PAUSE", 
							   "http://maps.google.com/mapfiles/kml/paddle/ylw-square.png", 
							   "32", "1");
				
				writeIconStyle("ICON_RESUME", 
							   "http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png", 
							   "32", "1");
	
				writeIconStyle("ICON_END", 
							   "http://maps.google.com/mapfiles/kml/paddle/red-square.png", 
							   "32", "1");
	
				writeIconStyle("ICON_PHOTOMARK", 
							   "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 
							   "20", "2");
				
				writeIconStyle("ICON_WAYMARK", 
							   "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 
							   "20", "2");
			}
		}
	}
	
	public void writeWaypoint(String name, 
							  String desc, 
							  String when, 
							  Location location) throws IOException
	{
		// Waypoints reuse the generic placemark with the waypoint pin style.
		writePlacemark(name, desc, when, "#ICON_WAYMARK", location);
	}
	
	/**
	 * Ends the current track segment if one is open, drops a marker at location, and then always
	 * opens a new segment. Later writeCoordinate calls therefore start a fresh LineString, which
	 * splits the track at this point.
	 */
	public void addTrackPoint(String name,
							  String when,
							  String description,
							  Location location,
							  String docName) throws IOException
	{
		if (serializer != null)
		{
			if (trackOpen)
			{
				trackOpen = false;
				serializer.endTag("", "coordinates");
				serializer.endTag("", "LineString");
				serializer.endTag("", "MultiGeometry");
				serializer.endTag("", "Placemark");
			}
			
			if (location != null)
			{
				// docName is written as the styleUrl, so callers pass a style reference such as
				// "#ICON_PAUSE".
				writePlacemark(name, description, when, docName, location);
			}
			
			//reopen track
			trackOpen = true;
			
			serializer.startTag("", "Placemark");
	
			serializer.startTag("", "styleUrl");
			serializer.text("#track");
			serializer.endTag("", "styleUrl");
	
			serializer.startTag("", "MultiGeometry");
			
			serializer.startTag("", "LineString");
			
			serializer.startTag("", "coordinates");
		}
	}
	
	/**
	 * Writes a PhotoOverlay whose Camera sits 100 m above ground at the location, with heading 0
	 * and tilt 10. Its fixed field of view spans 25 degrees to each side and 37 up and down.
	 * location and when must be non-null.
	 */
	public void writePhotoOverlay(String name,
			String description,
			String when,
			String photoUrl,
			Location location) throws IOException
	{
		if (serializer != null)
		{
			serializer.startTag("", "PhotoOverlay");

			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");

			serializer.startTag("", "description");
			serializer.text(description);
			serializer.endTag("", "description");

			serializer.startTag("", "TimeStamp");
			serializer.startTag("", "when");
			// Same 19-character timestamp rewrite as in writePlacemark.
			if (when.length() == 19)
			{
				serializer.text(String.format("%sT%sZ", 
						  when.substring(0, 10), 
						  when.substring(11, 19)));
			}
			else
			{
				serializer.text(when);
			}
			serializer.endTag("", "when");
			serializer.endTag("", "TimeStamp");			
			
			serializer.startTag("", "Camera");
			serializer.startTag("", "longitude");
			serializer.text(Double.toString(location.getLongitude()));
			serializer.endTag("", "longitude");
			serializer.startTag("", "latitude");
			serializer.text(Double.toString(location.getLatitude()));
			serializer.endTag("", "latitude");
			serializer.startTag("", "altitude");
			serializer.text("100");
			serializer.endTag("", "altitude");
			serializer.startTag("", "heading");
			serializer.text("0");
			serializer.endTag("", "heading");
			serializer.startTag("", "tilt");
			serializer.text("10");
			serializer.endTag("", "tilt");
			serializer.startTag("", "altitudeMode");
			serializer.text("relativeToGround");
			serializer.endTag("", "altitudeMode");
			serializer.endTag("", "Camera");
			
			serializer.startTag("", "Icon");
			serializer.startTag("", "href");
			serializer.text(photoUrl);
			serializer.endTag("", "href");			
			serializer.endTag("", "Icon");
			
			serializer.startTag("", "ViewVolume");
			serializer.startTag("", "leftFov");
			serializer.text("-25");
			serializer.endTag("", "leftFov");				
			serializer.startTag("", "rightFov");
			serializer.text("25");
			serializer.endTag("", "rightFov");
			serializer.startTag("", "bottomFov");
			serializer.text("-37");
			serializer.endTag("", "bottomFov");
			serializer.startTag("", "topFov");
			serializer.text("37");
			serializer.endTag("", "topFov");
			serializer.startTag("", "near");
			serializer.text("10");
			serializer.endTag("", "near");
			serializer.endTag("", "ViewVolume");					
			
			serializer.startTag("", "styleUrl");
			serializer.text("#ICON_PHOTOMARK");
			serializer.endTag("", "styleUrl");
			
			serializer.startTag("", "Point");

			serializer.startTag("", "coordinates");
			serializer.text(location.getLongitude() + ","
											   + location.getLatitude() + ","
											   + location.getAltitude());
			serializer.endTag("", "coordinates");

			serializer.endTag("", "Point");			
			
			serializer.endTag("", "PhotoOverlay");					
		}
	}
	
	/**
	 * Returns true only when the file was recreated and the XML prolog was written. A null or
	 * empty path is logged and rejected before touching the disk.
	 */
	public boolean open(String path)
	{
		if (path == null || path.length() == 0)
		{
			logError("Open->path or name is null!");
			return false;
		}
		
		File outFile = new File(path);

		File parentDir = outFile.getParentFile();

		if (parentDir != null)
		{
			parentDir.mkdirs();
		}

		try
		{
			// Deleting first and then creating means the append-mode stream below always starts on
			// an empty file.
			outFile.delete();
			outFile.createNewFile();
			
			// Uses a 10 KB buffer, so data reaches disk only when the buffer fills or close
			// flushes it.
			output = new BufferedOutputStream(new FileOutputStream(outFile, true), 10240);
			
			serializer = Xml.newSerializer();			
			
			serializer.setOutput(output, "UTF-8");
			// Writes a standalone UTF-8 prolog, and indentation is switched on for everything that
			// follows.
			serializer.startDocument(null, true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			return true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			logError(e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logError(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Opens a track chain only when none is open, so repeated calls do not nest.
	 */
	public void startTrack() throws IOException
	{
		if (serializer != null && !trackOpen)
		{
			trackOpen = true;
			serializer.startTag("", "Placemark");
	
			serializer.startTag("", "styleUrl");
			serializer.text("#track");
			serializer.endTag("", "styleUrl");
	
			serializer.startTag("", "MultiGeometry");
			
			serializer.startTag("", "LineString");
			
			serializer.startTag("", "coordinates");
		}
	}
	
	/**
	 * Opens a Folder and writes its name at once. The Folder stays open until endFolder.
	 */
	public void startFolder(String name) throws IOException
	{
		if (serializer != null)
		{
			serializer.startTag("", "Folder");
			
			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");									
		}
	}
	
	public void writePhotoMarker(String name, 
								 String desc, 
								 String when, 
								 Location location) throws IOException
	{
		// Photo markers reuse the generic placemark with the photo pin style.
		writePlacemark(name, desc, when, "#ICON_PHOTOMARK", location);
	}
	
	/**
	 * Works like addTrackPoint but does not reopen a segment. It ends the track and optionally
	 * adds a final marker.
	 */
	public void closeTrackPoint(String name,
								String when,
								String description,
								Location location,
								String docName) throws IOException
	{
		if (serializer != null)
		{
			if (trackOpen)
			{
				trackOpen = false;
				serializer.endTag("", "coordinates");
				serializer.endTag("", "LineString");
				serializer.endTag("", "MultiGeometry");
				serializer.endTag("", "Placemark");
			}
			
			if (location != null)
			{
				writePlacemark(name, description, when, docName, location);
			}
		}
	}	
	
	/**
	 * Ends Document and kml. Any open track or folder must be closed first so the end tags match
	 * the open elements.
	 */
	public void finishDocument() throws IOException
	{
		if (serializer != null)
		{
			serializer.endTag("", "Document");
			serializer.endTag("", "kml");			
		}
	}
	
	/**
	 * Balances a prior startFolder, and must be called once per folder.
	 */
	public void endFolder() throws IOException
	{
		if (serializer != null)
		{
			serializer.endTag("", "Folder");			
		}
	}	
}
