package com.garverix;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garverix.data.PhotoMark;
import com.garverix.data.PictureDataSource;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.view.PopupToolbar;
import com.views.TabSwitcher;

/**
 * The marks page: the way-mark list, the photo grid, one picture full screen or a mark's info,
 * each an activity embedded in the content area by view mode; the switcher moves between the list
 * and the grid, and the main screen's popup toolbar serves the two picture modes.
 */
public class MarkActivity extends ActivityGroup {
    private static final int[] TOOLBAR_ITEMS = { R.id.rl_toolbar_setting, R.id.rl_toolbar_photomark,
            R.id.rl_toolbar_delete, R.id.rl_toolbar_share, R.id.rl_toolbar_slide, R.id.rl_toolbar_returnmap,
            R.id.rl_toolbar_note, R.id.rl_toolbar_leftrotate, R.id.rl_toolbar_rightrotate, R.id.rl_toolbar_mode };

    private static MarkActivity instance = null;

    PopupToolbar toolbar;
    private TabSwitcher switcher;
    private FrameLayout contentView;
    private ViewMode viewMode = null;
    /** The track whose marks the list and the grid show. */
    private String trackTime;
    private final View.OnClickListener toolbarListener = new ToolbarClickListener(this);
    private final Handler handler = new Handler();

    public MarkActivity() {
        instance = this;
    }

    public static MarkActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark);
        contentView = (FrameLayout) findViewById(R.id.fl_mark_content);
        switcher = (TabSwitcher) findViewById(R.id.ts_mark_switcher);
        switcher.setViewClickListener(new SwitcherClickListener(this));
        toolbar = MainActivity.getInstance().getToolbar();
        trackTime = App.getInstance().getTrackRecorder().getCurTrackTime();
        setViewMode(ViewMode.WayMark);
    }

    /** The page shows the current track: when another track has become current, its list is read anew. */
    @Override
    protected void onResume() {
        super.onResume();
        String current = App.getInstance().getTrackRecorder().getCurTrackTime();
        if (current == null ? trackTime != null : !current.equals(trackTime)) {
            trackTime = current;
            getLocalActivityManager().destroyActivity(ViewMode.WayMark.name(), true);
            getLocalActivityManager().destroyActivity(ViewMode.PictureGird.name(), true);
            setViewMode(ViewMode.WayMark);
        } else if (viewMode == ViewMode.PictureGird) {
            toolbar.show(true);
        }
    }

    /** The toolbar belongs to the main screen, so it goes when another page is shown. */
    @Override
    protected void onPause() {
        toolbar.hide(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode mode) {
        Class<?> pageClass;
        switch (mode) {
        case Picture:
            pageClass = PictureViewActivity.class;
            break;
        case PictureGird:
            pageClass = PictureListActivity.class;
            break;
        case MarkInfo:
            pageClass = MarkInfoActivity.class;
            break;
        default:
            pageClass = WayMarkListActivity.class;
        }
        showView(mode, new Intent(this, pageClass));
    }

    /**
     * Embeds the mode's activity. The picture viewer and the mark info are closed when left, so
     * they let go of their pictures and listeners; the list and the grid are kept.
     */
    final void showView(ViewMode mode, Intent intent) {
        if (viewMode == ViewMode.Picture && mode != ViewMode.Picture) {
            getLocalActivityManager().destroyActivity(ViewMode.Picture.name(), true);
        }
        if (viewMode == ViewMode.MarkInfo && mode != ViewMode.MarkInfo) {
            getLocalActivityManager().destroyActivity(ViewMode.MarkInfo.name(), true);
        }
        viewMode = mode;
        updateToolbar();
        switcher.setVisibility(mode == ViewMode.Picture ? View.GONE : View.VISIBLE);
        if (mode == ViewMode.WayMark) {
            switcher.check(R.id.bt_switcher_waymark);
        } else if (mode == ViewMode.PictureGird) {
            switcher.check(R.id.bt_switcher_photo);
        }
        View view = getLocalActivityManager().startActivity(mode.name(), intent).getDecorView();
        contentView.removeAllViews();
        contentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        view.requestFocus();
    }

    /** The grid and the picture viewer get their own items in the toolbar; the other modes hide it. */
    private void updateToolbar() {
        toolbar.setEventListener(null);
        if (viewMode != ViewMode.PictureGird && viewMode != ViewMode.Picture) {
            toolbar.hide(false);
            return;
        }
        toolbar.setLayout(this, viewMode == ViewMode.Picture ? R.layout.picture_popuptoolbar_toolbar
                : R.layout.picturegrid_popuptoolbar_toolbar);
        for (int id : TOOLBAR_ITEMS) {
            toolbar.setOnItemClickListener(id, toolbarListener);
        }
        // The viewer shows the toolbar itself, together with its other controls.
        if (viewMode == ViewMode.PictureGird) {
            toolbar.show(true);
        }
    }

    /** Opens the picture at the index of the list full screen. */
    public void showPicture(PictureDataSource photos, int index) {
        setViewMode(ViewMode.Picture);
        PictureViewActivity.getInstance().setPhotos(photos, index);
    }

    /** Shows the pictures of the list one after another, from the first. */
    public void startSlideshow(PictureDataSource photos) {
        showView(ViewMode.Picture, new Intent(this, PictureViewActivity.class).putExtra("slideshow", true));
        PictureViewActivity.getInstance().setPhotos(photos, 0);
    }

    /** Leaves the picture for the map page, which focuses on the picture's mark. */
    public void returnToMap(PhotoMark mark) {
        setViewMode(ViewMode.PictureGird);
        MainActivity.getInstance().showPage(PageType.MAP);
        TrackMapActivity.getInstance().focusMark(mark);
    }

    /** Selects the mark in the way-mark list or the photo grid, and scrolls to it. */
    public void selectMark(TrackMark mark) {
        if (mark instanceof WayMark) {
            WayMarkListActivity list = (WayMarkListActivity) getLocalActivityManager()
                    .getActivity(ViewMode.WayMark.name());
            for (int i = 0; list != null && i < list.marks.size(); i++) {
                if (list.marks.get(i).getId() == mark.getId()) {
                    list.adapter.setSelection(i);
                    list.adapter.notifyDataSetChanged();
                    list.marksListView.setSelection(i);
                }
            }
        } else if (mark instanceof PhotoMark) {
            PictureListActivity grid = (PictureListActivity) getLocalActivityManager()
                    .getActivity(ViewMode.PictureGird.name());
            for (int i = 0; grid != null && grid.photoAdapter != null && i < grid.photoAdapter.getCount(); i++) {
                if (grid.photoAdapter.getMark(i).getId() == mark.getId()) {
                    grid.gridView.setSelectedIndex(i);
                    grid.gridView.scrollToVisible(i);
                }
            }
        }
    }

    /** The mark info that a child opens is shown here, in its own view mode. */
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getClassName().equals(MarkInfoActivity.class.getName())) {
            handler.post(new MarkViewModeTask(this, ViewMode.MarkInfo, intent));
            return;
        }
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    /** A mark info or picture viewer that closes itself gives way to the list it came from. */
    @Override
    public void finishFromChild(Activity child) {
        if (child instanceof MarkInfoActivity) {
            handler.post(new MarkViewModeTask(this, ViewMode.WayMark, new Intent(this, WayMarkListActivity.class)));
        } else if (child instanceof PictureViewActivity) {
            handler.post(new MarkViewModeTask(this, ViewMode.PictureGird, new Intent(this, PictureListActivity.class)));
        } else {
            super.finishFromChild(child);
        }
    }

    /** In the picture modes the menu key shows or hides the toolbar. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && (viewMode == ViewMode.PictureGird || viewMode == ViewMode.Picture)) {
            if (toolbar.isShowing()) {
                toolbar.hide(true);
            } else {
                toolbar.show(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
