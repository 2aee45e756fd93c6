package com.lanlazo.facialcapture.science.api.params;

import org.json.JSONObject;

/**
 * The facial capture settings of a job: each {@link FacialCaptureApi} key read from the job settings,
 * its default when it is missing or outside its MIN..MAX range.
 */
public class FacialCaptureParameters {

    private final JSONObject settings;

    public FacialCaptureParameters(JSONObject settings) {
        this.settings = settings;
    }

    private int get(String key, int min, int max, int defaultValue) {
        int value = settings.optInt(key, defaultValue);
        return value < min || value > max ? defaultValue : value;
    }

    public int getLightingMinThreshold() {
        return get(FacialCaptureApi.LightingMinThreshold, FacialCaptureApi.LIGHTING_MIN_THRESHOLD_MIN,
                FacialCaptureApi.LIGHTING_MIN_THRESHOLD_MAX, FacialCaptureApi.LIGHTING_MIN_THRESHOLD_DEFAULT);
    }

    public int getSharpnessMinThreshold() {
        return get(FacialCaptureApi.SharpnessMinThreshold, FacialCaptureApi.SHARPNESS_MIN_THRESHOLD_MIN,
                FacialCaptureApi.SHARPNESS_MIN_THRESHOLD_MAX, FacialCaptureApi.SHARPNESS_MIN_THRESHOLD_DEFAULT);
    }

    public int getEyeMinDistance() {
        return get(FacialCaptureApi.EyeMinDistance, FacialCaptureApi.EYE_MIN_DISTANCE_MIN,
                FacialCaptureApi.EYE_MIN_DISTANCE_MAX, FacialCaptureApi.EYE_MIN_DISTANCE_DEFAULT);
    }

    public int getEyeMaxDistance() {
        return get(FacialCaptureApi.EyeMaxDistance, FacialCaptureApi.EYE_MAX_DISTANCE_MIN,
                FacialCaptureApi.EYE_MAX_DISTANCE_MAX, FacialCaptureApi.EYE_MAX_DISTANCE_DEFAULT);
    }

    public boolean isCaptureEyesOpen() {
        return get(FacialCaptureApi.CaptureEyesOpen, FacialCaptureApi.CAPTURE_EYES_OPEN_MIN,
                FacialCaptureApi.CAPTURE_EYES_OPEN_MAX, FacialCaptureApi.CAPTURE_EYES_OPEN_DEFAULT) == 1;
    }
}
