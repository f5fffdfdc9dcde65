package com.garverix;

import com.garverix.data.WayMark;

final class MarkInfoNavListener implements ExpanderListener
{
	private WayMarkItemClickListener activity = null;

	MarkInfoNavListener(WayMarkItemClickListener paramWayMarkItemClickListener)
	{
		activity = paramWayMarkItemClickListener;
	}

	/**
	 * Moves only if a previous item exists. The flags passed to showMark tell whether a previous
	 * and a next item remain, e.g. index 1 of 3 gives false, true.
	 */
	@Override
	public final void onPreviousMark()
	{
		int curIndex = activity.activity.adapter.getSelection();
		if ((curIndex >= 0) && (curIndex < activity.activity.marks.size())
				&& (curIndex > 0))
		{
			activity.activity.adapter.setSelection(curIndex - 1);
			if (MarkInfoActivity.getInstance() != null)
			{
				MarkInfoActivity.getInstance().showMark(
						(WayMark) activity.activity.marks.get(curIndex - 1), (curIndex
								- 1 != 0),
						(curIndex - 1 + 1 < activity.activity.marks.size()));
			}
		}
	}

	/**
	 * Moves only if a next item exists, so the last index stays put.
	 */
	@Override
	public final void onNextMark()
	{
		int curIndex = activity.activity.adapter.getSelection();
		if ((curIndex >= 0) && (curIndex < activity.activity.marks.size())
				&& (curIndex + 1 < activity.activity.marks.size()))
		{
			activity.activity.adapter.setSelection(curIndex + 1);
			if (MarkInfoActivity.getInstance() != null)
			{
				MarkInfoActivity.getInstance().showMark(
						(WayMark) activity.activity.marks.get(curIndex + 1), (curIndex
								+ 1 != 0),
						(curIndex + 1 + 1 < activity.activity.marks.size()));
			}
		}
	}

	/**
	 * Redraws the selected mark when the index is valid; nothing happens with no activity or an
	 * out-of-range selection.
	 */
	@Override
	public final void onActivityCreated()
	{
		if (MarkInfoActivity.getInstance() != null)
		{
			int curIndex = activity.activity.adapter.getSelection();
			if ((curIndex >= 0) && (curIndex < activity.activity.marks.size()))
			{
				MarkInfoActivity.getInstance().showMark(
						(WayMark) activity.activity.marks.get(curIndex),
						(curIndex != 0),
						(curIndex + 1 < activity.activity.marks.size()));
			}
		}
	}
}
