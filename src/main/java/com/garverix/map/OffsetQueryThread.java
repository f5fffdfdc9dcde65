/*
 * Runs a nearest-offset lookup off the calling thread for the helper's lonE6 and latE6. It writes
 * the d and c columns, scaled from millionths, into the helper's lonOffset and latOffset, and then
 * hands the helper back through OffsetAdjuster.onQueryFinished.
 */
package com.garverix.map;

import android.database.Cursor;

/**
 * OffsetQueryThread is a thread which execute the real query action.
 */
final class OffsetQueryThread extends Thread {
    private OffsetAdjuster helper;

    OffsetQueryThread(OffsetAdjuster helper) {
        super();

        this.helper = helper;
    }

    @Override
    public final void run() {
        OffsetAdjuster.logInfo("queryThread->start.");

        Cursor queryCursor = helper.queryNearest(helper.lonE6, helper.latE6);

        if (queryCursor != null) {
            if (queryCursor.moveToFirst()) {
                // The stored values are integers in millionths, so 1234 becomes an offset of
                // 0.001234.
                helper.lonOffset = queryCursor.getInt(queryCursor.getColumnIndex("d")) / 1000000.0;
                helper.latOffset = queryCursor.getInt(queryCursor.getColumnIndex("c")) / 1000000.0;

                OffsetAdjuster.logInfo("queryThread->[" + helper.lonE6 + "," + helper.latE6
                        + "] lonOffset:" + helper.lonOffset + ", latOffset:" + helper.latOffset);
            } else {
                // When the query returns no row, both offsets become 0; when the cursor itself is
                // null, the offsets are left as they were.
                helper.lonOffset = 0;
                helper.latOffset = 0;
                OffsetAdjuster.logError("queryThread->[" + helper.lonE6 + "," + helper.latE6
                        + "] not found offset");
            }

            queryCursor.close();
        }

        OffsetAdjuster.logInfo("queryThread->end.");

        // This runs on every path, including a null cursor, so the finish callback always fires
        // once per run.
        OffsetAdjuster.onQueryFinished(helper);
    }
}
