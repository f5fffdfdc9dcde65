/*
 * Keeps WayMarkListActivity's marks list in step with WAY_MARK_CHANGED broadcasts. The CHANGE_TYPE
 * extra selects adding (0), replacing by id (1) or removing by id (2) the Mark extra. The receiver
 * keeps the adapter selection in range, switches between the empty view and the list, and
 * refreshes an open MarkInfoActivity after a removal. The adapter is notified at the end unless
 * the removal path returns early.
 */
package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garverix.data.WayMark;


final class WayMarkListReceiver extends BroadcastReceiver {

    private WayMarkListActivity activity;

    WayMarkListReceiver(WayMarkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            WayMarkListActivity.logMessage("WayMarkListReceiver:"
                    + intent.getAction());
            if (intent.getAction().equals(
                    "garverix.intent.action.WAY_MARK_CHANGED")) {
                WayMarkListActivity.logMessage("WayMark.WAY_MARK_CHANGED");
                WayMark changedMark = (WayMark) intent.getParcelableExtra("Mark");
                if ((changedMark != null) && (this.activity.marks != null)) {
                    // An unknown or missing CHANGE_TYPE (default -1) changes no marks but still
                    // refreshes the adapter.
                    switch (intent.getIntExtra("CHANGE_TYPE", -1)) {
                    default:
                        break;
                    case 0:
                        TrackControl trackControl = App.getInstance().getTrackRecorder();
                        // Marks are appended only while a recording is running and not in browse
                        // mode. If no row was selected, row 0 becomes selected.
                        if (trackControl.isRecording() && trackControl.getMode() != RecordMode.MODE_BROWSE) {
                            this.activity.marks.add(changedMark);
                            if (this.activity.emptyView.isShown()) {
                                this.activity.emptyView.setVisibility(View.GONE);
                                this.activity.marksListView.setVisibility(View.VISIBLE);
                            }
                            if (this.activity.adapter.getSelection() == -1) {
                                this.activity.adapter.setSelection(0);
                            }
                        }
                        break;
                    case 1:
                        // Only the first mark with a matching id is replaced.
                        for (int i = 0; i < this.activity.marks.size(); i++) {
                            if (this.activity.marks.get(i).getId() == changedMark.getId()) {
                                (this.activity.marks).set(i, changedMark);
                                break ;
                            }
                        }
                        break;
                    case 2:
                        for (WayMark mark : this.activity.marks) {
                            if (mark.getId() == changedMark.getId()) {
                                // The break right after removal stops the for-each before its
                                // iterator advances past the change.
                                this.activity.marks.remove(mark);
                                break;
                            }
                        }
                        // The selection is clamped to the new last index: selection 4 with 4 marks
                        // left becomes 3, and with no marks left it becomes -1.
                        if (this.activity.marks.size() <=
                                this.activity.adapter.getSelection()){
                            this.activity.adapter.setSelection(this.activity.marks.size() - 1);
                        }

                        if (this.activity.marks.size() == 0){
                            this.activity.emptyView.setVisibility(View.VISIBLE);
                            this.activity.marksListView.setVisibility(View.GONE);
                        }else if (MarkInfoActivity.getInstance() != null) {
                            int position = this.activity.adapter.getSelection();
                            if ((position >= 0)
                                && (position < this.activity.marks.size())) {
                                MarkInfoActivity.getInstance().showMark(
                                        this.activity.marks.get(position),
                                        position != 0,
                                        position + 1 < this.activity.marks.size());
                            } else {
                                // An out-of-range selection returns before the adapter is
                                // notified.
                                return;
                            }

                        }
                        break;
                    }
                    if (this.activity.adapter != null) {
                        this.activity.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
