/*
 * Exercises the analyzer against Robolectric's shadow sensor manager: each test registers shadow
 * sensors, builds an analyzer, then pushes readings to its listeners and reads the bundle returned
 * by analyze(Bitmap). Sensors are added before the analyzer is built, and each test builds a fresh
 * analyzer after adding the sensors it wants found. Calls that block until a reading arrives run
 * on the single background executor. analyzeInBackground returns only once that thread is waiting,
 * so the readings sent afterwards are the ones that release it.
 */
package com.qualevik.sdk.face.module.liveness3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.qualevik.sdk.face.YUV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SensorOrientationAnalyzerTest {

    private Context context;
    private ShadowSensorManager sensors;
    /**
     * Blocking analyze calls run here so the test thread stays free to send readings or call stop.
     * Every wait on these futures has a five-second limit, so a call that never returns fails the
     * test instead of hanging it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Readings reach only the listeners registered when this is called, which is why each test
        // calls analyze before sending.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @Test
    public void reportsPitchRollAndAccelerationFromTheReadings() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SensorOrientationAnalyzer analyzer = new SensorOrientationAnalyzer(context, 0);
        Bundle[] reported = new Bundle[1];
        analyzer.analyze(new YUV(new byte[6], 2, 2, 0), new Bundle(), (name, result, frame) -> reported[0] = result);

        // tilted 30 degrees about the x axis; in portrait that angle is reported as roll
        send(accelerometer, 0f, 4.905f, 8.496f);
        // With gravity of 9.81, the accelerometer values above are 9.81·sin 30° and 9.81·cos 30°,
        // so atan2(4.905, 8.496) gives the 30 degrees asserted below.
        send(magnetometer, 0f, 20f, -40f);
        Bundle result = analyzer.analyze((Bitmap) null);
        // the bundle handed out before the readings is not written by them
        assertTrue(reported[0].isEmpty());
        assertEquals(0f, result.getFloat("result.sensor.pitch"), 0.1f);
        assertEquals(30f, result.getFloat("result.sensor.roll"), 0.1f);
        // Acceleration is compared with zero tolerance, so the raw accelerometer values are
        // expected, not derived ones.
        assertEquals(4.905f, result.getFloat("result.sensor.acc.y"), 0f);
        assertEquals(8.496f, result.getFloat("result.sensor.acc.z"), 0f);

        // After stop, the shadow manager no longer holds the analyzer as a listener.
        analyzer.stop();
        assertFalse(sensors.hasListener(analyzer));
    }

    @Test
    public void landscapeKeepsPitchAndRoll() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // An orientation of 85 instead of 0 turns the same 30-degree tilt from roll into pitch, as
        // the assertions below expect.
        SensorOrientationAnalyzer analyzer = new SensorOrientationAnalyzer(context, 85);
        // A call with null frame, bundle and callback must not throw; like the first test, it
        // comes before the readings.
        analyzer.analyze(null, null, null);

        send(accelerometer, 0f, 4.905f, 8.496f);
        send(magnetometer, 0f, 20f, -40f);
        Bundle result = analyzer.analyze((Bitmap) null);
        assertEquals(30f, result.getFloat("result.sensor.pitch"), 0.1f);
        assertEquals(0f, result.getFloat("result.sensor.roll"), 0.1f);
    }

    @Test
    public void fallsBackToASamsungOrientationSensor() throws Exception {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(orientation).setName("Orientation Sensor");
        // Only an orientation sensor is registered, with this name and vendor, and the test
        // expects that alone to make sensors count as supported.
        ReflectionHelpers.setField(orientation, "mVendor", "Samsung Inc.");
        sensors.addSensor(orientation);
        SensorOrientationAnalyzer analyzer = new SensorOrientationAnalyzer(context, 0);
        assertTrue(SensorOrientationAnalyzer.getSensorSupported());

        Future<Bundle> waiting = analyzeInBackground(analyzer);
        send(orientation, 0f, 10f, 20f);
        // The first orientation reading releases the waiting call, which reports a pitch of 75 for
        // these values.
        assertEquals(75f, waiting.get(5, TimeUnit.SECONDS).getFloat("result.sensor.pitch"), 0f);
        send(orientation, 12f, 10f, 20f);
        // Once a reading is held, analyze returns without waiting; changing the first value to 12
        // moves the reported pitch to 0.
        assertEquals(0f, analyzer.analyze((Bitmap) null).getFloat("result.sensor.pitch"), 0f);
    }

    @Test
    public void withoutUsableSensorsAnalysisReturnsAtOnceElseStopReleasesAWaitingOne() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        SensorOrientationAnalyzer alone = new SensorOrientationAnalyzer(context, 0);
        // An accelerometer without a magnetometer does not count as supported.
        assertFalse(SensorOrientationAnalyzer.getSensorSupported());
        // Without usable sensors, analyze must return an empty bundle at once; running it on the
        // executor with a limit turns a blocking call into a test failure.
        assertTrue(background.submit(() -> alone.analyze((Bitmap) null)).get(5, TimeUnit.SECONDS).isEmpty());

        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SensorOrientationAnalyzer analyzer = new SensorOrientationAnalyzer(context, 0);
        Future<Bundle> waiting = analyzeInBackground(analyzer);
        // stop releases the call waiting for a first reading, which then returns an empty bundle.
        analyzer.stop();
        assertTrue(waiting.get(5, TimeUnit.SECONDS).isEmpty());
    }

    /** Starts analyze(Bitmap) on another thread and returns once it waits for a reading. */
    private Future<Bundle> analyzeInBackground(SensorOrientationAnalyzer analyzer) throws InterruptedException {
        // The worker thread stores itself here and the test thread reads it, hence the atomic
        // reference.
        AtomicReference<Thread> worker = new AtomicReference<>();
        Future<Bundle> result = background.submit(() -> {
            worker.set(Thread.currentThread());
            return analyzer.analyze((Bitmap) null);
        });
        // Polls until the worker exists and is in the WAITING state. A wait with a timeout would
        // show as TIMED_WAITING and keep this loop spinning, so the analyzer is expected to wait
        // without one.
        while (worker.get() == null || worker.get().getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return result;
    }
}
