package com.weldator.core;

/**
 * Stand-in for the SIP core's error info of a call: why it ended.
 */
public class ErrorInfo {
	private final Reason reason;

	ErrorInfo(Reason reason) {
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
