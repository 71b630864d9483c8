package com.weldator.core;

/**
 * Stand-in for the SIP core's reasons why a call ended.
 */
public enum Reason {
	None, Declined, NotFound, Media, Busy, NotAnswered, Forbidden
}
