/*
 * Tests the recognizer on synthetic 640x480 NV21 frames made of flat grey luminance, optionally
 * with a bright 160x160 square. analyze fills in and returns a single status Bundle, so one
 * reference taken from the first call sees every later update. The tests read face, light,
 * liveness, spoof, score and frame count after sequences of moving, still or dark frames. stop
 * restarts the count, while a frame-size error stays in the Bundle.
 */
package com.qualevik.sdk.face.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensoryFaceRecognizerTest {

    private static final int W = 640, H = 480;

    private final SensoryFaceRecognizer recognizer =
            new SensoryFaceRecognizer(RuntimeEnvironment.getApplication(), 0);

    /** An NV21 frame of grey luminance with a bright 160x160 square at x, or none if x < 0. */
    private static byte[] frame(int grey, int x) {
        // 640*480*3/2 = 460800 bytes. The first 307200 are luminance set to grey, and the rest is
        // chroma set to neutral 128.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, 0, W * H, (byte) grey);
        Arrays.fill(data, W * H, data.length, (byte) 128);
        // The x >= 0 test in the loop condition draws nothing for a negative x. Otherwise rows 160
        // to 319 are filled over columns x to x+159; for example, x = 200 fills columns 200 to
        // 359.
        for (int row = 160; x >= 0 && row < 320; row++) {
            Arrays.fill(data, row * W + x, row * W + x + 160, (byte) 230);
        }
        return data;
    }

    @Test
    public void reportsFaceLightAndLivenessOfAMovingFaceUntilStopped() {
        Bundle settings = new Bundle();
        Bundle status = recognizer.analyze(frame(60, 0), W, H, settings);
        assertEquals(3, status.getInt("status.face"));
        assertEquals(3, status.getInt("status.light"));

        for (int i = 0; i < 5; i++) {
            // Every call returns the same Bundle. The square moves 40 pixels per frame, from x = 0
            // to x = 160.
            assertSame(status, recognizer.analyze(frame(60, 40 * i), W, H, settings));
        }
        assertEquals(0, status.getInt("status.face"));
        assertEquals(0, status.getInt("status.light"));
        assertEquals(5, status.getInt("status.frames"));
        assertTrue(status.getBoolean("status.liveness"));
        assertEquals(1.0f, status.getFloat("status.score"), 0f);
        assertFalse(status.getBoolean("status.spoof"));

        recognizer.stop();
        // A second stop in a row must not fail.
        recognizer.stop();
        recognizer.analyze(frame(60, 0), W, H, settings);
        assertEquals(3, status.getInt("status.face"));
        assertFalse(status.getBoolean("status.liveness"));
        recognizer.analyze(frame(60, 0), W, H, settings);
        // The count restarts after stop: two frames here give 1, just as the six frames above gave
        // 5.
        assertEquals(1, status.getInt("status.frames"));
    }

    @Test
    public void stillFaceIsASpoofAndDarkFramesHoldNoFace() {
        Bundle settings = new Bundle();
        settings.putInt("liveness.settings.security", 1);
        Bundle status = recognizer.analyze(frame(60, 0), W, H, settings);

        // A frame at grey 10 with no square reports 1 for both face and light.
        recognizer.analyze(frame(10, -1), W, H, settings);
        assertEquals(1, status.getInt("status.face"));
        assertEquals(1, status.getInt("status.light"));

        recognizer.analyze(frame(60, 200), W, H, settings);
        recognizer.analyze(frame(60, 200), W, H, settings);
        assertFalse(status.getBoolean("status.spoof"));
        assertFalse(status.getBoolean("status.liveness"));
        // Two unmoved frames at x = 200 do not yet flag a spoof; the third does, and the score
        // drops to 0.
        recognizer.analyze(frame(60, 200), W, H, settings);
        assertTrue(status.getBoolean("status.spoof"));
        assertFalse(status.getBoolean("status.liveness"));
        assertEquals(0f, status.getFloat("status.score"), 0f);
    }

    @Test
    public void badFrameSizeIsAnErrorThatStaysUntilANewRecognizer() {
        // A height of 481 with a buffer sized to match is rejected with an error message.
        Bundle status = recognizer.analyze(new byte[W * 481 * 3 / 2], W, 481, new Bundle());
        String error = status.getString("result.error");
        assertTrue(error, error.startsWith("Incorrect image format"));

        recognizer.stop();
        // Neither stop nor a valid frame clears the error: the same Bundle keeps it and gets no
        // face value.
        assertSame(status, recognizer.analyze(frame(60, 0), W, H, new Bundle()));
        assertEquals(error, status.getString("result.error"));
        assertFalse(status.containsKey("status.face"));
    }
}
