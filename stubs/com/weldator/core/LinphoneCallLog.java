package com.weldator.core;

/**
 * Stand-in for the SIP core's record of an ended call.
 */
public class LinphoneCallLog {
	private final CallDirection direction;
	private final LinphoneAddress to;
	private final long timestamp;
	private final int duration;

	LinphoneCallLog(CallDirection direction, LinphoneAddress to, long timestamp, int duration) {
		this.direction = direction;
		this.to = to;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	/**
	 * The call's start, in milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * In seconds, from the answer to the end.
	 */
	public int getCallDuration() {
		return duration;
	}
}
