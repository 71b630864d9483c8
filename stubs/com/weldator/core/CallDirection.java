package com.weldator.core;

/**
 * Stand-in for the SIP core's call direction.
 */
public enum CallDirection {
	Incoming, Outgoing
}
