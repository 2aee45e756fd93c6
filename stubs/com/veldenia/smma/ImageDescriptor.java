package com.veldenia.smma;

/**
 * Stand-in for the frame layout of the native smma library (see {@link MultiAuthenticator}):
 * frames are NV21, whose first width x height bytes are the luminance read here.
 */
public class ImageDescriptor {

    final int height;
    final int width;

    public ImageDescriptor(int height, int width, int rotation, boolean mirrored, int format) {
        this.height = height;
        this.width = width;
    }

    /** Nothing native to free here. */
    public void delete() {
    }
}
