package com.lanlazo.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes camera JPEGs into the raw pixel layout the native science reads.
 */
public class JPEGProcessor {

    /**
     * @return the pixels as R, G, B, A bytes, row by row from the top left; null when the data is no image
     */
    public static byte[] convertJpgToRGBA(byte[] jpeg) {
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        bitmap.recycle();

        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            rgba[i * 4] = (byte) (pixel >> 16);
            rgba[i * 4 + 1] = (byte) (pixel >> 8);
            rgba[i * 4 + 2] = (byte) pixel;
            rgba[i * 4 + 3] = (byte) (pixel >>> 24);
        }
        return rgba;
    }
}
