package com.lanlazo.misnap.natives;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the MiSnap SDK's native barcode engine (a JNI library that cannot be had): it keeps the
 * engine's call shape and hands the reading of the PDF417 code on to ZXing. Frame layouts are the
 * native colour-space codes: 4 NV21 (its luminance plane is read), 5 RGBA; other codes are not read.
 */
public class MiSnapBarcodeScience {

    /** Whether the engine is there; ZXing is on the class path, so it always is. */
    public static boolean didLoad = true;

    private static final int NATIVE_NV21 = 4;
    private static final int NATIVE_RGBA = 5;

    /** @return 1000 when a PDF417 code is read from the frame, 0 when none is */
    public int DetectBarcode(byte[] image, int width, int height, int nativeColorSpace) {
        return ExtractBarcode(image, width, height, nativeColorSpace) == null ? 0 : 1000;
    }

    /** @return the text of the PDF417 code in the frame, or null when none is read */
    public String ExtractBarcode(byte[] image, int width, int height, int nativeColorSpace) {
        LuminanceSource source = luminance(image, width, height, nativeColorSpace);
        if (source == null) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.PDF_417));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static LuminanceSource luminance(byte[] image, int width, int height, int nativeColorSpace) {
        if (image == null || width <= 0 || height <= 0) {
            return null;
        }
        int pixels = width * height;
        if (nativeColorSpace == NATIVE_NV21 && image.length >= pixels) {
            return new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false);
        }
        if (nativeColorSpace == NATIVE_RGBA && image.length >= pixels * 4) {
            int[] argb = new int[pixels];
            for (int i = 0; i < pixels; i++) {
                argb[i] = (image[i * 4 + 3] & 0xFF) << 24 | (image[i * 4] & 0xFF) << 16
                        | (image[i * 4 + 1] & 0xFF) << 8 | (image[i * 4 + 2] & 0xFF);
            }
            return new RGBLuminanceSource(width, height, argb);
        }
        return null;
    }
}
