/*
 * Handles the format picked in the export dialog. It saves the choice, checks that external
 * storage is mounted and that the tracks directory exists, stores format and path on
 * TrackExporter, and builds the target name from the track name. If no file has that name,
 * exportInBackground starts at once; if one does, an overwrite prompt opens and its two listeners
 * take over. Every path returns 0.
 */
package com.garverix.export;

import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.garverix.R;
import com.garverix.view.ConfirmDialog;
import com.garverix.view.EditCallback;

import java.io.File;

final class ExportFormatCallback implements EditCallback
{
        final TrackExporter exporter;

        ExportFormatCallback(TrackExporter exporter)
        {
            this.exporter = exporter;
        }

        @Override
        public final int onItemSelected(Object objSel, Object data)
        {
            int ret = 0;
            ExportFormat format = (ExportFormat) objSel;

            // commit() writes synchronously and runs before the storage checks, so the chosen
            // format is remembered even when the export stops early.
            SharedPreferences.Editor edit = exporter.preferences.edit();
            edit.putString("ExportFormat", format.toString());
            edit.commit();
            String exportFormat = null;
            if(format == ExportFormat.KML)
            {
                exportFormat = exporter.context.getString(R.string.point_module_export_kml);
            } else
            {
            	exportFormat = exporter.context.getString(R.string.point_module_export_kmz);
            }

            // A missing card stops here, before exporter.format and exportPath are set.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                Toast.makeText(exporter.context, exporter.context.getString(R.string.main_sdcard_notexist), Toast.LENGTH_SHORT).show();
                TrackExporter.logInfo("SD card not exist!");
                return ret;
            }
            
            // The path always ends in '/', for example "/sdcard/GarveRix/Tracks/".
            String path = Environment.getExternalStorageDirectory().toString() +
                    "/GarveRix/Tracks/";
            File file = new File(path);
            if(!file.exists())
            {
                // mkdirs() returning false means the directory could not be created, and the
                // export is abandoned with a toast.
                if(!file.mkdirs())
                {
                    Toast.makeText(exporter.context, exporter.context.getString(R.string.main_createdir_failed), Toast.LENGTH_SHORT).show();
                    TrackExporter.logInfo("Create dir failed!");
                    return ret;
                }
            }

            // These fields are set only after both checks pass; ExportThread reads them when the
            // export runs.
            exporter.format = format;
            exporter.exportPath = path;
            String fileName = null;
            // A track named "Ride" gives "Ride.kml", "Ride.kmz" or "Ride.ot"; the ".ot" name is
            // also what OtFileFilter accepts on the import screen.
            switch(format)
            {
            case KML: 
                fileName = exporter.track.getName() + ".kml";
                break;

            case KMZ: 
                fileName = exporter.track.getName() + ".kmz";
                break;

            case OTF: 
                fileName = exporter.track.getName() + ".ot";
                break;
            }
            // s is the last character of the path; with the path built above it is "/", so the
            // first branch adds no extra separator.
            String s = path.substring(path.length() - 1);
            File exportFile = null;
            if(s.equals("/"))
            {
                exportFile = new File(path + fileName);
            } else
            {
                exportFile = new File(path + "/" + fileName);
            }
            TrackExporter.logInfo("ExportFile:" + exportFile.getPath());
            if(exportFile.exists())
            {
                TrackExporter.logInfo("exportTrack->" + fileName + " exist.");
                // When create returns null, no prompt appears and no export starts.
                ConfirmDialog confirmDialog = ConfirmDialog.create("EXPORT_ISCOVER", exporter.context);
                if(confirmDialog != null)
                {
                	confirmDialog.setTitle(R.string.pub_confirm);
                	confirmDialog.setMessage(
                                fileName + exporter.context.getString(R.string.tracklist_export_iscover));
                	confirmDialog.setMessageGravity(Gravity.CENTER);
                	// The cover button goes to ExportConfirmClickListener and cancel goes to
                	// CancelClickListener; both receive this callback and the prompt.
                	confirmDialog.setPositiveButton(R.string.tracklist_export_cover, new ExportConfirmClickListener(this, confirmDialog));
                	confirmDialog.setNegativeButton(R.string.pub_cancel, new CancelClickListener(this, confirmDialog));
                	confirmDialog.show();
                }
            } else
            {
            	exporter.exportInBackground(exporter.format, exporter.track, exporter.exportPath);
            }
            
            return ret;
        }

}
