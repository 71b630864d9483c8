package com.weldator.core;

/**
 * Stand-in for the SIP core's NAT policy of an account. It keeps the ICE setting.
 */
public class LinphoneNatPolicy {
	private boolean ice;

	public void enableIce(boolean enable) {
		ice = enable;
	}
}
