/*
 * Checks that the barcode detector finds a PDF417 code in a synthetic 440x200 frame delivered
 * three ways: as JPEG bytes, as RGBA pixels decoded from that JPEG and passed with the raw format
 * code 5, and as NV21 bytes. The helpers draw the frame, encode it and return an initialised
 * detector. Each test then sets a frame with a code, which must be found, against a frame without
 * one, an unaccepted format or a detector after deinit, each of which must give false.
 */
package com.lanlazo.misnap.barcode.analyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.lanlazo.imaging.JPEGProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MiSnapBarcodeDetectorTest {

    private static final int WIDTH = 440;
    private static final int HEIGHT = 200;

    /** A white frame with a PDF417 code of the given text in it, or without one for null. */
    public static Bitmap frame(String barcode) throws WriterException {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (barcode != null) {
            // The writer is asked for a 400x160 matrix, and each set module is drawn 20 pixels in
            // from the top-left corner, leaving a white border around the code. For example,
            // module (0,0) lands on pixel (20,20).
            BitMatrix code = new PDF417Writer().encode(barcode, BarcodeFormat.PDF_417, WIDTH - 40, HEIGHT - 40);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        bitmap.setPixel(x + 20, y + 20, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 of 100 keeps the JPEG close to the pure black-and-white source.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static byte[] nv21(Bitmap bitmap) {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution per channel, so 440*200*3/2 = 132000 bytes. Chroma is filled with 128, which
        // is neutral grey.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // The frame holds only black and white, so the red channel serves directly as
            // luminance. Index i maps to column i % WIDTH and row i / WIDTH; for example, i = 441
            // is pixel (1,1).
            nv21[i] = (byte) Color.red(bitmap.getPixel(i % WIDTH, i / WIDTH));
        }
        return nv21;
    }

    private static MiSnapBarcodeDetector detector() {
        MiSnapBarcodeDetector detector = new MiSnapBarcodeDetector();
        // Detection is only checked on an initialised detector. The NV21 test shows that after
        // deinit the same frame is no longer found.
        assertTrue(detector.init());
        return detector;
    }

    @Test
    public void jpegFramesAreDecodedToRgbaAndRgbaPassesAsNativeCodeFive() throws Exception {
        byte[] jpeg = jpeg(frame("DCSROE DACMAX"));
        MiSnapBarcodeDetector detector = detector();
        assertTrue(detector.detectBarcode(jpeg, WIDTH, HEIGHT, ImageFormat.JPEG));
        // The RGBA pixels are decoded from the same JPEG and passed with the raw code 5 instead of
        // an ImageFormat constant.
        assertTrue(detector.detectBarcode(JPEGProcessor.convertJpgToRGBA(jpeg), WIDTH, HEIGHT, 5));
        assertFalse("a frame without a barcode", detector.detectBarcode(jpeg(frame(null)), WIDTH, HEIGHT, ImageFormat.JPEG));
    }

    @Test
    public void nv21IsReadAsNativeCodeFourAndUnknownFormatsAreNotRead() throws Exception {
        byte[] nv21 = nv21(frame("DCSROE DACMAX"));
        MiSnapBarcodeDetector detector = detector();
        assertTrue(detector.detectBarcode(nv21, WIDTH, HEIGHT, ImageFormat.NV21));
        // These are the same bytes that were found as NV21, so a false result here comes from the
        // YUY2 format alone.
        assertFalse(detector.detectBarcode(nv21, WIDTH, HEIGHT, ImageFormat.YUY2));
        detector.deinit();
        assertFalse("no detection after deinit", detector.detectBarcode(nv21, WIDTH, HEIGHT, ImageFormat.NV21));
    }
}
