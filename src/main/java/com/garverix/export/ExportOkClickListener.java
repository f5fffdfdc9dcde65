/*
 * Handles the OK button of ExportDialog according to dialog.state. In FORMAT_SELECT it passes the
 * checked format and callbackData to formatCallback; after success or failure it dismisses the
 * dialog.
 */
package com.garverix.export;

import android.view.View;

import com.garverix.R;

final class ExportOkClickListener implements android.view.View.OnClickListener
{
        private ExportDialog dialog;

        ExportOkClickListener(ExportDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view)
        {
            switch(view.getId())
            {
            default:
                return;

            case R.id.bt_export_ok: 
                // EXPORIING has no case, so pressing OK while an export runs does nothing.
                switch(dialog.state)
                {
                case FORMAT_SELECT:
                    if(dialog.formatCallback != null)
                    {
                        // The radios are tested in the order KML, KMZ, OTF; with none checked no
                        // callback runs, and the value onItemSelected returns is ignored.
                        if(dialog.kmlRadio.isChecked())
                        {
                            dialog.formatCallback.onItemSelected(ExportFormat.KML, dialog.callbackData);
                        } else
                        if(dialog.kmzRadio.isChecked())
                        {
                            dialog.formatCallback.onItemSelected(ExportFormat.KMZ, dialog.callbackData);
                        } else
                        if(dialog.otfRadio.isChecked())
                        {
                            dialog.formatCallback.onItemSelected(ExportFormat.OTF, dialog.callbackData);
                        }
                    }
                    break;

                case EXPORT_SUCCESS:
                case EXPORT_FAILED:
                    dialog.dismiss();
                    break;
                }
                break;
            }
        }

}
