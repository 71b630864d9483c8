package com.weldator.mediastream;

import android.os.Build;

/**
 * Stand-in for the media engine's SDK check.
 */
public class Version {
	public static boolean sdkAboveOrEqual(int version) {
		return Build.VERSION.SDK_INT >= version;
	}
}
