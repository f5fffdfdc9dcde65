package com.garverix.export;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the backup loader's looper: what 1, sent once the track may be imported, imports it
 * there.
 */
final class BackupLoadHandler extends Handler {

	private BackupLoadThread thread;

	BackupLoadHandler(BackupLoadThread thread) {
		// With no looper given, the handler binds to the looper of the thread that constructs it,
		// so that is where importTrack runs.
		super();
		this.thread = thread;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 1) {
			// The importer is read when the message arrives, not when the handler is made.
			BackupImportDialog.importTrack(thread.importer);
		}
		super.handleMessage(message);
	}
}
