package com.qualevik.sdk.face.liveness;

/**
 * This class refers to values of files in res folder
 */
public final class R
{
    private R()
    {
    }

    public static final class string {
        private string() {
        } // private for no instances

        public static final int opencv_license_title = 0x7f1001c1;
        public static final int opencv_license = 0x7f1001c0;
    }
}
