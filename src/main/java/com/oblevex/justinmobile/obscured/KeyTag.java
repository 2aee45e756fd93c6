package com.oblevex.justinmobile.obscured;

/** One tag of a mobile key: the key's own data (tag-length-value) or what an exchange wrote into it. */
public class KeyTag {

    /** The key's secret, which proves it to the lock. */
    public static final int SECRET = 0x01;
    /** The lock's status byte at the end of an exchange. */
    public static final int RESULT = 0x02;

    private final int tag;
    private byte[] value;

    public KeyTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
