/*
 * Compares the running Android API level against the Marshmallow (M) and Nougat (N) thresholds,
 * inclusive.
 */
package com.qualevik.sdk.crypto.util;

import android.os.Build;

public class VersionCheck {

	public static boolean isAtLeastMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isAtLeastNougat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
}
