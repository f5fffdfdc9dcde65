/*
 * Tears down an import when BackupImportDialog is dismissed. If an import thread exists, it quits
 * that thread's looper, clears the thread, releases resources and drops handler and looper. The
 * track, UI handler and backup file are cleared in every case.
 */
package com.garverix.export;

import android.content.DialogInterface;

final class ImportDismissListener
    implements android.content.DialogInterface.OnDismissListener
{
        private BackupImportDialog dialog;

        ImportDismissListener(BackupImportDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface)
        {
            if(dialog.importThread != null)
            {
                // quit() ends Looper.loop() in BackupLoadThread, which then runs its own cleanup
                // on that thread.
                dialog.looper.quit();
                BackupImportDialog.clearImportThread(dialog);
                BackupImportDialog.releaseResources(dialog);
                dialog.handler = null;
                dialog.looper = null;
            }
            dialog.track = null;
            BackupImportDialog.clearUiHandler(dialog);
            BackupImportDialog.clearBackupFile(dialog);
        }

}
