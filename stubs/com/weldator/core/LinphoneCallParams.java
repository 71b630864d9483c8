package com.weldator.core;

/**
 * Stand-in for the SIP core's parameters of a new call. The record file names the WAV that the
 * call's recording is written to.
 */
public class LinphoneCallParams {
	private boolean video;
	private boolean lowBandwidth;
	String recordFile;

	public void setVideoEnabled(boolean enable) {
		video = enable;
	}

	public void enableLowBandwidth(boolean enable) {
		lowBandwidth = enable;
	}

	public void setRecordFile(String path) {
		recordFile = path;
	}
}
