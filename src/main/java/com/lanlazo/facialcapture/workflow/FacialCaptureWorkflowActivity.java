package com.lanlazo.facialcapture.workflow;

import android.app.Activity;
import android.os.Bundle;

/**
 * The selfie capture screen. Until it captures (issue 12 [id-proof]) it returns RESULT_CANCELED, which
 * the caller reports as a cancelled capture.
 */
public class FacialCaptureWorkflowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
