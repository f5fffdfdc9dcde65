/*
 * Handles the title bar back button and the left and right switchers of the track info page. On
 * the base info tab the switchers move to the previous or next track through the edit page; on
 * other tabs they change tab by one index.
 */
package com.garverix;

import android.view.View;

final class TrackInfoSwitchClick implements View.OnClickListener
{
	private TrackInfoActivity curActivity = null;

	TrackInfoSwitchClick(TrackInfoActivity activity)
	{
		curActivity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.bt_titlebar_left:
				switch (curActivity.getCurrentTab())
				{
					case BaseInfo:
						// On the base info tab, going back is cancelled when the edit page's
						// confirmLeave returns false.
						if (!TrackEditActivity.getInstance().confirmLeave()) return;
						break;
						default:
							break;
				}
				MainActivity.getInstance().goBack();
				break;
			case R.id.bt_trackinfo_switcher_left:
				if (curActivity.getCurrentTab() == TrackInfoTab.BaseInfo)
				{
					if (TrackEditActivity.getInstance() != null)
					{
						TrackEditActivity.getInstance().navigate(false);
					}
				}
				else curActivity.switchTab(curActivity.curTabIndex - 1);
				break;
			case R.id.bt_trackinfo_switcher_right:
				if (curActivity.getCurrentTab() == TrackInfoTab.BaseInfo)
				{
					if (TrackEditActivity.getInstance() != null)
					{
						TrackEditActivity.getInstance().navigate(true);
					}
				}
				else curActivity.switchTab(curActivity.curTabIndex + 1);
				break;
				default:
					break;
			}
	}
}
