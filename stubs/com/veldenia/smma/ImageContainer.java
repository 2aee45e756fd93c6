package com.veldenia.smma;

/**
 * Stand-in for a frame handed to the native smma library: made by {@link smma#makeImageContainer}.
 */
public class ImageContainer {

    final long timestamp;
    final byte[] data;
    final ImageDescriptor descriptor;

    ImageContainer(long timestamp, byte[] data, ImageDescriptor descriptor) {
        this.timestamp = timestamp;
        this.data = data;
        this.descriptor = descriptor;
    }
}
