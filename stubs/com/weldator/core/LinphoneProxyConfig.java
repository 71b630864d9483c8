package com.weldator.core;

/**
 * Stand-in for the SIP core's account: its identity, proxy and registration state.
 */
public class LinphoneProxyConfig {
	private final LinphoneAddress identity;
	private final String proxy;
	private final boolean register;
	private int expires;
	private LinphoneNatPolicy natPolicy;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(LinphoneAddress identity, String proxy, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.register = register;
	}

	boolean registers() {
		return register;
	}

	public LinphoneAddress getAddress() {
		return identity;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}

	public void setExpires(int seconds) {
		expires = seconds;
	}

	public void setNatPolicy(LinphoneNatPolicy policy) {
		natPolicy = policy;
	}

	/**
	 * A phone number keeps its digits, and a leading "+" becomes "00": "+44 (20) 7946-0018" gives
	 * "00442079460018". Anything that isn't a phone number comes back unchanged.
	 */
	public String normalizePhoneNumber(String number) {
		if (number == null || !number.matches("\\+?[0-9][0-9 ()./\\-]*")) {
			return number;
		}
		String digits = number.replaceAll("[^0-9]", "");
		return number.startsWith("+") ? "00" + digits : digits;
	}
}
