package com.lanlazo.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lanlazo.camera.DeviceCamera;
import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.misnap.barcode.analyzer.MiSnapBarcodeDetector;
import com.lanlazo.misnap.barcode.events.BarcodeAnalyzerResult;
import com.lanlazo.misnap.natives.MiSnapBarcodeScience;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The document capture screen. It takes the camera's pictures one by one until one fits the job's
 * MiSnapDocumentType: any picture of a document front ("ID_CARD_FRONT", "PASSPORT"), or, for "BARCODES",
 * one in which the barcode detector finds the PDF417 code, whose text is returned. The result is
 * RESULT_OK with {@link #RESULT_CODE} and the picture or the barcode text; leaving the screen returns
 * RESULT_CANCELED.
 */
public class MiSnapWorkflowActivity_UX2 extends Activity {

    public static final String JOB_SETTINGS = "misnap.lanlazo.com.JobSettings";
    public static final String RESULT_CODE = "com.lanlazo.misnap.ResultCode";
    public static final String RESULT_PICTURE_DATA = "com.lanlazo.misnap.PICTURE";
    public static final String RESULT_PDF417_DATA = "com.lanlazo.misnap.PDF417";
    public static final String RESULT_SUCCESS_STILL = "SuccessStillCamera";
    public static final String RESULT_SUCCESS_PDF417 = "SuccessPDF417";
    private static final String DOCUMENT_BARCODES = "BARCODES";
    private static final int NATIVE_RGBA = 5;
    private static final long FRAME_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable takeFrame = this::takeFrame;
    private final MiSnapBarcodeDetector detector = new MiSnapBarcodeDetector();
    private String documentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            documentType = new JSONObject(String.valueOf(getIntent().getStringExtra(JOB_SETTINGS)))
                    .optString("MiSnapDocumentType");
        } catch (JSONException e) {
            documentType = "";
        }
        detector.init();
        TextView hint = new TextView(this);
        hint.setText(DOCUMENT_BARCODES.equals(documentType)
                ? "Hold the barcode on the back of the ID in view" : "Hold the document in view");
        setContentView(hint);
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

    @Override
    protected void onDestroy() {
        detector.deinit();
        super.onDestroy();
    }

    private void takeFrame() {
        byte[] jpeg = DeviceCamera.takePicture();
        byte[] rgba = JPEGProcessor.convertJpgToRGBA(jpeg);
        Intent result = null;
        if (rgba != null && !DOCUMENT_BARCODES.equals(documentType)) {
            result = new Intent().putExtra(RESULT_CODE, RESULT_SUCCESS_STILL).putExtra(RESULT_PICTURE_DATA, jpeg);
        } else if (rgba != null) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
            if (detector.detectBarcode(jpeg, size.outWidth, size.outHeight, ImageFormat.JPEG)) {
                BarcodeAnalyzerResult barcode = new BarcodeAnalyzerResult(new MiSnapBarcodeScience()
                        .ExtractBarcode(rgba, size.outWidth, size.outHeight, NATIVE_RGBA), RESULT_SUCCESS_PDF417);
                result = new Intent().putExtra(RESULT_CODE, barcode.getResultCode())
                        .putExtra(RESULT_PDF417_DATA, barcode.getExtractedBarcode());
            }
        }
        if (result == null) {
            handler.postDelayed(takeFrame, FRAME_INTERVAL_MS);
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
