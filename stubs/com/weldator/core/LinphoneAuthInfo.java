package com.weldator.core;

/**
 * Stand-in for the SIP core's credentials of an account: user, password and domain.
 */
public class LinphoneAuthInfo {
	final String user;
	final String password;
	final String domain;

	LinphoneAuthInfo(String user, String password, String domain) {
		this.user = user;
		this.password = password;
		this.domain = domain;
	}
}
