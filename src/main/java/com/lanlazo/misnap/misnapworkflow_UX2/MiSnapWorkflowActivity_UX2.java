package com.lanlazo.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.os.Bundle;

/**
 * The document capture screen. Until it captures (issue 12 [id-proof]) it returns RESULT_CANCELED, which
 * the caller reports as a cancelled capture.
 */
public class MiSnapWorkflowActivity_UX2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
