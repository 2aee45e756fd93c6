package com.veldenia.smma;

/**
 * Stand-in for the functions of the native smma library (see {@link MultiAuthenticator}).
 */
public class smma {

    private smma() {
    }

    /**
     * @throws IllegalArgumentException if the data holds fewer bytes than the frame's luminance.
     */
    public static ImageContainer makeImageContainer(long timestamp, byte[] data, ImageDescriptor descriptor) {
        if (data == null || data.length < descriptor.width * descriptor.height) {
            throw new IllegalArgumentException("Image data smaller than " + descriptor.width + "x" + descriptor.height);
        }
        return new ImageContainer(timestamp, data, descriptor);
    }
}
