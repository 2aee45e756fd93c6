package com.lanlazo.facialcapture.workflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lanlazo.camera.DeviceCamera;
import com.lanlazo.facialcapture.science.analyzer.FacialCaptureAnalyzer;
import com.lanlazo.facialcapture.science.api.events.FacialCaptureAnalyzerResult;
import com.lanlazo.facialcapture.science.api.params.FacialCaptureParameters;
import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selfie capture screen. It analyses the camera's pictures one by one against the facial capture
 * settings of the job and returns the first good one (a face upright, at a good distance, evenly lit,
 * sharp, with open eyes when CaptureEyesOpen asks for them) as RESULT_OK with "SuccessVideo" and the
 * picture; leaving the screen returns RESULT_CANCELED. The hint for a frame that is not good stays up
 * for the workflow's FACIALCAPTURE_WORKFLOW_MESSAGE_DELAY before the next frame is taken.
 */
public class FacialCaptureWorkflowActivity extends Activity {

    public static final String EXTRA_WORKFLOW_PARAMETERS = "FacialCapture.WORKFLOW.EXTRA_WORKFLOW_PARAMETERS";
    public static final String RESULT_SUCCESS_VIDEO = "SuccessVideo";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable takeFrame = this::takeFrame;
    private FacialCaptureParameters parameters;
    private FacialCaptureAnalyzer analyzer;
    private long messageDelay;
    private TextView hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parameters = new FacialCaptureParameters(json(MiSnapWorkflowActivity_UX2.JOB_SETTINGS));
        analyzer = new FacialCaptureAnalyzer(parameters);
        messageDelay = json(EXTRA_WORKFLOW_PARAMETERS).optLong("FACIALCAPTURE_WORKFLOW_MESSAGE_DELAY", 500);
        hint = new TextView(this);
        hint.setText("Center your face in the frame");
        setContentView(hint);
    }

    private JSONObject json(String extra) {
        try {
            return new JSONObject(String.valueOf(getIntent().getStringExtra(extra)));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(takeFrame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(takeFrame);
    }

    private void takeFrame() {
        byte[] jpeg = DeviceCamera.takePicture();
        byte[] rgba = JPEGProcessor.convertJpgToRGBA(jpeg);
        if (rgba != null) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
            FacialCaptureAnalyzerResult frame = analyzer.analyze(rgba, size.outWidth, size.outHeight);
            boolean eyesOk = frame.getEyesOpen() || !parameters.isCaptureEyesOpen();
            if (frame.isFrameGood() && frame.isDeviceUpright() && frame.isFaceFound() && frame.isFaceDistanceGood()
                    && frame.isQualityGood() && eyesOk) {
                setResult(RESULT_OK, new Intent().putExtra(MiSnapWorkflowActivity_UX2.RESULT_CODE, RESULT_SUCCESS_VIDEO)
                        .putExtra(MiSnapWorkflowActivity_UX2.RESULT_PICTURE_DATA, jpeg));
                finish();
                return;
            }
            hint.setText(!frame.isFaceFound() ? "Center your face in the frame"
                    : !frame.isDeviceUpright() ? "Hold the phone upright"
                    : frame.isFaceTooFarAway() ? "Move closer"
                    : frame.isFaceTooClose() ? "Move farther away"
                    : !frame.isLightingUniform() ? "Find even lighting"
                    : !frame.isSharpnessGood() ? "Hold still" : "Open your eyes");
        }
        handler.postDelayed(takeFrame, messageDelay);
    }
}
