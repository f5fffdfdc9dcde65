/*
 * Applies import progress to BackupImportDialog. Messages 1 and 2 show the unzip or backup-info
 * error, and 3 shows the loaded backup info. Message 4 sets the status text from obj, 5 shows the
 * finished state and calls onImportSuccess, and 6 shows the error text carried in obj.
 */
package com.garverix.export;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garverix.R;

final class ImportHandler extends Handler
{
        private BackupImportDialog dialog;

        ImportHandler(BackupImportDialog dialog)
        {
            // The no-argument Handler constructor binds to the looper of the thread that creates
            // it, so messages are handled on that thread.
            super();
            this.dialog = dialog;
        }

        @Override
        public final void handleMessage(Message message)
        {
            switch(message.what)
            {
            case 1:
                dialog.showError(dialog.getContext().getString(R.string.import_failed_unzip));
                break;

            case 2:
                dialog.showError(dialog.getContext().getString(R.string.import_failed_getbackupinfo));
                break;

            case 3:
                BackupImportDialog.showBackupInfo(dialog);
                break;

            case 4:
                // obj must be a String here; any other type would throw ClassCastException.
                dialog.importStatus.setText((String)message.obj);
                break;

            case 5:
                // The finished state swaps the progress bar for the done icon and the finish
                // button.
                dialog.importIcon.setImageResource(R.drawable.notification_done);
                dialog.importIcon.setVisibility(View.VISIBLE);
                dialog.progressBar.setVisibility(View.GONE);
                dialog.finishButton.setVisibility(View.VISIBLE);
                dialog.importStatus.setText(R.string.import_success);
                BackupImportDialog.onImportSuccess(dialog);
                break;

            // A photo of the backup failed on the import thread; obj is the error text.
            case 6:
                dialog.showError((String)message.obj);
                break;
            }
            // Other what values match no case and only reach the base handler.
            super.handleMessage(message);
        }
}
