/*
 * Wraps a native barcode scorer. init creates the native object and copies
 * MiSnapBarcodeScience.didLoad into the ready flag. detectBarcode maps the frame format to a
 * native code, decoding JPEG to RGBA first, and compares the returned confidence to a threshold.
 */
package com.lanlazo.misnap.barcode.analyzer;

import android.graphics.ImageFormat;
import android.util.Log;

import com.lanlazo.imaging.JPEGProcessor;
import com.lanlazo.misnap.natives.MiSnapBarcodeScience;

public class MiSnapBarcodeDetector {

    private static final String TAG = MiSnapBarcodeDetector.class.getName();
    /**
     * A score at or above this counts as a barcode, so 499 gives false and 500 gives true.
     */
    private static final int BARCODE_CONFIDENCE_THRESHOLD = 500;

    private boolean mIsInitialized;
    private MiSnapBarcodeScience mScience;

    public boolean init() {
        Log.d(TAG, "Initializing MiSnapBarcodeDetector");

        if (mScience == null) {
            mScience = new MiSnapBarcodeScience();
        }

        // Readiness follows the static didLoad flag rather than construction, so a false value
        // makes detectBarcode always return false.
        mIsInitialized = MiSnapBarcodeScience.didLoad;
        return mIsInitialized;
    }

    public void deinit() {
        Log.d(TAG, "Deinit MiSnapBarcodeDetector");
        mIsInitialized = false;
        mScience = null;
    }

    public boolean detectBarcode(byte[] imageData, int width, int height, int colorSpace) {

        if (!mIsInitialized) {
            return false;
        }

        int nativeColorSpace = getNativeColorSpace(colorSpace);

        byte[] imageToUse = imageData;
        // Width and height pass through unchanged after decoding.
        if (colorSpace == ImageFormat.JPEG) {
            imageToUse = JPEGProcessor.convertJpgToRGBA(imageData);
            nativeColorSpace = 5; // RGBA
        }

        int barcodeConfidence = mScience.DetectBarcode(imageToUse, width, height, nativeColorSpace);


        return barcodeConfidence >= BARCODE_CONFIDENCE_THRESHOLD;
    }

    /**
     * Maps NV21 to 4 and JPEG to 5, passes 0 to 5 through, and returns -1 otherwise.
     */
    private int getNativeColorSpace(int colorSpace) {

        if (colorSpace == ImageFormat.NV21) {
            return 4;  // 4 is NV21
        } else if (colorSpace == ImageFormat.JPEG) {
            return 5; // 5 is RGBA
        } else if (colorSpace >= 0 && colorSpace <= 5) {
            return colorSpace;
        } else {
            return -1;
        }

    }
}
