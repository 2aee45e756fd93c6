package com.qualevik.sdk.crypto.util;

import android.util.Base64;

/**
 * Text form of raw bytes (Base64) for values kept in preferences.
 */
public class ByteCodec {

	public static String encode(byte[] data) {
		// NO_WRAP adds no line breaks, so the stored value is one line of text.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
