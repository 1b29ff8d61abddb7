/*
 * Dims the screen while something is near the proximity sensor, picking one of three modes when
 * constructed. initProximity probes the device. If the PowerManager reports support for the
 * proximity screen-off wake lock, found through reflection, it holds that lock (screen-off mode).
 * Otherwise, if a proximity sensor exists, it registers a sensor listener (custom mode). If
 * neither works, it stays in no-sensor mode. lockScreen and unlockScreen take a bitmask of modes
 * and act only when the current mode's bit is in it. destroy unlocks, unregisters the listener,
 * releases the lock and clears the service fields.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProximityUtils {

    /**
     * The modes are distinct bits so callers can pass a mask; 7 is 1|2|4, which matches every
     * mode.
     */
    public final static int PROXIMITY_DIM_SENSOR_SCREEN_OFF = 1;
    public final static int PROXIMITY_DIM_SENSOR_CUSTOM = 2;
    public final static int PROXIMITY_DIM_NO_SENSOR = 4;
    public final static int PROXIMITY_DIM_ALL = 7; // all of the modes above combined

    private PowerManager powerManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    private ProximityListener proximityListener;

    /**
     * Stays NO_SENSOR when a service or the sensor is missing, or when the probe throws before a
     * sensor is confirmed.
     */
    private int proximityMode = PROXIMITY_DIM_NO_SENSOR;

    public ProximityUtils(Context context) {
        initProximity(context);
        // The listener is registered only when probing ended in custom mode.
        if (proximityMode == PROXIMITY_DIM_SENSOR_CUSTOM) {
            //Proximity listener to catch sensor change (to lock or unlock the screen)
            proximityListener = new ProximityListener();
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void initProximity(Context context) {
        Log.d("[EASIIOSDK]ProximityUtils", "initProximity: Initializing proximity");
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null && powerManager != null) {
                // Custom mode is the fallback: it is overwritten below only when the wake-lock
                // flag is supported, and a reflection failure in the inner catch leaves it in
                // place.
                proximityMode = PROXIMITY_DIM_SENSOR_CUSTOM;
                try {
                    // getSupportedWakeLockFlags is read by reflection and returns a bitmask; the
                    // flag constant is a static field, so field.get takes null.
                    Method method = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                    int supportedFlags = (Integer) method.invoke(powerManager);
                    Log.d("[EASIIOSDK]ProximityUtils", "initProximity: List supported flgs: {}", supportedFlags);

                    Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    int proximityScreenOffWakeLock = (Integer) field.get(null);
                    // The lock is used only if the flag's bit appears in the supported mask.
                    if ((supportedFlags & proximityScreenOffWakeLock) != 0x0) {
                        wakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, "Easiio Proximity Lock");
                        // Without reference counting, one release undoes any number of acquires.
                        wakeLock.setReferenceCounted(false);
                        proximityMode = PROXIMITY_DIM_SENSOR_SCREEN_OFF;
                    }
                } catch (Exception e) {
                    Log.e("[EASIIOSDK]ProximityUtils", "initProximity: Impossible to get power manager supported wake lock flags: {}", e);
                }
            }
            Log.d("[EASIIOSDK]ProximityUtils", "initProximity: Proximity options : {}", proximityMode);
        } catch (Throwable t) {
            Log.e("[EASIIOSDK]ProximityUtils", "initProximity: Error when evaluating proximity options: {}", t);
        }
    }

    public void destroy() {
        // The full mask passes the mode check for any mode, so a held lock is released while the
        // fields are still set.
        unlockScreen(PROXIMITY_DIM_ALL);
        Log.d("[EASIIOSDK]ProximityUtils", "destroy: called");
        try {
            // Custom mode is the only mode in which a listener was registered.
            if (proximityMode == PROXIMITY_DIM_SENSOR_CUSTOM) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                    proximityListener = null;
                }
            }
        } catch (Throwable t) {
            Log.e("[EASIIOSDK]ProximityUtils", "destroy: {}", t);
        }
        powerManager = null;
        sensorManager = null;
        proximitySensor = null;
        try {
            //Just to be sure the we will not consume battery
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Throwable t) {
            Log.e("[EASIIOSDK]ProximityUtils", "destroy: {}", t);
        }
    }

    public void orientationChanged() {
        Log.d("[EASIIOSDK]ProximityUtils", "orientationChanged");

        // Both branches pass the mode check. Any mode other than screen-off gets the full mask,
        // and screen-off mode gets its own bit, so the lock is acquired only in screen-off mode.
        if (proximityMode != PROXIMITY_DIM_SENSOR_SCREEN_OFF) {
            lockScreen(PROXIMITY_DIM_ALL);
        } else if (proximityMode == PROXIMITY_DIM_SENSOR_SCREEN_OFF) {
            lockScreen(PROXIMITY_DIM_SENSOR_SCREEN_OFF);
        } else {
            unlockScreen(PROXIMITY_DIM_ALL);
        }

    }

    public void lockScreen(int prMode) {
        // Proceeds only if the mask contains the current mode's bit. For example, in mode 1 with
        // mask 2, 2&1=0≠1, so it returns; with mask 7, 7&1=1, so it proceeds.
        if ((prMode & proximityMode) != proximityMode) return;

        Log.d("[EASIIOSDK]ProximityUtils", "lockScreen: proximityMode={}", proximityMode);
        try {
            if (proximityMode == PROXIMITY_DIM_SENSOR_SCREEN_OFF) {
                // Checking isHeld keeps repeated calls from acquiring again.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    Log.d("[EASIIOSDK]ProximityUtils", "lockScreen: acquiring lock");
                    wakeLock.acquire();
                }
            } else if (proximityMode == PROXIMITY_DIM_SENSOR_CUSTOM) {

            } else if (proximityMode == PROXIMITY_DIM_NO_SENSOR) {

            }
        } catch (Throwable t) {
            Log.e("[EASIIOSDK]ProximityUtils", "lockScreen: {}", t);
        }
    }

    public void unlockScreen(int prMode) {
        if ((prMode & proximityMode) != proximityMode) return;

        Log.d("[EASIIOSDK]ProximityUtils", "unlockScreen: proximityMode={}", proximityMode);
        try {
            if (proximityMode == PROXIMITY_DIM_SENSOR_SCREEN_OFF) {
                // Releases only a held lock, so extra unlock calls are harmless.
                if (wakeLock != null && wakeLock.isHeld()) {
                    Log.d("[EASIIOSDK]ProximityUtils", "releasing lock");
                    wakeLock.release();
                }
            } else if (proximityMode == PROXIMITY_DIM_SENSOR_CUSTOM) {
            }
        } catch (Throwable t) {
            Log.e("[EASIIOSDK]ProximityUtils", "unlockScreen: {}", t);
        }
    }

    private class ProximityListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float distance = event.values[0];
            // Near means a reading in [0, 5) that is also below the sensor's maximum range. A
            // reading of 0 is active, while a reading equal to the maximum range counts as far.
            boolean isActive = distance >= 0.0 && distance < 5.0f && distance < event.sensor.getMaximumRange();
            Log.d("[EASIIO]ProximityListener", "onSensorChanged: distance={}, isActive={}", distance, isActive);

            // Passing only the custom bit means these calls proceed only in custom mode, the mode
            // in which this listener is registered.
            if (isActive) lockScreen(PROXIMITY_DIM_SENSOR_CUSTOM);
            else unlockScreen(PROXIMITY_DIM_SENSOR_CUSTOM);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
