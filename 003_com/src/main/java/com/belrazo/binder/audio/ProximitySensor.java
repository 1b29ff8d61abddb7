/*
 * Keeps one shared ProximitySensor that, during a session bracketed by start and stop, listens to
 * the proximity sensor, holds a wake lock and watches headset plugging. start saves the
 * speakerphone setting, marks the session active, and registers the sensor listener and a fresh
 * HeadsetPlugReceiver. That receiver then calls registerSensor and unregisterSensor as headsets
 * come and go. stop undoes each step and puts the speakerphone back as it was.
 */
package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximitySensor {
    /**
     * Created lazily by getInstance under a class lock, with the null check repeated inside the
     * lock so a thread that waited does not build a second one.
     */
    private static ProximitySensor instance = null;

    private SensorEventListener listener;
    private BroadcastReceiver headsetReceiver;
    private SensorManager sensorManager;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;

    private Context context;

    private boolean active;
    private boolean wakeLockEnabled = true;
    private boolean headsetEnabled = true;
    private boolean headsetPlugged;
    private boolean bluetoothOn;

    private boolean paused = false;
    private boolean running = false;
    private boolean speakerphoneWasOn = false;

    private ProximitySensor() {
    }

    public static ProximitySensor getInstance() {
        if (instance == null) {
            synchronized (ProximitySensor.class) {
                if (instance == null) {
                    instance = new ProximitySensor();
                }
            }
        }
        return instance;
    }

    public SensorEventListener getListener() {
        return listener;
    }

    public BroadcastReceiver getHeadsetReceiver() {
        return headsetReceiver;
    }

    public void setHeadsetReceiver(BroadcastReceiver headsetReceiver) {
        this.headsetReceiver = headsetReceiver;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBluetoothOn(boolean bluetoothOn) {
        this.bluetoothOn = bluetoothOn;
    }

    /**
     * Registration needs a sensor manager and either an active session or a plugged headset;
     * otherwise it returns false without touching the sensor. When both hold, it returns
     * registerListener's result at the fastest delay.
     */
    public boolean registerSensor() {
        if (sensorManager == null) {
            return false;
        }
        if (active || headsetPlugged) {
            Log.d("SensorProximity", "registered proximity listener");
            return sensorManager.registerListener(getListener(), sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
        }
        return false;
    }

    public void unregisterSensor() {
        Log.d("SensorProximity", "unregistered proximity listener");
        if (getListener() != null) {
            // Exceptions from unregistering are printed and swallowed, so stop goes on to restore
            // audio and release the wake lock.
            try {
                sensorManager.unregisterListener(getListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        if (context == null) {
            return;
        }
        // active is set before registerSensor, because that method refuses to register while
        // inactive.
        setActive(true);
        if (audioManager != null) {
            speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        }
        if (sensorManager != null) {
            if (!registerSensor()) {
                Log.d("SensorProximity", "No proximity sensor available");
            }
            // The wake lock is taken only when a sensor manager exists and the lock is enabled and
            // not already held.
            if (wakeLockEnabled && wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        if (headsetEnabled) {
            // Each start builds and registers a new receiver, replacing the reference that stop
            // uses to unregister.
            setHeadsetReceiver(new HeadsetPlugReceiver());
            context.registerReceiver(getHeadsetReceiver(),
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    public void stop() {
        setActive(false);

        unregisterSensor();

        // Restore speakerphone state
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerphoneWasOn);
        }
        running = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (getHeadsetReceiver() != null && context != null) {
            context.unregisterReceiver(getHeadsetReceiver());
        }
    }
}
