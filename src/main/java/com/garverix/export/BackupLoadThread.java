/*
 * Runs a backup import on its own looper thread. It unzips the backup database and reads the first
 * row of t_backup_info and the first row of t_track_info into fields of BackupImportDialog. It
 * tells the dialog's uiHandler the outcome: message 1 when unzipping fails, 2 when either row is
 * missing, and 3 when the backup is ready to show. On every outcome it then blocks in
 * Looper.loop() serving the BackupLoadHandler it installed, and once the looper quits it clears
 * the handler and looper and releases the dialog's resources.
 */
package com.garverix.export;

import android.database.Cursor;
import android.os.Looper;

import com.garverix.data.TrackInfo;

final class BackupLoadThread extends Thread
{
    final BackupImportDialog importer;

    BackupLoadThread(BackupImportDialog backupDialog)
    {
        super();
        this.importer = backupDialog;
    }

    @Override
    public final void run()
    {
        BackupImportDialog.logInfo("thread start!!!!!!");
        Cursor c = null;
        // Looper.prepare() has to run before myLooper() and before the handler is built, so that
        // importer.looper is this thread's looper; ImportDismissListener quits that looper to end
        // the loop below.
        Looper.prepare();
        importer.looper = Looper.myLooper();
        importer.handler = new BackupLoadHandler(this);
        // A result of -1 means unzipping failed and backupDb is not queried; any other value goes
        // on to read the database.
        int ret = importer.unzipDatabase();
        if (ret == -1)
        {
            importer.uiHandler.sendMessage(importer.uiHandler.obtainMessage(1));
        } 
        else
        {
            boolean success = false;
            c = importer.backupDb
                    .query("select * from t_backup_info");
            if (c != null)
            {
                // Only the first row is read, and an empty t_backup_info table leaves success
                // false, which sends message 2.
                if (c.moveToFirst())
                {
                    importer.backupTime = c.getString(c.getColumnIndex("backup_time"));
                    importer.softType = c.getInt(c.getColumnIndex("soft_type"));
                    importer.dbVersion = c.getInt(c.getColumnIndex("db_version"));
                    importer.softVersion = c.getInt(c.getColumnIndex("soft_version"));
                    // This app's backups (soft type 1) hold the raw and the map position: no conversion.
                    importer.offsetMode = importer.softType;
                    success = true;
                }
                c.close();
            }

            if (!success)
            {
                importer.uiHandler.sendMessage(importer.uiHandler.obtainMessage(2));
            } else
            {
                c = importer.backupDb.query("select * from t_track_info");
                if (c != null)
                {
                    if (c.moveToFirst())
                    {
                        // An empty t_track_info leaves track unset, so the null check below sends
                        // message 2, provided track was null on entry; ImportDismissListener sets
                        // it to null on dismissal.
                        importer.track = TrackInfo.fromCursor(c);
                    }
                    c.close();
                }

                if (importer.track == null)
                {
                    importer.uiHandler.sendMessage(importer.uiHandler.obtainMessage(2));
                } 
                else
                {
                    importer.uiHandler.sendMessage(importer.uiHandler
                            .obtainMessage(3));
                }
            }
        }
        // The thread enters the loop even after a failure message, and the cleanup lines after it
        // run on this thread only once the looper is quit.
        Looper.loop();
        BackupImportDialog.logInfo("thread exit!!!!!!!!!");
        importer.handler = null;
        BackupImportDialog.releaseResources(importer);
        importer.looper = null;
    }

}
