package com.weldator.core;

/**
 * Stand-in for the SIP core's checked error.
 */
public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
