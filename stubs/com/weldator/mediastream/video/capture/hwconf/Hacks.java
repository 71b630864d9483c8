package com.weldator.mediastream.video.capture.hwconf;

/**
 * Stand-in for the media engine's device quirks: this device has none.
 */
public class Hacks {
	public static boolean needSoftvolume() {
		return false;
	}
}
