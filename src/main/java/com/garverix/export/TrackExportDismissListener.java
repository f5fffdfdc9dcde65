/*
 * When the export dialog is dismissed, passes the exporter this listener was built with to
 * TrackExporter.releaseDialog.
 */
package com.garverix.export;

import android.content.DialogInterface;

final class TrackExportDismissListener
    implements android.content.DialogInterface.OnDismissListener
{
        private TrackExporter exporter;

        TrackExportDismissListener(TrackExporter exporter)
        {
            this.exporter = exporter;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface)
        {
            TrackExporter.releaseDialog(exporter);
        }

}
