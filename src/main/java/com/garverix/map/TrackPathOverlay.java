/*
 * Draws the recorded track as red line segments between consecutive GeoPoints. Every point is
 * projected again with the MapView's current projection on each draw, so the line follows panning
 * and zooming. While TrackMapActivity reports active recording and supplies a screen point, a
 * dashed line is also drawn from the last point to that pixel. Points come only from addPoint and
 * are removed by clearPoints or release. After release the paint and the list are null, so the
 * overlay must not be drawn or added to again.
 */
package com.garverix.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.garverix.TrackMapActivity;

import java.util.ArrayList;

/**
 * TrackPathOverlay - 跟踪到的路线
 */
public final class TrackPathOverlay extends Overlay {
	private ArrayList points = null;
	private Point startPoint = null, endPoint = null;
	private Paint paint = null;
	private Projection projection = null;
	private int viewHeight = 0, viewWidth = 0;

	public TrackPathOverlay() {
		if (paint == null) {
			// An alpha of 192 out of 255 makes the line about three quarters opaque.
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAlpha(192);
		}

		points = new ArrayList();
		startPoint = new Point();
		endPoint = new Point();
	}

	/**
	 * 清除跟踪的点
	 */
	public final void clearPoints() {
		points.clear();
	}

	public final void addPoint(GeoPoint point) {
		points.add(point);
	}

	public final int getPointCount() {
		return points.size();
	}

	public final void release() {
		startPoint = null;
		endPoint = null;
		paint = null;
		if (points != null) {
			points.clear();
		}
		points = null;
	}

    @Override
    public final boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        super.draw(canvas, mapView, shadow, when);
        // Saving here and restoring at the end keeps canvas changes from reaching other overlays.
        canvas.save();
        // draw polyline
        projection = mapView.getProjection();
        viewHeight = mapView.getHeight();
        viewWidth = mapView.getWidth();
        
        int size = points.size();

        // Each pass draws the segment from point i to point i+1, so a list with fewer than two
        // points draws no segments.
        for (int i = 0; i < size - 1; i++) {
        	// A point whose latitude and longitude are both 0 is skipped, along with both segments
        	// that touch it, which leaves a gap in the line.
        	if ((((GeoPoint) points.get(i)).getLatitudeE6() != 0 || ((GeoPoint) points.get(i)).getLongitudeE6() != 0)
        			&& (((GeoPoint) points.get(i + 1)).getLatitudeE6() != 0 || ((GeoPoint) points.get(i + 1)).getLongitudeE6() != 0)){
        		projection.toPixels((GeoPoint) points.get(i), startPoint);
        		projection.toPixels((GeoPoint) points.get(i + 1), endPoint);
        		// A segment is drawn when either end is inside the view, when the start lies
        		// beyond the right or bottom edge, or when the end lies beyond the right or bottom
        		// edge while some coordinate is negative. With a width of 480, a segment from
        		// (-50,100) to (500,100) is drawn because it crosses the whole view, while one
        		// from (-50,-20) to (-10,-5) is skipped.
        		if ((startPoint.x >= 0 
        				&& startPoint.x <= viewWidth
        				&& startPoint.y >= 0 
        				&& startPoint.y <= viewHeight)
        				|| (endPoint.x >= 0 
        						&& endPoint.x <= viewWidth
        						&& endPoint.y >= 0 
        						&& endPoint.y <= viewHeight) 
        						|| startPoint.x > viewWidth || startPoint.y > viewHeight
        						|| ((endPoint.x > viewWidth || endPoint.y > viewHeight)
        								&& (startPoint.x < 0 || startPoint.y < 0 || endPoint.x < 0 || endPoint.y < 0))
        						) {
        			// Segments whose two ends fall on the same pixel are not drawn.
        			if ((Math.abs(endPoint.x - startPoint.x) > 0) || (Math.abs(endPoint.y - startPoint.y) > 0)) {
        				// fill path
        				paint.setStrokeWidth(6);
        				canvas.drawLine(startPoint.x, startPoint.y,
        						endPoint.x, endPoint.y, paint);
        				// fill node
        				paint.setStrokeWidth(3);
        				// A small dot marks each end point on top of the line.
        				canvas.drawCircle(endPoint.x, endPoint.y, 1, paint);
        			}
        		}
        	}
        }

        int last = size - 1;
        // The dashed line needs at least one point, and the last point must not be at 0,0.
        if (points != null 
        		&& last >= 0 
        		&& (((GeoPoint)points.get(last)).getLatitudeE6() != 0 || ((GeoPoint)points.get(last)).getLongitudeE6() != 0)
        ){
        	// last position
        	projection.toPixels((GeoPoint)points.get(last), endPoint);
        	float startX = endPoint.x; //上次GPS最后坐标 X
        	float startY = endPoint.y; //上次GPS最后坐标 Y

        	if (TrackMapActivity.getInstance() != null && TrackMapActivity.getInstance().isRecordingActive()) {
        		// The array is read as [x, y] in screen pixels, and null skips the dashed line.
        		float[] pixels = TrackMapActivity.getInstance().getScreenPoint();
        		if(pixels != null) {
        			DashPathEffect pe = new DashPathEffect(new float[]{5F, 5F, 5F, 5F}, 1F);
        			// The dash pattern is 5 pixels on and 5 off. The path effect is cleared again
        			// straight after, so the solid segments on the next draw are not dashed.
        			paint.setPathEffect(pe);
        			paint.setStrokeWidth(6);
        			canvas.drawLine(startX, startY, pixels[0], pixels[1] , paint);
        			paint.setPathEffect(null);
        		}
        	}
        }

        canvas.restore();
        return true;
    }
}
