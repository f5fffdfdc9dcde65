/*
 * Keeps the three format radio buttons of ExportDialog exclusive: when one becomes checked, the
 * other two are unchecked.
 */
package com.garverix.export;

import android.widget.CompoundButton;

import com.garverix.R;

final class ExportFormatCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
        private ExportDialog dialog;

        ExportFormatCheckListener(ExportDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Unchecking causes another callback with isChecked false, which is ignored here, so the
            // updates do not loop.
            if(isChecked)
            {
                // Buttons other than the three format buttons are ignored.
                switch(buttonView.getId())
                {
                default:
                    return;

                // For example, checking OTF unchecks KML and KMZ, which leaves only OTF selected
                // for ExportOkClickListener to read.
                case R.id.rb_exportformat_otf:
                    dialog.kmlRadio.setChecked(false);
                    dialog.kmzRadio.setChecked(false);
                	return;
                	
                case R.id.rb_exportformat_kml:
                    dialog.kmzRadio.setChecked(false);
                    dialog.otfRadio.setChecked(false);
                    return;

                case R.id.rb_exportformat_kmz:
                    dialog.kmlRadio.setChecked(false);
                    dialog.otfRadio.setChecked(false);
                    return;
                }

            }
        }

}
