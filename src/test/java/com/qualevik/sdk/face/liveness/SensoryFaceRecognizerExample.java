package com.qualevik.sdk.face.liveness;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's example (README): runs the recognizer over generated NV21 camera frames, a face (a bright
 * square) that moves, then none, and prints the face, light and liveness it reports for each.
 */
@RunWith(RobolectricTestRunner.class)
public class SensoryFaceRecognizerExample {

    private static final int W = 640, H = 480;

    @Test
    public void run() {
        SensoryFaceRecognizer recognizer = new SensoryFaceRecognizer(RuntimeEnvironment.getApplication(), 0);
        Bundle settings = new Bundle();
        for (int i = 0; i < 9; i++) {
            // Frames 0 to 5 move the face right in steps of 40, from x = 0 to x = 200. Frames 6 to
            // 8 have x = -1, which means no face.
            int x = i < 6 ? 40 * i : -1;
            // NV21 size: 640 * 480 = 307200 luminance bytes, then half as many interleaved chroma
            // bytes, 460800 in all.
            byte[] frame = new byte[W * H * 3 / 2];
            Arrays.fill(frame, 0, W * H, (byte) 60);
            // A chroma value of 128 leaves the frame grey.
            Arrays.fill(frame, W * H, frame.length, (byte) 128);
            // The face is rows 160 to 319 and columns x to x + 159, at luminance 230 on a
            // background of 60.
            for (int row = 160; x >= 0 && row < 320; row++) {
                Arrays.fill(frame, row * W + x, row * W + x + 160, (byte) 230);
            }
            Bundle status = recognizer.analyze(frame, W, H, settings);
            System.out.println("frame " + i + (x < 0 ? " (no face)" : " (face at x=" + x + ")")
                    + ": face " + status.getInt("status.face") + ", light " + status.getInt("status.light")
                    + ", liveness " + status.getBoolean("status.liveness") + ", spoof " + status.getBoolean("status.spoof")
                    + ", frames " + status.getInt("status.frames"));
        }
        recognizer.stop();
    }
}
