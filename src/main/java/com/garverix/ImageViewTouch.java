/*
 * Image view for PictureViewActivity that maps D-pad keys to panning and paging. Until lockKeys is
 * called, the four arrow keys go straight to the base class. Once keys are locked, up and down
 * pan, while left and right either pan or step to the neighbouring image. The center key returns
 * the shown image's URI when the activity was opened to pick one.
 */
package com.garverix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.calnelio.ImageItem;
import com.calnelio.ImageViewTouchBase;

class ImageViewTouch extends ImageViewTouchBase {
	private long nextKeyTime;
	private final PictureViewActivity activity;
	private boolean keyLocked;

	public ImageViewTouch(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// The cast requires the view to be hosted by PictureViewActivity.
		this.activity = ((PictureViewActivity) context);
	}

	protected final void scrollByDelta(float dx, float dy) {
		super.moveBy(dx, dy);
		center(true, true);
	}

	public final void lockKeys() {
		this.keyLocked = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (this.activity.stopped)
		{
			return false;
		}
		// This range covers up, down, left and right but not center, so center always reaches the
		// switch.
		if (!this.keyLocked && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			return super.onKeyDown(keyCode, event);
		}

		// -2 means the shown image does not change
		int nIndex = -2;
		try
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (this.activity.isPickIntent())
				{
					ImageItem image = this.activity.photos.getItem(this.activity.currentIndex);
					this.activity.setResult(Activity.RESULT_OK, new Intent().setData(image.getUri()));
					this.activity.finish();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// A scale above 1, or a press before nextKeyTime, pans by 20 instead of paging; a
				// page step blocks further paging for 500 ms.
				if (!(getScale() <= 1.0F) || event.getEventTime() < this.nextKeyTime)
				{
					moveBy(20.0F, 0.0F);
					center(true, false);
				}
				else
				{
					nIndex = this.activity.currentIndex - 1;
					this.nextKeyTime = (event.getEventTime() + 500L);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (!(getScale() <= 1.0F) || event.getEventTime() < this.nextKeyTime)
				{
					moveBy(-20.0F, 0.0F);
					center(true, false);
				}
				else
				{
					nIndex = this.activity.currentIndex + 1;
					this.nextKeyTime = (event.getEventTime() + 500L);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				moveBy(0.0F, 20.0F);
				center(false, true);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				moveBy(0.0F, -20.0F);
				center(false, true);
				return true;
			}
		}
		finally
		{
			// The finally block applies the page change on every exit path. Example: at index 0 a
			// left press gives -1, which is out of range and only recenters; -2 leaves everything
			// as it is.
			if ((nIndex < 0) || (nIndex >= activity.photos.getCount()))
			{
				if (nIndex != -2)
				{
					center(true, true);
				}
			}
			else
			{
				synchronized (activity)
				{
					activity.setViewMode(1);
					activity.setImage(nIndex, true);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
