/*
 * Custom view that draws a compass dial bitmap, rotated by the negated azimuth, around a point
 * read from dimension resources. A thread started with the view calls postInvalidate about every
 * millisecond, so a value passed to setAzimuth appears on the next frame without the caller
 * invalidating the view.
 */
package com.garverix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

class CompassView extends View implements Runnable {
	private Bitmap compassBitmap;
	private float azimuth = 0;
	private int bitmapWidth;
	private int bitmapHeight;
	private int offsetX;
	private int offsetY;
	private Matrix matrix = new Matrix();
	final Thread thread = new Thread(this);

	public CompassView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		compassBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.speed_compass);
		bitmapWidth = compassBitmap.getWidth();
		bitmapHeight = compassBitmap.getHeight();
		
		offsetX = (int) context.getResources().getDimension(R.dimen.tran_x);
		offsetY = (int) context.getResources().getDimension(R.dimen.tran_y);
		
		// The thread starts in the constructor and only stops when it is interrupted, which the
		// activity does when it is destroyed.
		thread.start();
	}

	public final void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		canvas.translate(this.offsetX, this.offsetY);
		// Translating before rotating makes the offset point the pivot; negating azimuth turns the
		// dial the other way, so an azimuth of 90 rotates it 90 degrees counter-clockwise.
		canvas.rotate(-azimuth);

		// Half-size offsets center the bitmap on the pivot; a 200 by 200 bitmap is drawn from
		// (-100, -100).
		canvas.drawBitmap(compassBitmap, -bitmapWidth / 2, -bitmapHeight / 2,
				null);

		canvas.restore();
	}

	@Override
	public void run() {
		while (Thread.currentThread() != null && !Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(1); // delay 1ms;
			} catch (InterruptedException e) {
				// Sleep clears the interrupt flag when it throws, so the flag is set again, which
				// ends the loop after one more postInvalidate.
				Thread.currentThread().interrupt();
			}

			postInvalidate();
		}
	}
}
