/*
 * Moves the selection of the way mark list one step back or forward and shows the newly selected
 * mark on the mark info page when that page exists. The two booleans passed to showMark tell
 * whether a previous and a next mark exist around the shown one.
 */
package com.garverix;

import com.garverix.data.WayMark;

final class MarkInfoNavListener implements ExpanderListener
{
	private WayMarkItemClickListener itemClickListener = null;

	MarkInfoNavListener(WayMarkItemClickListener itemClickListener)
	{
		this.itemClickListener = itemClickListener;
	}

	@Override
	public final void onPreviousMark()
	{
		int curIndex = itemClickListener.activity.adapter.getSelection();
		// Moving back needs a valid index above zero: with 3 marks and selection 2, the selection
		// becomes 1 and both neighbours exist.
		if ((curIndex >= 0) && (curIndex < itemClickListener.activity.marks.size())
				&& (curIndex > 0))
		{
			itemClickListener.activity.adapter.setSelection(curIndex - 1);
			if (MarkInfoActivity.getInstance() != null)
			{
				MarkInfoActivity.getInstance().showMark(
						itemClickListener.activity.marks.get(curIndex - 1), (curIndex
								- 1 != 0),
						(curIndex - 1 + 1 < itemClickListener.activity.marks.size()));
			}
		}
	}

	@Override
	public final void onNextMark()
	{
		int curIndex = itemClickListener.activity.adapter.getSelection();
		// Moving forward needs index + 1 inside the list: with 3 marks, selection 2 stays where it
		// is.
		if ((curIndex >= 0) && (curIndex < itemClickListener.activity.marks.size())
				&& (curIndex + 1 < itemClickListener.activity.marks.size()))
		{
			itemClickListener.activity.adapter.setSelection(curIndex + 1);
			if (MarkInfoActivity.getInstance() != null)
			{
				MarkInfoActivity.getInstance().showMark(
						itemClickListener.activity.marks.get(curIndex + 1), (curIndex
								+ 1 != 0),
						(curIndex + 1 + 1 < itemClickListener.activity.marks.size()));
			}
		}
	}

	@Override
	public final void onActivityCreated()
	{
		// Shows the current selection when the info page is created; nothing is shown when the
		// selection is negative or out of range.
		if (MarkInfoActivity.getInstance() != null)
		{
			int curIndex = itemClickListener.activity.adapter.getSelection();
			if ((curIndex >= 0) && (curIndex < itemClickListener.activity.marks.size()))
			{
				MarkInfoActivity.getInstance().showMark(
						itemClickListener.activity.marks.get(curIndex),
						(curIndex != 0),
						(curIndex + 1 < itemClickListener.activity.marks.size()));
			}
		}
	}
}
