/*
 * Turns export messages into UI updates on TrackExporter. Message 0 shows the failure text in obj,
 * 1 shows the success string (ExportThread sends this one), and 2 updates the status line with the
 * text in obj.
 */
package com.garverix.export;

import android.os.Handler;
import android.os.Message;

import com.garverix.R;

final class TrackExportHandler extends Handler
{
       private TrackExporter exporter;

       TrackExportHandler(TrackExporter exporter)
       {
    	   super();
           this.exporter = exporter;
       }

       @Override
       public final void handleMessage(Message message)
       {
           switch(message.what)
           {
           case 0:
               TrackExporter.showResult(exporter, (String)message.obj, false);
               break;

           case 1:
               TrackExporter.showResult(exporter, exporter.context.getString(R.string.tracklist_export_success), true);
               break;

           case 2:
               TrackExporter.updateStatus(exporter, (String)message.obj);
               break;
           }
           super.handleMessage(message);
       }

}
