/*
 * Declares the callbacks as default methods, so an implementation overrides only the events it
 * needs and compiles without the rest. The two notifyReceived overloads are told apart by their
 * arguments: one takes a call, a sender address and raw bytes, the other an event, its name and
 * content. fileTransferSend is the only default with a result, 0, and it leaves the buffer
 * untouched.
 */
package com.weldator.core;

import java.nio.ByteBuffer;

/**
 * Stand-in for the SIP core's listener: every callback that the core makes, each empty
 * unless a listener overrides it.
 */
public interface LinphoneCoreListener {
	default void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {}
	default void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {}
	default void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String token) {}
	default void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {}
	default void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {}
	default void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {}
	default void displayMessage(LinphoneCore lc, String message) {}
	default void displayStatus(LinphoneCore lc, String message) {}
	default void displayWarning(LinphoneCore lc, String message) {}
	default void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {}
	default void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay, Object data) {}
	default void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {}
	default void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {}
	default int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) { return 0; }
	default void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {}
	default void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {}
	default void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {}
	default void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {}
	default void isComposingReceived(LinphoneCore lc, LinphoneChatRoom room) {}
	default void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {}
	default void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {}
	default void networkReachableChanged(LinphoneCore lc, boolean reachable) {}
	default void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url) {}
	default void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend friend) {}
	default void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {}
	default void notifyReceived(LinphoneCore lc, LinphoneEvent event, String eventName, LinphoneContent content) {}
	default void publishStateChanged(LinphoneCore lc, LinphoneEvent event, PublishState state) {}
	default void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {}
	default void show(LinphoneCore lc) {}
	default void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent event, SubscriptionState state) {}
	default void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {}
	default void uploadProgressIndication(LinphoneCore lc, int offset, int total) {}
	default void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {}
}
