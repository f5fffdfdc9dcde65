/*
 * Compass screen that shows GPS readings in seven text fields and turns a compass from the
 * orientation sensor. Field indexes 0 to 6 follow textIds: accuracy, speed, altitude, satellites,
 * orientation, longitude and latitude. updateField formats each one from the app's GpsControl and
 * shows "--" when there is no fixed location; the broadcast receiver calls it through the static
 * getInstance. onCreate binds the views and fills the fields. onStart gets the SensorManager and
 * decodes the degree bitmap, and onResume registers for orientation events. onStop unregisters,
 * recycles the bitmap and drops the manager, so each resume depends on a start having run first.
 * onSensorChanged feeds the azimuth to CompassView and writes the direction text into field 4.
 */
package com.garverix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.data.TrackInfo;
import com.garverix.utils.GpsControl;
import com.garverix.utils.LogCategory;

public class TrackCompassActivity extends Activity implements SensorEventListener {
    /**
     * Sizes imageViews and matches the two entries of imageIds.
     */
    private static int compassImageCount = 2;

    /**
     * Static handle set in the constructor and cleared in onDestroy; the broadcast receiver
     * reaches this screen through it.
     */
    private static TrackCompassActivity instance = null;

    ImageView[] imageViews = null;
    private CompassView compassView = null;
    private Bitmap compassBitmap;

    private TextView[] textViews;
    /**
     * The order of these ids fixes the field indexes used by updateField and resetFields, so a
     * reorder here changes which reading each index shows.
     */
    private int[] textIds = new int[]{R.id.compass_tv_accuracy
            , R.id.compass_tv_speed
            , R.id.compass_tv_altitude
            , R.id.compass_tv_statellite
            , R.id.copass_tv_orientation
            , R.id.compass_tv_longitude
            , R.id.compass_tv_latitude
    };

    private int[] imageIds = new int[]{R.id.speed_compass, R.id.speed_compass_degree
    };
    /**
     * The target of the last rotateDegreeImage call, used as the starting angle of the next
     * animation.
     */
    float rotation = 0f;
    /**
     * Last orientation value accepted by onSensorChanged, used for the one-degree change filter.
     */
    private float azimuth = 0f;



    // sensor
    private SensorManager sensorManager = null;

    private int degree;
    View contentView = null;

    private CompassTouchListener touchListener = null;

    // manager state
    private TrackControl trackManager = null;
    private GpsControl gpsManager = null;

    private String fieldText = null;

    public TrackCompassActivity() {
        instance = this;
    }

    // Angle in degrees (0..360) of the vector (x, y), measured clockwise from the y axis
    static float getAngle(float x, float y) {
        double angle = 0.0;
        if (x >= 0.0F && y > 0.0F) {
            angle = x == 0.0F ? 0.0 : Math.atan(x / y) * 57.29577951;
        } else if (x > 0.0F && y <= 0.0F) {
            angle = y == 0.0F ? 90.0 : Math.atan(-y / x) * 57.29577951 + 90.0;
        } else if (x <= 0.0F && y < 0.0F) {
            angle = x == 0.0F ? 180.0 : Math.atan(x / y) * 57.29577951 + 180.0;
        } else if (x < 0.0F && y >= 0.0F) {
            angle = y == 0.0F ? 270.0 : Math.atan(-y / x) * 57.29577951 + 270.0;
        }
        return (float) angle;
    }

    public static TrackCompassActivity getInstance() {
        return instance;
    }

    // Rotates the degree image from the current rotation to the given one
    static void rotateDegreeImage(TrackCompassActivity activity, float toRotation) {
        // The rotation pivots on the image centre, halfway across its width and height.
        RotateAnimation animation = new RotateAnimation(activity.rotation, toRotation,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // fillAfter keeps the image at its final angle after the animation ends, instead of
        // snapping back.
        animation.setFillAfter(true);
        activity.imageViews[1].startAnimation(animation);
        // Saving the target lets the next call continue from where this one stopped.
        activity.rotation = toRotation;
    }

    private static void logMessage(String message) {
        App.getInstance().getLogger().debug(LogCategory.SpeedActivity, message);
    }

    private void updateTextView(String msg, int fieldId) {
        // fieldId indexes textViews directly, so it must be between 0 and 6.
        textViews[fieldId].setText(msg);
    }

    /**
     * Computes the text for one field from the current GPS state and writes it to that field's
     * view. An index outside 0..6 matches no case, and the textViews lookup then fails.
     */
    public final void updateField(int fieldId) {
        switch (fieldId) {
            case 0:
                if (gpsManager.getLastLocation() != null
                        && gpsManager.isFixed()) {
                    fieldText = TrackInfo.formatDistance(gpsManager
                            .getLastLocation().getAccuracy());
                } else {
                    fieldText = "--";
                }
                break;
            case 1:
                if (gpsManager.getLastLocation() != null
                        && gpsManager.isFixed()) {
                    fieldText = TrackInfo.formatSpeed(gpsManager
                            .getLastLocation().getSpeed());
                } else {
                    fieldText = "--";
                }
                break;
            case 2:
                if (gpsManager.getLastLocation() != null
                        && gpsManager.isFixed()) {
                    fieldText = TrackInfo.formatAltitude(gpsManager
                            .getLastLocation().getAltitude());
                } else {
                    fieldText = "--";
                }
                break;
            case 3:
                // The satellite field shows the counter's fix count, or "0" when there is no
                // counter or the count is negative.
                if (gpsManager.getCounter() != null && gpsManager.getCounter().getFixCount() >= 0) {
                    updateTextView(gpsManager.getCounter().getFixCount() + "", 3);
                    fieldText = gpsManager.getCounter().getFixCount() + "";
                } else {
                    fieldText = "0";
                }
                break;
            case 4:
                // Field 4 starts at the north label; onSensorChanged overwrites it with the live
                // direction.
                fieldText = getResources().getString(R.string.speed_north);
                break;
            case 5:
                if (gpsManager.getLastLocation() != null
                        && gpsManager.isFixed()) {
                    fieldText = TrackInfo.formatLongitude(gpsManager
                            .getLastLocation().getLongitude());
                } else {
                    fieldText = "--";
                }
                break;
            case 6:
                if (gpsManager.getLastLocation() != null
                        && gpsManager.isFixed()) {
                    fieldText = TrackInfo.formatLatitude(gpsManager
                            .getLastLocation().getLatitude());
                } else {
                    fieldText = "--";
                }
                break;
        }
        updateTextView(fieldText, fieldId);
    }

    /**
     * Only the five location-derived fields are blanked; the satellite (3) and orientation (4)
     * fields keep their text.
     */
    public final void resetFields() {

        // altitude, latitude, longitude, speed, accuracy
        updateTextView("--", 2);
        updateTextView("--", 6);
        updateTextView("--", 5);
        updateTextView("--", 1);
        updateTextView("--", 0);

    }

    public final void updateAllFields() {
        // Loops over all seven field indexes, one per text id.
        int size = textIds.length;
        for (int i = 0; i < size; i++) {
            updateField(i);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("create SpeedActivity success");

        setContentView(R.layout.track_compass);

        // gpsManager must be assigned before the loop below, because updateField reads it for each
        // field.
        trackManager = App.getInstance().getTrackRecorder();
        gpsManager = App.getInstance().getLocationManager();

        int textCount = textIds.length;
        textViews = new TextView[textCount];
        for (int i = 0; i < textCount; i++) {
            // Each view is bound and filled right away, so the screen opens with current readings
            // or "--".
            textViews[i] = (TextView) findViewById(textIds[i]);
            updateField(i);
        }

        if (touchListener == null) {
            touchListener = new CompassTouchListener(this);
        }
        if (imageViews == null) {
            imageViews = new ImageView[compassImageCount];
        }

        // The loop starts at 1, so imageViews[0] stays null here; the compass face behind
        // imageIds[0] is held as compassView instead.
        for (int i = 1; i < compassImageCount; i++) {
            imageViews[i] = (ImageView) findViewById(imageIds[i]);
        }
        compassView = (CompassView) findViewById(imageIds[0]);
        // Touch and long-click handling is attached to the degree image only.
        imageViews[1].setOnTouchListener(touchListener);
        imageViews[1].setLongClickable(true);

    }

    @Override
    public void onDestroy() {
        App.getInstance().getLogger()
                .info(LogCategory.SpeedActivity, "speedActivity destroy");
        int size = compassImageCount;
        for (int i = 0; i < size; i++) {
            imageViews[i] = null;
        }

        // Interrupts the thread held by the compass view.
        compassView.thread.interrupt();
        touchListener = null;
        imageViews = null;
        sensorManager = null;

        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        logMessage("speedActivity pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        logMessage("speedActivity resume");
        logMessage("BroadcastReceiver register");

        // Uses the manager obtained in onStart, which always runs before onResume, and registers
        // for orientation events at normal delay.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only orientation events are used; the listener may receive others.
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }

        // 控制角度不要频繁变化
        if (Math.abs(event.values[0] - azimuth) < 1) {
            // Example: with azimuth 10.0, a reading of 10.6 is skipped and 11.2 is accepted. Going
            // from 359.5 to 0.2 is a jump of 359.3, so it counts as a change.
            return;
        }

        // Truncating to int means 89.9 reads as 89, which falls in the north-by-east range.
        degree = (int) event.values[0];
        if (azimuth != -event.values[0]) {
            compassView.setAzimuth(event.values[0]);

            azimuth = event.values[0];
            // The exact values 0, 90, 180 and 270 get the plain direction names. Other angles get
            // a quadrant name with the offset from north or south: 30 gives north-by-east 30, 120
            // gives south-by-east 60, 200 gives south-by-west 20 and 300 gives north-by-west 60.
            switch (degree) {
                case 0:
                    fieldText = getResources().getString(R.string.speed_north);
                    break;
                case 90:
                    fieldText = getResources().getString(R.string.speed_east);
                    break;
                case 180:
                    fieldText = getResources().getString(R.string.speed_south);
                    break;
                case 270:
                    fieldText = getResources().getString(R.string.speed_west);
                    break;
                default:
                    if (degree > 0 && degree < 90) {
                        fieldText = getResources().getString(
                                R.string.speed_north_by_east)
                                + " "
                                + degree
                                + getResources().getString(R.string.speed_angle);
                    }
                    if (degree > 90 && degree < 180) {
                        int temp = 180 - degree;
                        fieldText = getResources().getString(
                                R.string.speed_south_by_east)
                                + " "
                                + temp
                                + getResources().getString(R.string.speed_angle);
                    }
                    if (degree > 180 && degree < 270) {
                        int temp = degree - 180;
                        fieldText = getResources().getString(
                                R.string.speed_south_by_west)
                                + " "
                                + temp
                                + getResources().getString(R.string.speed_angle);

                    }
                    if (degree > 270 && degree < 360) {
                        fieldText = getResources().getString(
                                R.string.speed_north_by_west)
                                + " "
                                + (360 - degree)
                                + getResources().getString(R.string.speed_angle);
                    }
                    break;
            }
            // field 4: orientation
            updateTextView(fieldText, 4);
        }
    }

    @Override
    public void onStart() {
        // The manager is fetched again here because onStop sets it to null.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        // The bitmap is decoded again after each onStop, which recycles it and clears the field.
        if (compassBitmap == null) {
            compassBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.speed_compass_degree);
        }
        if (compassBitmap != null) {
            // The degree image gets the freshly decoded bitmap on each start.
            imageViews[1].setImageBitmap(compassBitmap);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        logMessage("speedActivity stop");
        logMessage("BroadcastReceiver unregister");

        // Unregistering comes before the manager is cleared, so no events arrive after onStop.
        sensorManager.unregisterListener(this);
        if (compassBitmap != null) {
            // After recycle the bitmap cannot be drawn again, so the field is cleared and onStart
            // decodes a new one.
            compassBitmap.recycle();
            compassBitmap = null;
        }
        sensorManager = null;

        super.onStop();
    }
}
