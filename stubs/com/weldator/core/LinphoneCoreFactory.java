package com.weldator.core;

import android.content.Context;

/**
 * Stand-in for the SIP core's factory. It makes the in-process core stand-in, its addresses and
 * credentials, and keeps the log settings.
 */
public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
	private String logCollectionPath;
	private boolean logCollection;
	private boolean debug;
	private String debugTag;

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public void setLogCollectionPath(String path) {
		logCollectionPath = path;
	}

	public void enableLogCollection(boolean enable) {
		logCollection = enable;
	}

	public void setDebugMode(boolean enable, String tag) {
		debug = enable;
		debugTag = tag;
	}

	/**
	 * The core is on when this returns: its listener has heard GlobalOn.
	 */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) throws LinphoneCoreException {
		LinphoneCore core = new LinphoneCore(listener);
		core.notifyGlobalState(LinphoneCore.GlobalState.GlobalOn);
		return core;
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		return LinphoneAddress.parse(address);
	}

	public LinphoneAuthInfo createAuthInfo(String user, String password, String ha1, String domain) {
		return new LinphoneAuthInfo(user, password, domain);
	}
}
