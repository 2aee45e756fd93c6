package com.oblevex.justinmobile.obscured;

import com.google.common.io.BaseEncoding;

/** Hex text of the GATT broadcasts and the key data. */
public final class HexUtils {

    private HexUtils() {
    }

    public static boolean isHex(String text) {
        return text != null && text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*");
    }

    public static byte[] toBytes(String hex) {
        return BaseEncoding.base16().decode(hex.toUpperCase());
    }

    public static String toHex(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }
}
