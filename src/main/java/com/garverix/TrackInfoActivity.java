package com.garverix;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.views.TabSwitcher;
import com.views.TitleBar;

/**
 * The TRACKINFO page: embeds the track edit and statistics activities as tabs. Its switchers step
 * through the tracks on the edit tab and through the tabs otherwise, and fade out 2 s after the
 * last touch.
 */
public class TrackInfoActivity extends ActivityGroup {

	/**
	 * Set when the page is constructed and cleared in onDestroy; null whenever no page exists, so
	 * callers must check it.
	 */
	private static TrackInfoActivity instance = null;

	int curTabIndex = 0;
	TabSwitcher tabSwitcher;
	View leftSwitcher;
	View rightSwitcher;
	Handler handler = new Handler();
	Runnable hideSwitcherTask = new TrackInfoHideTask(this);
	private Runnable fadeSwitcherTask = new TrackInfoFadeTask(this);
	private View.OnClickListener clickListener = new TrackInfoSwitchClick(this);
	private FrameLayout tabContent;

	public TrackInfoActivity() {
		instance = this;
	}

	public static TrackInfoActivity getInstance() {
		return instance;
	}

	/**
	 * Shows this page again as it was left.
	 */
	public final void resumeTrackInfo() {
		MainActivity.getInstance().showPage(PageType.TRACKINFO);
	}

	public final TrackInfoTab getCurrentTab() {
		// curTabIndex is only ever set from a tab's ordinal, so this lookup stays in range.
		return TrackInfoTab.values()[curTabIndex];
	}

	/**
	 * Shows the tab at index; an index outside the tabs does nothing.
	 */
	final void switchTab(int index) {
		if (index >= 0 && index < TrackInfoTab.values().length) {
			showTab(TrackInfoTab.values()[index]);
		}
	}

	/**
	 * Embeds the tab's activity. The edit tab gets this page's extras (NewTrack, UpdateTrack,
	 * TrackList, Position); the statistics tab gets NewTrack, UpdateTrack and the track the edit
	 * tab shows as TrackInfo, and is created anew for it.
	 */
	final void showTab(TrackInfoTab tab) {
		Intent intent;
		if (tab == TrackInfoTab.BaseInfo) {
			intent = new Intent(this, TrackEditActivity.class);
			// All of this page's extras are passed on unchanged to the edit tab.
			intent.putExtras(getIntent());
			tabSwitcher.check(R.id.bt_switcher_baseinfo);
		} else {
			intent = new Intent(this, TrackStatisticsActivity.class);
			intent.putExtra("NewTrack", getIntent().getBooleanExtra("NewTrack", false));
			intent.putExtra("UpdateTrack", getIntent().getBooleanExtra("UpdateTrack", false));
			// Before the edit tab was ever created, the statistics tab gets no TrackInfo extra.
			if (TrackEditActivity.getInstance() != null) {
				intent.putExtra("TrackInfo", TrackEditActivity.getInstance().trackInfo);
			}
			// With CLEAR_TOP the local activity manager destroys the running statistics activity
			// and starts it again, so it shows the track chosen now rather than the first one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tabSwitcher.check(R.id.bt_switcher_statistics);
		}
		// Set before showSwitchers, which reads the current tab.
		curTabIndex = tab.ordinal();
		// The tab's name is its id in the local activity manager, so each tab has one embedded
		// activity.
		View view = getLocalActivityManager().startActivity(tab.toString(), intent)
				.getDecorView();
		// Only one tab's view is ever inside the content frame.
		tabContent.removeAllViews();
		tabContent.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showSwitchers();
	}

	/**
	 * Shows the switchers that have somewhere to go and restarts the 2 s before they fade.
	 */
	final void showSwitchers() {
		// Both pending tasks go, so a timer from an earlier touch cannot fade or hide the arrows
		// just shown.
		handler.removeCallbacks(fadeSwitcherTask);
		handler.removeCallbacks(hideSwitcherTask);
		boolean hasLeft;
		boolean hasRight;
		if (getCurrentTab() == TrackInfoTab.BaseInfo) {
			TrackEditActivity edit = TrackEditActivity.getInstance();
			// On the edit tab the arrows step through tracks. Each shows only where the edit
			// activity has a track to go to, and neither shows while that activity does not exist.
			hasLeft = edit != null && edit.hasTrack(false);
			hasRight = edit != null && edit.hasTrack(true);
		} else {
			// Elsewhere they step through tabs; with two tabs the statistics tab shows only the
			// left arrow.
			hasLeft = curTabIndex > 0;
			hasRight = curTabIndex < TrackInfoTab.values().length - 1;
		}
		// INVISIBLE, not GONE, keeps the arrows' space so the layout does not shift.
		leftSwitcher.setVisibility(hasLeft ? View.VISIBLE : View.INVISIBLE);
		rightSwitcher.setVisibility(hasRight ? View.VISIBLE : View.INVISIBLE);
		// Each call restarts the 2000 ms before the fade.
		handler.postDelayed(fadeSwitcherTask, 2000L);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only a touch down counts, so a drag does not keep restarting the timer; the event still
		// reaches the views.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showSwitchers();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_info);

		TitleBar titleBar = (TitleBar) findViewById(R.id.tb_trackinfo_titlebar);
		titleBar.inflateLayout(R.layout.titlebar);
		// The back button and both arrows share one listener.
		titleBar.setLeftClickListener(clickListener);
		titleBar.setLeftBackground(R.drawable.titlebar_back_button_bg);
		((Button) findViewById(R.id.bt_titlebar_left)).setText(R.string.pub_back);
		titleBar.setRightVisibility(View.INVISIBLE);
		titleBar.setTitleText(R.string.trackinfo_title);

		tabSwitcher = (TabSwitcher) findViewById(R.id.ts_trackinfo_switcher);
		tabSwitcher.setViewClickListener(new TrackInfoSwitchListener(this));
		leftSwitcher = findViewById(R.id.bt_trackinfo_switcher_left);
		rightSwitcher = findViewById(R.id.bt_trackinfo_switcher_right);
		leftSwitcher.setOnClickListener(clickListener);
		rightSwitcher.setOnClickListener(clickListener);
		tabContent = (FrameLayout) findViewById(R.id.fl_trackinfo_content);

		// The page always opens on the edit tab.
		showTab(TrackInfoTab.BaseInfo);
	}

	@Override
	protected void onDestroy() {
		// Pending tasks are dropped so none runs after the page is gone.
		handler.removeCallbacks(fadeSwitcherTask);
		handler.removeCallbacks(hideSwitcherTask);
		instance = null;
		super.onDestroy();
	}
}
