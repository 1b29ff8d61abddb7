/*
 * Watches the proximity sensor for a caller-supplied listener. The constructor looks up the
 * default proximity sensor and registers the listener at UI rate. isActive classifies one reading
 * as near or far, and destroy unregisters the listener and drops all references.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.belrazo.util.Log;

public class ProximityUtils {

    private static final String TAG = "ProximityUtils";
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener listener;

    public ProximityUtils(Context context, SensorEventListener listener) {
        initProximity(context);
        this.listener = listener;
        sensorManager.registerListener(this.listener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
    }

    private void initProximity(Context context) {
        Log.d(TAG, "initProximity: Initializing proximity");
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * A reading counts as near when the distance is in [0, 5) and below the sensor's maximum
     * range. With a maximum of 5, a reading of 5 is far and a reading of 3 is near.
     */
    public boolean isActive(SensorEvent event) {
        final float distance = event.values[0];
        final float minRange = 0f;
        final float maxRange = 5f;
        boolean isActive = distance >= minRange && distance < maxRange
                && distance < event.sensor.getMaximumRange();
        Log.d(TAG, "isActive: distance={}, isActive={}", distance, isActive);
        return isActive;
    }

    /**
     * A second call skips unregistering because sensorManager is already null.
     */
    public void destroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
            sensorManager = null;
        }
        proximitySensor = null;
        listener = null;
    }
}
