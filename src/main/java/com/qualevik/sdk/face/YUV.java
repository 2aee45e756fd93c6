package com.qualevik.sdk.face;

/**
 * A camera frame in NV21 layout with its capture time in milliseconds.
 */
public class YUV {

    private final byte[] data;
    private final int width;
    private final int height;
    private final long timestamp;

    public YUV(byte[] data, int width, int height, long timestamp) {
        // The array is kept as passed and not copied, so later changes by the caller show in this
        // frame. NV21 needs width*height*3/2 bytes, for example 460800 for 640x480. This class
        // does not check that.
        this.data = data;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return true if the frame carries no image data.
     */
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }
}
