/*
 * Draws the device's position on a MapView as a blinking marker inside an accuracy circle, and
 * turns the marker toward a heading when one is known. The constructor and updateLocation store
 * the position in microdegrees, the accuracy and a filtered GPS bearing. draw combines that
 * bearing with the compass heading from CompassHeadingSource and the orientation mode from
 * TrackMapActivity into screenBearing. It then picks one of four preloaded icons or a rotated
 * copy, and records the marker's pixel position and size. onTap reuses that position and the last
 * projection. After release, draw and updateLocation must not be called again.
 */
package com.garverix.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.location.Location;
import android.view.Surface;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.garverix.App;
import com.garverix.BearingFilter;
import com.garverix.R;
import com.garverix.TrackMapActivity;
import com.garverix.sensor.CompassHeadingSource;
import com.garverix.utils.LogCategory;

public final class LocationOverlay extends Overlay {

	/**
	 * Position in microdegrees, rebuilt on each updateLocation; draw projects it into pixelPoint.
	 */
	private GeoPoint location;
	private boolean followHeading;
	/**
	 * Degrees. Holds the raw GPS bearing from the constructor, then the filtered value after each
	 * updateLocation.
	 */
	private float bearing;
	/**
	 * Metres; the circle is drawn only when this is below 1000.
	 */
	private float accuracy;                  // 精度

	private Point pixelPoint;                // 当前点的象素坐标
	private Paint paint = new Paint();
	private Projection projection = null;    // 地图投影

	private int markerWidth;
	private int markerHeight;
	private float accuracyPixels = 0;        // 精度对应的象素数

	private VisibilityListener tapListener = null;
	/**
	 * true selects the first icon of the pair in use, false the second.
	 */
	private boolean iconFlipState = false;   // 闪烁状态
	private long lastToggleTime;             // 闪烁计时

	/**
	 * Angle the cached rotated bitmaps were made for; a new angle must differ by more than 10
	 * degrees to rebuild them.
	 */
	private float lastRotation = 0;          // 新的转动角度保存
	private Bitmap rotatedIcon;
	private Bitmap rotatedAltIcon;
	private long lastRotateTime;             // 最后转动是的计时

	/**
	 * -1 means no usable direction, which selects the unrotated pair.
	 */
	private float screenBearing = 0;         // 屏幕方向（北为0度，顺时针数值为0~360）

	/**
	 * Indices 0 and 1 are rotated to screenBearing; 2 and 3 are drawn as they are when there is no
	 * direction.
	 */
	private int[] iconIds = new int[] { R.drawable.icon_loc_light,
			R.drawable.icon_loc_normal, R.drawable.icon_locr_light,
			R.drawable.icon_locr_normal };

	private Bitmap[] markerIcons = null;
	private Bitmap currentIcon = null;
	private Context context = null;
	private Matrix rotationMatrix = null;
	private float lastDisplayBearing = 0; // 上一次显示GPS轨迹时的方位（北为0度，顺时针数值为0~360）
	/**
	 * Set so that compassHeading minus this equals the latest GPS-derived bearing; later compass
	 * changes then turn the marker from there.
	 */
	private float rotationOffset = 0;   // 旋转固定角度（北为0度，顺时针数值为0~360）
	private float compassHeading = 0;   // 指南针方向

	// 方向滤波。GPS的heading不够稳定，需要滤波
	private BearingFilter headingFilter = null;
	private BearingFilter positionFilter = null;

	/**
	 * Compares raw degree values, e.g. 30 and 150 differ by 120, which counts as large.
	 */
	private static boolean isLargeTurn (float baseBearing, float bearing) {
		float diff = Math.abs (baseBearing - bearing);

		if (diff > 90) { // 跳跃检测，90度认为足够大
			return true;
		}else {
			return false;
		}
	}

	public LocationOverlay (Context ctx, Location loc, boolean followheading) {
		pixelPoint = new Point ();
		context = ctx;
		followHeading = followheading;
		// Multiplying by 1E6 and casting truncates to whole microdegrees, e.g. 39.9087654 becomes
		// 39908765.
		location = new GeoPoint ((int) (loc.getLatitude () * 1E6), (int) (loc.getLongitude () * 1E6));
		accuracy = loc.getAccuracy ();
		bearing = loc.getBearing (); // gps方向

		// Must run before updateLocation or draw, which use the filters, the matrix and the icons
		// it creates.
		loadIcons ();
	}

	private void loadIcons () {
		markerIcons = new Bitmap[iconIds.length];
		rotationMatrix = new Matrix ();
		headingFilter = new BearingFilter ();
		positionFilter = new BearingFilter ();
		for (int i = 0; i < iconIds.length; i += 1) {
			Bitmap bitmap = BitmapFactory.decodeResource (context.getResources (), iconIds[i]);
			markerIcons[i] = bitmap;
		}
	}

	/**
	 * Frees only the rotated copies so that draw rebuilds them; markerIcons are left alone.
	 */
	private void recycleRotatedIcons () {
		if (rotatedIcon != null) {
			if (!rotatedIcon.isRecycled ()) {
				rotatedIcon.recycle ();
			}
			rotatedIcon = null;
		}
		if (rotatedAltIcon != null) {
			if (!rotatedAltIcon.isRecycled ()) {
				rotatedAltIcon.recycle ();
			}
			rotatedAltIcon = null;
		}
	}

	// 释放资源
	public final void release () {
		if (headingFilter != null) {
			headingFilter.reset ();
			headingFilter = null;
		}
		if (positionFilter != null) {
			positionFilter.reset ();
			positionFilter = null;
		}

		paint = null;
		pixelPoint = null;

		recycleRotatedIcons ();

		if (currentIcon != null) {
			currentIcon.recycle ();
			currentIcon = null;
		}

		if (markerIcons != null) {
			for (int i = 0; i < markerIcons.length; i++) {
				// 释放图片
				markerIcons[i].recycle ();
				markerIcons[i] = null;
			}

			markerIcons = null;
		}

		if (rotationMatrix != null) {
			rotationMatrix = null;
		}

	}

	public final void updateLocation (Location loc, boolean followHead) {
		followHeading = followHead;
		location = new GeoPoint ((int) (loc.getLatitude () * 1E6), (int) (loc.getLongitude () * 1E6));
		accuracy = loc.getAccuracy ();

		// 提供的方向不够稳定，需要平滑滤波
		headingFilter.add ((double) loc.getBearing ());

		// bearing is read back from the filter after the new sample, so it follows the filter
		// rather than this fix's raw bearing.
		bearing = headingFilter.averageAsFloat ();

		// 不跟随方向时旋转角度重置为0
		if (!followHead) {
			// With following off, draw never sets rotationOffset, so screenBearing equals the
			// compass heading.
			rotationOffset = 0;
		}

	}

	public final void setTapListener (VisibilityListener listener) {
		tapListener = listener;
	}

	/**
	 * Last mode read from TrackMapActivity; the previous value stays when the activity or its map
	 * state is null.
	 */
	int orientationMode = 0;

	/** @see Overlay#draw(Canvas, MapView, boolean, long) */
	@Override
	public final boolean draw (Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (System.currentTimeMillis () - lastToggleTime > 800) {
			// toggle the blink state every 800ms
			lastToggleTime = System.currentTimeMillis ();
			iconFlipState = !iconFlipState;
		}

		// Turns the GPS bearing into screen terms for the rotation mode, e.g. ROTATION_90 in
		// landscape: 100 + 270 = 370, wrapped to 10.
		float orientBearing = bearing;

		if (CompassHeadingSource.getInstance () != null) {
			// 获取转向模式
			if ((TrackMapActivity.getInstance () != null) && (TrackMapActivity.getInstance ().getMapState () != null)) {
				orientationMode = TrackMapActivity.getInstance ().getMapState ().getOrientationMode ();
			}
			switch (orientationMode) {
			case Surface.ROTATION_90:
				if(TrackMapActivity.getInstance ().isLandscape ()){
					orientBearing += 270;
					if (orientBearing > 360) {
						orientBearing -= 360;
					}
				}

				break;
			case Surface.ROTATION_180:
				if(TrackMapActivity.getInstance ().isPortrait ()){
					orientBearing += 180;
					if (orientBearing > 360) {
						orientBearing -= 360;
					}
				}
				break;
			case Surface.ROTATION_270:
				if(TrackMapActivity.getInstance ().isLandscape ()){
					orientBearing += 90;
					if (orientBearing > 360) {
						orientBearing -= 360;
					}
				}
				break;
			default:
				break;
			}
			// 处理指南针方向
			if (compassHeading != CompassHeadingSource.getInstance ().getCompassHeading ()) {
				compassHeading = CompassHeadingSource.getInstance ().getCompassHeading ();
				// A compass jump of more than 90 degrees from smoothedBearing clears the GPS
				// samples so the filter restarts from new fixes.
				if (isLargeTurn (smoothedBearing, compassHeading)) {
					smoothedBearing = compassHeading;
					headingFilter.clear ();
					App.getInstance ().getLogger ().info (LogCategory.PointOverlay, "clear gps braring!");
				}
			}

			// 使用指南针方向
			if (compassHeading < 0.0f) {
				// A negative compass heading is taken as no reading.
				screenBearing = -1;
			} else {
				if (followHeading && (orientBearing > 0)) {
					if (lastDisplayBearing != orientBearing) { // GPS有新数据
						// 重置旋转角度，从当前方向开始
						lastDisplayBearing = orientBearing;
						// Example: a GPS-derived 90 with compass 100 gives an offset of 10, so the
						// marker shows 90; if the compass then reads 120, the marker shows 110.
						rotationOffset = compassHeading - lastDisplayBearing;
					}
				}
				screenBearing = compassHeading - rotationOffset;
				if (screenBearing > 360) {
					screenBearing = screenBearing - 360; // 调整角度
				}
				// 方向跳变过大时直接取指南针方向
				if ((screenBearing < 0) || isLargeTurn (screenBearing, compassHeading)) {
					screenBearing = compassHeading;
				}

				// 处理横屏
				switch (orientationMode) {
				// Undoes the screen rotation so the bitmap turns relative to the display; results
				// of 0 or below gain 360, e.g. ROTATION_270: 60 - 90 = -30 becomes 330.
				case Surface.ROTATION_90:
					if(TrackMapActivity.getInstance ().isLandscape ()){
						screenBearing -= 270;
						if (!(screenBearing > 0))
							screenBearing += 360;
					}
					break;
				case Surface.ROTATION_180:
					if(TrackMapActivity.getInstance ().isPortrait ()){
						screenBearing -= 180;
						if (!(screenBearing > 0)) {
							screenBearing += 360;
						}
					}
					break;
				case Surface.ROTATION_270:
					if(TrackMapActivity.getInstance ().isLandscape ()){
						screenBearing -= 90;
						if (!(screenBearing > 0)) {
							screenBearing += 360;
						}
					}
					break;
				default:
					break;
				}
			}
		} else {
			screenBearing = -1;
		}

		// Kept in a field so that onTap maps taps with the projection of the last frame.
		projection = mapView.getProjection ();

		paint.setAntiAlias (true);

		canvas.save ();
		// enable anti-aliasing and bitmap filtering
		canvas.setDrawFilter (new PaintFlagsDrawFilter (0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		projection.toPixels (location, pixelPoint); // map location to point on
		// screen

		if (accuracy < 1000) {
			// Converts metres to pixels at the current zoom; a translucent fill (alpha 10) goes
			// first, then an opaque outline of the same radius.
			accuracyPixels = projection.metersToEquatorPixels (accuracy);
			paint.setARGB (10, 99, 147, 236);
			paint.setStyle (Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth (1.0f);
			canvas.drawCircle (pixelPoint.x, pixelPoint.y, accuracyPixels, paint);
			paint.setColor (Color.argb (255, 99, 147, 236));
			paint.setStyle (Paint.Style.STROKE);
			paint.setStrokeWidth (1.0f);
			canvas.drawCircle (pixelPoint.x, pixelPoint.y, accuracyPixels, paint);
		}

		if (screenBearing >= 0) {
			// 转动角大于10度，才从老锚图像转换成新锚图像
			if (Math.abs (lastRotation - screenBearing) > 10) {

				// Restarting the blink at false shows the pair's second icon first and holds it
				// for a full 800 ms.
				iconFlipState = false;
				lastRotateTime = System.currentTimeMillis (); // 重置闪烁计时

				lastToggleTime = lastRotateTime;
				// Both copies are nulled here, so both checks below pass and both bitmaps are
				// rebuilt at the new angle.
				recycleRotatedIcons ();

				lastRotation = screenBearing;
				rotationMatrix.setRotate (lastRotation);
				if (rotatedIcon == null) {
					rotatedIcon = Bitmap.createBitmap (markerIcons[0], 0, 0, markerIcons[0].getWidth (), markerIcons[0]
							.getHeight (), rotationMatrix, true);
				}
				if (rotatedAltIcon == null) {
					rotatedAltIcon = Bitmap.createBitmap (markerIcons[1], 0, 0, markerIcons[1].getWidth (), markerIcons[1]
							.getHeight (), rotationMatrix, true);
				}
			}
			// No copies exist until a first turn of more than 10 degrees from 0. For example, a
			// screenBearing of 5 on the first frame uses the unrotated icons 0 and 1.
			if (rotatedIcon != null && rotatedAltIcon != null) {
				currentIcon = iconFlipState ? rotatedIcon : rotatedAltIcon;
			} else {
				currentIcon = iconFlipState ? markerIcons[0] : markerIcons[1];
			}
		} else {
			// 无方向时使用不旋转的图标
			currentIcon = iconFlipState ? markerIcons[2] : markerIcons[3];
		}

		// The size is kept for onTap; subtracting half the width and height from pixelPoint
		// centres the icon whatever size rotation gave it.
		markerWidth = currentIcon.getWidth ();
		markerHeight = currentIcon.getHeight ();
		canvas.drawBitmap (currentIcon, pixelPoint.x - currentIcon.getWidth () / 2, pixelPoint.y -
				currentIcon.getHeight () / 2, paint);

		canvas.restore ();
		// Returning true asks the MapView to draw again right away, which keeps the blink and
		// compass updates going.
		return true;
	}

	/**
	 * Reference angle for compass jumps; starts at 0 and changes only when a jump exceeds 90
	 * degrees.
	 */
	private float smoothedBearing = 0;

	/**
	 * @see com.google.android.maps.Overlay#onTap(GeoPoint,
	 *      MapView)
	 */
	@Override
	public final boolean onTap (GeoPoint p, MapView mapView) {
		// Depends on a previous draw; before the first one, projection is null and the tap is only
		// passed on.
		if ((projection != null) && (pixelPoint != null)) {
			Point tapPoint = new Point ();
			projection.toPixels (p, tapPoint);
			boolean vis = false;
			// The box spans the icon's full width and height on each side of the point, e.g. a
			// 40x40 icon at (200,300) accepts x 160..240 and y 260..340.
			if ((tapPoint.x >= pixelPoint.x - markerWidth) && (tapPoint.x <= pixelPoint.x + markerWidth)) {
				if ((tapPoint.y >= pixelPoint.y - markerHeight) && (tapPoint.y <= pixelPoint.y + markerHeight)) {
					vis = true;
				}
			}
			// Told on every tap, with false when the tap missed the marker.
			if (tapListener != null) {
				tapListener.onVisibilityChanged (vis);
			}
		}
		return super.onTap (p, mapView);
	}

}
