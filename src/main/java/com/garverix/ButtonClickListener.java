package com.garverix;

import android.view.View;

/**
 * The buttons of the mark info screen: read-only toggle, address query, previous / next, and the
 * toolbar's back, save, return-to-map and delete. Steps that would lose an edited remark ask
 * first.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final MarkInfoActivity activity;

    ButtonClickListener(MarkInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_markinfo_readonly:
            activity.toggleReadOnly();
            break;
        case R.id.iv_markinfo_queryaddr:
            activity.queryAddress();
            break;
        case R.id.bt_markinfo_switcher_left:
            if (activity.hasChanges()) {
                activity.handleAction(MarkInfoAction.PREV_MARK);
            } else {
                MarkInfoActivity.listener.onPreviousMark();
            }
            break;
        case R.id.bt_markinfo_switcher_right:
            if (activity.hasChanges()) {
                activity.handleAction(MarkInfoAction.NEXT_MARK);
            } else {
                MarkInfoActivity.listener.onNextMark();
            }
            break;
        case R.id.rl_toolbar_back:
            if (activity.hasChanges()) {
                activity.handleAction(MarkInfoAction.CLOSE_ACTIVITY);
            } else {
                activity.closeActivity();
            }
            break;
        case R.id.rl_toolbar_save:
            activity.pendingAction = MarkInfoAction.TOOLBAR_SAVE;
            activity.saveRemark();
            break;
        case R.id.rl_toolbar_returnmap:
            activity.returnToMap();
            break;
        case R.id.rl_toolbar_delete:
            activity.confirmDelete();
            break;
        default:
            break;
        }
    }
}
