/*
 * Plays a SIP core in-process: iterate() moves each registration and call forward one state at a
 * time and tells every listener, in the order they were added, of each change. Unlike the real
 * core, it sends nothing over the network, and a registration succeeds only when auth info with
 * the identity's user and domain was added.
 */
package com.weldator.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SIP core. The native engine, the provider's SIP server and the far end of a
 * call can't be had here, so this plays them in-process: an account registers when its
 * credentials were added, an outgoing call rings for three seconds of the phone's clock and is
 * answered (or refused, as a test sets), and every state change after the first reaches the
 * listeners from iterate().
 */
public class LinphoneCore {
	public enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown }

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }

	public enum AuthMethod { HttpDigest, Tls }

	public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }

	public enum LogCollectionUploadState { LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered }

	private static final long RINGING_MS = 3000;
	private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
	private final List<LinphoneProxyConfig> registering = new ArrayList<>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
	private final List<LinphoneCall> calls = new ArrayList<>();
	private final List<LinphoneCall> released = new ArrayList<>();
	private final List<LinphoneCallLog> callLogs = new ArrayList<>();
	private LinphoneProxyConfig defaultProxyConfig;
	private Reason farEndRefusal;
	private boolean micMuted;
	private boolean speakerEnabled;
	private boolean networkReachable;
	private boolean keepAlive = true;
	private float playbackGain;
	private String userAgent;
	private String callLogsDatabasePath;
	private int cpuCount;

	LinphoneCore(LinphoneCoreListener listener) {
		listeners.add(listener);
	}

	public void addListener(LinphoneCoreListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	void notifyGlobalState(GlobalState state) {
		for (LinphoneCoreListener listener : listeners) {
			listener.globalState(this, state, state.name());
		}
	}

	private void setCallState(LinphoneCall call, LinphoneCall.State state) {
		call.state = state;
		call.stateSince = SystemClock.elapsedRealtime();
		for (LinphoneCoreListener listener : listeners) {
			listener.callState(this, call, state, state.name());
		}
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state) {
		cfg.state = state;
		for (LinphoneCoreListener listener : listeners) {
			listener.registrationState(this, cfg, state, state.name());
		}
	}

	/**
	 * One step of every registration and call under way.
	 */
	public void iterate() {
		// The real core moves a registration on when the server replies. Here an account goes to
		// RegistrationProgress on one iterate() and to Ok or Failed on the next.
		for (LinphoneProxyConfig cfg : new ArrayList<>(registering)) {
			if (cfg.state != RegistrationState.RegistrationProgress) {
				setRegistrationState(cfg, RegistrationState.RegistrationProgress);
				continue;
			}
			registering.remove(cfg);
			setRegistrationState(cfg, hasAuthInfo(cfg.getAddress()) ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed);
		}
		for (LinphoneCall call : new ArrayList<>(released)) {
			released.remove(call);
			setCallState(call, LinphoneCall.State.Released);
		}
		for (LinphoneCall call : new ArrayList<>(calls)) {
			switch (call.state) {
				case OutgoingInit:
					setCallState(call, LinphoneCall.State.OutgoingProgress);
					break;
				case OutgoingProgress:
					setCallState(call, LinphoneCall.State.OutgoingRinging);
					break;
				case OutgoingRinging:
					if (SystemClock.elapsedRealtime() - call.stateSince < RINGING_MS) {
						break;
					} else if (farEndRefusal != null) {
						endCall(call, LinphoneCall.State.Error, farEndRefusal);
					} else {
						call.connectedAt = SystemClock.elapsedRealtime();
						setCallState(call, LinphoneCall.State.Connected);
					}
					break;
				case Connected:
					setCallState(call, LinphoneCall.State.StreamsRunning);
					break;
				case Idle:
					setCallState(call, LinphoneCall.State.IncomingReceived);
					break;
				default:
					break;
			}
		}
	}

	private boolean hasAuthInfo(LinphoneAddress identity) {
		for (LinphoneAuthInfo info : authInfos) {
			if (info.user.equals(identity.getUserName()) && info.domain.equals(identity.getDomain())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The call leaves the list and gets its log before the listeners hear of its end, as the
	 * real core does; Released follows at the next iteration.
	 */
	private void endCall(LinphoneCall call, LinphoneCall.State state, Reason reason) {
		calls.remove(call);
		call.end(reason);
		callLogs.add(0, call.getCallLog());
		released.add(call);
		setCallState(call, state);
	}

	/**
	 * The test's control of the far end: null answers every call, a reason refuses them with it.
	 */
	public void setFarEndRefusal(Reason reason) {
		farEndRefusal = reason;
	}

	/**
	 * The test's control of the far end: it calls this core from the given address.
	 */
	public LinphoneCall callIn(String from) throws LinphoneCoreException {
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, LinphoneAddress.parse(from), null, LinphoneCall.State.Idle);
		calls.add(call);
		return call;
	}

	public void destroy() {
		terminateAllCalls();
		listeners.clear();
	}

	public void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	public void setCallLogsDatabasePath(String path) {
		callLogsDatabasePath = path;
	}

	public void setCpuCount(int count) {
		cpuCount = count;
	}

	/**
	 * This is empty here. The real core moves call logs from its older configuration storage into
	 * the database named by setCallLogsDatabasePath.
	 */
	public void migrateCallLogs() {
	}

	public LinphoneNatPolicy createNatPolicy() {
		return new LinphoneNatPolicy();
	}

	/**
	 * The route argument is ignored here, while the real core sets it as the account's outbound
	 * route.
	 */
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean register) throws LinphoneCoreException {
		return new LinphoneProxyConfig(LinphoneAddress.parse(identity), proxy, register);
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) {
		proxyConfigs.add(cfg);
		if (cfg.registers() && !registering.contains(cfg)) {
			registering.add(cfg);
		}
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.registers() && !registering.contains(cfg)) {
				cfg.state = RegistrationState.RegistrationNone;
				registering.add(cfg);
			}
		}
	}

	/**
	 * A number or user name becomes sip:it@the default account's domain; a sip: URI is read as it
	 * is.
	 */
	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		if (url == null || url.isEmpty()) {
			throw new LinphoneCoreException("Empty address");
		}
		if (url.startsWith("sip:")) {
			return LinphoneAddress.parse(url);
		}
		if (defaultProxyConfig == null || !url.matches("[A-Za-z0-9+._\\-]+")) {
			throw new LinphoneCoreException("Can't interpret " + url);
		}
		return LinphoneAddress.parse("sip:" + url + "@" + defaultProxyConfig.getAddress().getDomain());
	}

	public LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams();
	}

	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (to == null) {
			throw new LinphoneCoreException("No address");
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to, params.recordFile, LinphoneCall.State.Idle);
		calls.add(call);
		setCallState(call, LinphoneCall.State.OutgoingInit);
		return call;
	}

	public LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	public void terminateCall(LinphoneCall call) {
		if (calls.contains(call)) {
			endCall(call, LinphoneCall.State.CallEnd, call.direction == CallDirection.Incoming ? Reason.Declined : Reason.None);
		}
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			terminateCall(call);
		}
	}

	/**
	 * Newest first.
	 */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[0]);
	}

	public void removeCallLog(LinphoneCallLog log) {
		callLogs.remove(log);
	}

	public void sendDtmf(char digit) {
		LinphoneCall call = getCurrentCall();
		if (call != null) {
			call.dtmfHeard.append(digit);
		}
	}

	public void muteMic(boolean mute) {
		micMuted = mute;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public void enableSpeaker(boolean enable) {
		speakerEnabled = enable;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public void setPlaybackGain(float gain) {
		playbackGain = gain;
	}

	public void enableKeepAlive(boolean enable) {
		keepAlive = enable;
	}

	public boolean isKeepAliveEnabled() {
		return keepAlive;
	}

	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}
}
