/*
 * Closes BackupImportDialog when its finish button is pressed; cancel() also dismisses the dialog,
 * which runs any dismiss listener it has, such as ImportDismissListener.
 */
package com.garverix.export;

import android.view.View;

import com.garverix.R;

final class ImportDialogClickListener implements View.OnClickListener
{
        private BackupImportDialog dialog;

        ImportDialogClickListener(BackupImportDialog dialog)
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

            case R.id.bt_import_finish:
                dialog.cancel();
            	return;
            }
        }
}
