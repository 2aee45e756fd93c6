package com.qualevik.sdk.face;

import android.graphics.Rect;
import android.os.Bundle;

/**
 * A typed view over the status bundle that the analyzers of a frame share: "result.liveness.passive"
 * (boolean, the passive liveness check is running), "result.liveness.spoof" (boolean, a spoof was
 * detected) and "result.face.rectangle" (Rect, the face found in the frame; absent or empty if none).
 */
public class Result {

    private final Bundle bundle;

    public Result(Bundle bundle) {
        // A null bundle becomes an empty one, so every flag reads false and no face is tracked.
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public LivenessResult getLivenessResult() {
        return new LivenessResult();
    }

    public RecognitionResult getRecognitionResult() {
        return new RecognitionResult();
    }

    /**
     * @return true while a face is found in the frames.
     */
    public boolean isTrackingFace() {
        // A missing rectangle comes back as an empty Rect, so a missing rectangle and an empty one
        // both mean no face.
        return !getRecognitionResult().getFaceRectangle().isEmpty();
    }

    public class LivenessResult {
        public boolean spoofDetected() {
            return bundle.getBoolean("result.liveness.spoof");
        }

        public boolean isPassive() {
            return bundle.getBoolean("result.liveness.passive");
        }
    }

    public class RecognitionResult {
        @SuppressWarnings("deprecation")
        public Rect getFaceRectangle() {
            // The one-argument getParcelable is deprecated from API 33, and the suppression covers
            // that.
            Rect rect = bundle.getParcelable("result.face.rectangle");
            return rect != null ? rect : new Rect();
        }
    }
}
