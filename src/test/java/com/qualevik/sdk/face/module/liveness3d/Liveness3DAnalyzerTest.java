/*
 * Tests the 3D liveness analyzer's capture states through its result Bundles. It feeds zeroed
 * 64x48 frames with simulated timestamps, together with prebuilt status Bundles carrying a face
 * rectangle and a passive-liveness flag. Results delivered on the test thread are returned by
 * frame. Results named "3dface" from other threads are queued and awaited by assessment for up to
 * 5 seconds. A capture moves from no state through states 1, 2 and 3 in track, reaches 4 once 2800
 * ms more have passed, and ends in state 5, after which stop allows a new capture.
 */
package com.qualevik.sdk.face.module.liveness3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Bundle;

import com.qualevik.sdk.face.Config;
import com.qualevik.sdk.face.YUV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Frames here never pass through the RenderScript conversion (it does not run under Robolectric):
 * init is left on a low frame rate, and tracking only by its ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Liveness3DAnalyzerTest {

    private static final int W = 64, H = 48;
    /**
     * FACE carries a face rectangle and NO_FACE none; passive liveness is false in both.
     */
    private static final Bundle FACE = status(true, false), NO_FACE = status(false, false);

    private Liveness3DAnalyzer analyzer;
    private Thread testThread;
    private Bundle last;
    private final BlockingQueue<Bundle> assessments = new LinkedBlockingQueue<>();
    /**
     * Each frame adds frameGap to the timestamp. The default of 66 ms is the low frame rate that
     * track uses, and initWaitsForAFaceAtANormalFrameRate lowers it to 33 ms.
     */
    private long time = 1000;
    private long frameGap = 66;

    @Before
    public void setUp() {
        analyzer = new Liveness3DAnalyzer(RuntimeEnvironment.getApplication(), 90);
        testThread = Thread.currentThread();
        // A start delay of 0 lets each capture begin on the first frame.
        configure(Config.L3D_START_DELAY, 0);
    }

    private void configure(String key, Object value) {
        Bundle settings = new Bundle();
        if (value instanceof Integer) {
            settings.putInt(key, (Integer) value);
        } else {
            settings.putBoolean(key, (Boolean) value);
        }
        analyzer.onConfigurationChanged(settings);
    }

    private static Bundle status(boolean face, boolean passive) {
        Bundle status = new Bundle();
        if (face) {
            status.putParcelable("result.face.rectangle", new Rect(20, 10, 44, 38));
        }
        status.putBoolean("result.liveness.passive", passive);
        return status;
    }

    /** Sends a frame the way the pipeline does; results of this thread come back, assessments are queued. */
    private Bundle frame(byte[] data, int width, Bundle status) {
        time += frameGap;
        analyzer.analyze(new YUV(data, width, H, time), status, (name, result, frame) -> {
            // When the analyzer delivers nothing on this thread, frame returns the previous call's
            // result again.
            if (Thread.currentThread() == testThread) {
                last = result;
            } else if ("3dface".equals(name)) {
                assessments.add(result);
            }
        });
        return last;
    }

    private Bundle frame(Bundle status) {
        return frame(new byte[W * H * 3 / 2], W, status);
    }

    private static int state(Bundle result) {
        return result.getInt("result.liveness.state");
    }

    /** Walks a new capture to tracking on a low frame rate and returns the result that enters tracking. */
    private Bundle track(Bundle status) throws InterruptedException {
        // A real 100 ms pause, on top of the simulated timestamps, comes before the frame that
        // reaches state 2.
        assertFalse(frame(status).containsKey("result.liveness.state"));
        assertEquals(1, state(frame(FACE)));
        assertEquals(0, frame(FACE).getInt("result.liveness.alert"));
        Thread.sleep(100);
        assertEquals(2, state(frame(FACE)));
        Bundle tracking = frame(FACE);
        assertEquals(3, state(tracking));
        return tracking;
    }

    private Bundle assessment() throws InterruptedException {
        // poll gives null after 5 seconds, and state then throws, so a missing assessment fails
        // the test.
        Bundle assessment = assessments.poll(5, TimeUnit.SECONDS);
        assertEquals(5, state(assessment));
        return assessment;
    }

    @Test
    public void capturesRunToDoneAndStartAgainAfterStop() throws Exception {
        for (int capture = 0; capture < 2; capture++) {
            track(FACE);
            time += 2800;
            Bundle analyzing = frame(FACE);
            assertEquals(4, state(analyzing));
            // After 2800 ms of simulated time, the analyzing frame reports a timeout of 2800 and
            // performance 1, the values for the low frame rate.
            assertEquals(2800, analyzing.getInt("result.liveness.timeout"));
            assertEquals(1, analyzing.getInt("result.liveness.performance"));
            assertEquals(4, state(frame(FACE)));

            Bundle assessment = assessment();
            // no frame reached the engine, so the assessment fails with too few frames
            assertEquals(10, assessment.getInt("result.liveness.alert"));
            assertEquals(0f, assessment.getFloat("result.liveness.score"), 0f);
            // Once the assessment has arrived, the next frame reports state 5, and stop readies
            // the loop's second capture.
            assertEquals(5, state(frame(FACE)));
            analyzer.stop();
        }
    }

    @Test
    public void stopDuringTheAssessmentLetsTheNextCaptureStart() throws Exception {
        track(FACE);
        time += 2800;
        // the assessment waits for the lock until the stop has gone through
        synchronized (ReflectionHelpers.<Object>getField(analyzer, "lock")) {
            assertEquals(4, state(frame(FACE)));
            frame(FACE);
            analyzer.stop();
        }
        // The assessment still arrives after the stop, and the new capture must then reach
        // tracking again.
        assessment();
        track(FACE);
    }

    @Test
    public void initWaitsForAFaceAtANormalFrameRate() {
        frameGap = 33;
        frame(NO_FACE);
        Bundle init = frame(NO_FACE);
        assertEquals(1, state(init));
        assertEquals(0, init.getInt("result.liveness.performance"));
        // At 33 ms per frame, init reports performance 0 and a timeout of 2300, compared with 1
        // and 2800 at 66 ms.
        assertEquals(2300, init.getInt("result.liveness.timeout"));
        Bundle waiting = frame(NO_FACE);
        assertEquals(1, state(waiting));
        // Without a face, the waiting frame raises alert 1 and pauses the capture.
        assertEquals(1, waiting.getInt("result.liveness.alert"));
        assertTrue(waiting.getBoolean("liveness.pause"));
    }

    @Test
    public void trackingEndsOnAnEmptyFrameOrALostFace() throws Exception {
        track(FACE);
        // A frame with null data during tracking moves the capture on to state 4.
        assertEquals(4, state(frame(null, W, FACE)));
        analyzer.stop();

        // With face continuity set, losing the face also ends tracking.
        configure(Config.L3D_SPOOF_FACE_CONTINUITY, true);
        track(FACE);
        assertEquals(4, state(frame(NO_FACE)));
    }

    @Test
    public void templateNeedsFramesTheEngineCollected() throws Exception {
        configure(Config.L3D_TEMPLATE, true);
        track(FACE);
        frame(null, W, FACE);
        frame(FACE);
        Bundle assessment = assessment();
        assertEquals(10, assessment.getInt("result.liveness.alert"));
        // With templates on, no frame reached the engine, so the assessment fails with alert 10
        // and a too-few-frames message.
        assertTrue(assessment.getString("result.message").startsWith("Too few frames for a template"));
    }

    @Test
    public void captureOnlyRunsUnpausedInStartAndTrackingWithoutPassiveLiveness() throws Exception {
        assertFalse(track(FACE).getBoolean("liveness.pause"));
        analyzer.stop();

        // passive once seen stays on for the capture
        assertTrue(track(status(true, true)).getBoolean("liveness.pause"));
        analyzer.stop();

        // With external spoof detection set, a frame reporting passive liveness does not pause the
        // capture.
        configure(Config.L3D_SPOOF_EXT_DETECTION, true);
        assertFalse(frame(status(true, true)).getBoolean("liveness.pause"));
    }

    @Test
    public void engineErrorsAreReportedWithTheirCode() {
        // Empty data with a width of 0 is rejected by the engine with code 1, and no state is set.
        Bundle result = frame(new byte[0], 0, FACE);
        assertEquals(1, result.getInt("result.code"));
        assertEquals("Invalid frame size: 0", result.getString("result.message"));
        assertFalse(result.containsKey("result.liveness.state"));
    }
}
