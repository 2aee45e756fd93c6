/*
 * Reports device tilt for the face SDK as a Bundle of azimuth, pitch, roll and, when available,
 * raw accelerometer axes. It computes these from the accelerometer and magnetometer, or, when
 * either is missing, from a vendor orientation sensor found by vendor and name. Sensor callbacks
 * write the shared result Bundle under one lock, and the analyze methods register listeners lazily
 * and then hand out copies. The Bitmap variant blocks on that lock until a first pitch arrives or
 * stop wakes it. stop unregisters the listeners, so the next analyze call registers them again.
 */
package com.qualevik.sdk.face.module.liveness3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.face.CameraTools;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.module.Analyzer;

import java.util.List;

/**
 * A class that extends the {@link Analyzer} class to implement sensor orientation analysis of a
 * frame.
 */
public class SensorOrientationAnalyzer extends Analyzer implements SensorEventListener {

    /**
     * Static, so one value is shared by all instances. Each constructor that takes the fallback
     * search overwrites it; a constructor that finds both sensors, or gets no sensor service,
     * leaves it unchanged.
     */
    private static boolean sensorSupported = true;

    /**
     * Guards result and pairs the wait in analyze(Bitmap) with the notifyAll calls made on the
     * sensor callback thread and in stop.
     */
    private final Object lock = new Object();

    private boolean portrait;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private boolean registered = false;
    private float[] accelerometerValues;
    private float[] magnetometerValues;

    /**
     * Stays 0 when no fallback sensor is found, and is compared against each event's sensor type
     * in onSensorChanged.
     */
    private int orientationSensorType;
    private Sensor orientationSensor;
    private float[] orientationValues;

    private Bundle result = new Bundle();

    /**
     * Class constructor for SensorOrientationAnalyzer.
     *
     * @param context The Application or Activity context.
     * @param rotationDegrees Rotation degrees of the initial device orientation.
     */
    public SensorOrientationAnalyzer(Context context, int rotationDegrees) {

        final int orientation = CameraTools.getDeviceOrientation(rotationDegrees);
        // Portrait is when CameraTools reports 0 or 180 degrees; onSensorChanged uses it to decide
        // whether pitch and roll are swapped.
        portrait = (orientation == 0 || orientation == 180);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer == null || magnetometer == null) {

                // Look for a Samsung orientation sensor.
                Log.i("FaceSdk", "Device position sensor not supported.");
                // Scans every sensor and stops at the first whose vendor and name match
                // case-insensitively and whose type has a default sensor. The registered sensor is
                // the default for that type, which need not be the one that matched.
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                for (Sensor sensor : sensorList) {
                    String vendor = sensor.getVendor();
                    if (vendor != null && vendor.toLowerCase().contains("samsung")) {
                        String name = sensor.getName();
                        if (name != null && name.toLowerCase().contains("orientation")) {
                            orientationSensorType = sensor.getType();
                            orientationSensor = sensorManager.getDefaultSensor(orientationSensorType);
                            if(orientationSensor != null) {
                                Log.i("FaceSdk", "Samsung orientation sensor: " + orientationSensorType);
                                break;
                            }
                        }
                    }
                }

                sensorSupported = (orientationSensor != null);
            }
        } else {
            Log.i("FaceSdk", "Sensor service not supported.");
        }
    }

    /**
     * Returns the sensor state support status.
     *
     * @return The sensor support status.
     */
    public static boolean getSensorSupported() { return sensorSupported; }

    /**
     * The registered flag keeps repeated analyze calls from adding the same listener again. stop
     * clears the flag.
     */
    private void registerSensors() {
        if (!registered) {
            if(accelerometer != null) {
                sensorManager.registerListener(SensorOrientationAnalyzer.this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(magnetometer != null) {
                sensorManager.registerListener(SensorOrientationAnalyzer.this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(orientationSensor != null) {
                sensorManager.registerListener(SensorOrientationAnalyzer.this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            registered = true;
        }
    }

    @Override
    public String getName() { return "position"; }

    @Override
    public void onConfigurationChanged(Bundle configuration){ }

    @Override
    public void onImageSizeChanged(int width, int height){ }

    /**
     * The synchronous YUV variant yields nothing; only the callback variant delivers sensor data.
     */
    @Override
    public Bundle analyze(YUV yuv, Bundle status){ return null; }

    @Override
    public void analyze(YUV yuv, Bundle status, final AnalyzerCallback callback) {
        registerSensors();
        if(callback != null) {
            Bundle copy;
            // The callback gets a copy taken under the lock, so later sensor writes never change
            // the Bundle it holds. Before the first usable event, the copy is empty.
            synchronized (lock) {
                copy = new Bundle(result);
            }
            callback.onAnalysisComplete(getName(), copy, yuv);
        }
    }

    @Override
    public Bundle analyze(Bitmap bitmap) {
        registerSensors();
        synchronized (lock) {
            // The wait is skipped when no sensor combination can ever produce a pitch, so a device
            // without sensors does not block here.
            if(!result.containsKey("result.sensor.pitch") && ((accelerometer != null && magnetometer != null) || orientationSensor != null)) {
                try {
                    // Blocks until onSensorChanged or stop calls notifyAll. It is only entered
                    // while no pitch has been stored and a sensor can give one, so later calls
                    // return the latest values at once.
                    lock.wait();
                } catch (Exception e) {
                    // Ignore.
                }
            }
            return new Bundle(result);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Values are cloned so that later events cannot change the stored readings.
            accelerometerValues = values.clone();
        } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = values.clone();
        } else if (sensorType == orientationSensorType) {
            orientationValues = values.clone();
        } else {
            return;
        }
        // Once both accelerometer and magnetometer readings exist, this path is taken and the
        // fallback orientation values are ignored.
        if (accelerometerValues != null && magnetometerValues != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            if (SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // Radians are converted to degrees, and pitch and roll keep only their magnitude.
                // For example, orientation[1] = -0.5236 gives -30.0, stored as 30.0.
                float azimuth = (float)(orientation[0] * (180 / Math.PI));
                float pitch = Math.abs((float)(orientation[1] * (180 / Math.PI)));
                float roll = Math.abs((float)(orientation[2] * (180 / Math.PI)));

                // In portrait the pitch and roll values are swapped.
                synchronized (lock) {
                    result.putFloat("result.sensor.azimuth", azimuth);
                    if(portrait) {
                        result.putFloat("result.sensor.pitch", roll);
                        result.putFloat("result.sensor.roll", pitch);
                    } else {
                        result.putFloat("result.sensor.pitch", pitch);
                        result.putFloat("result.sensor.roll", roll);
                    }
                    // The raw axes are written only when at least three components exist, which
                    // avoids an index error on shorter arrays.
                    if (accelerometerValues.length > 2) {
                        result.putFloat("result.sensor.acc.x", accelerometerValues[0]);
                        result.putFloat("result.sensor.acc.y", accelerometerValues[1]);
                        result.putFloat("result.sensor.acc.z", accelerometerValues[2]);
                    }

                    lock.notifyAll();
                }
            } else {
                synchronized (lock) {
                    // getRotationMatrix failed, so all keys are dropped, including pitch. The next
                    // analyze(Bitmap) call then blocks again until a valid reading arrives.
                    result.clear();
                }
            }
        } else if (orientationValues != null) {
            // The fallback reports fixed azimuth and roll of 0 and a pitch of either 0 or 75, with
            // no accelerometer keys.
            float pitch = 0;
            if(orientationValues[0] == 0) {
                pitch = 75; // Treat a zero first orientation value as pitch 75.
            }
            synchronized (lock) {
                result.putFloat("result.sensor.azimuth", 0);
                result.putFloat("result.sensor.pitch", pitch);
                result.putFloat("result.sensor.roll", 0);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void stop() {
        super.stop();
        // This wakes any thread blocked in analyze(Bitmap), which then returns whatever result
        // holds, possibly an empty Bundle.
        synchronized (lock) {
            lock.notifyAll();
        }
        // Resetting the flag lets the next analyze call register the listeners again after they
        // are removed below.
        registered = false;
        sensorManager.unregisterListener(this);
    }
}
