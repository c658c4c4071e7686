package com.dalrevio.giinii.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the phone's orientation through the accelerometer. While started, a turn between
 * portrait and landscape sets the started activity's requested orientation, and the activity's
 * onConfigurationChanged then reads isPortrait.
 */
public class ScreenSwitchUtils {

    private static ScreenSwitchUtils instance;

    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final OrientationSensorListener listener = new OrientationSensorListener();
    private Activity activity;

    /**
     * The orientation last read from the sensor; the phone is taken as upright at first.
     */
    private boolean isPortrait = true;

    private ScreenSwitchUtils(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Returns the one instance, made anew only when it was built for another application context
     * (a new process, or a new application under a test host).
     */
    public static ScreenSwitchUtils init(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ScreenSwitchUtils(appContext);
        }
        return instance;
    }

    /**
     * Starts listening; turns of the phone set this activity's requested orientation.
     */
    public void start(Activity activity) {
        this.activity = activity;
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    /**
     * Reads the angle the phone is turned by from gravity, the same way OrientationEventListener
     * does: 0 is upright, 90 turned right, 180 upside down, 270 turned left.
     */
    private class OrientationSensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            // A phone lying nearly flat has no orientation, so nothing changes.
            if ((x * x + y * y) * 4 < z * z) {
                return;
            }
            int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
            angle = (angle % 360 + 360) % 360;
            boolean portrait = angle < 45 || angle > 315 || (angle > 135 && angle < 225);
            boolean landscape = (angle > 45 && angle < 135) || (angle > 225 && angle < 315);
            if (portrait && !isPortrait) {
                isPortrait = true;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (landscape && isPortrait) {
                isPortrait = false;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
