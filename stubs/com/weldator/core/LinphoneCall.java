package com.weldator.core;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the SIP core's call. Its far end is played in-process by the core stand-in, and
 * its recording is what the stand-in's microphone hears: a 440 Hz tone, 8 kHz 16-bit mono PCM.
 */
public class LinphoneCall {
	public enum State {
		Idle, IncomingReceived, CallIncomingEarlyMedia, OutgoingInit, OutgoingProgress,
		OutgoingRinging, OutgoingEarlyMedia, Connected, StreamsRunning, Error, CallEnd, Released
	}

	private static final int SAMPLE_RATE = 8000;

	final CallDirection direction;
	final LinphoneAddress remote;
	final String recordFile;
	final long startTime = System.currentTimeMillis();
	State state;
	Reason reason = Reason.None;
	long stateSince;
	long connectedAt = -1;
	private long recordingSince = -1;
	private long recordedMs;
	private LinphoneCallLog callLog;
	final StringBuilder dtmfHeard = new StringBuilder();

	LinphoneCall(CallDirection direction, LinphoneAddress remote, String recordFile, State state) {
		this.direction = direction;
		this.remote = remote;
		this.recordFile = recordFile;
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remote;
	}

	/**
	 * Seconds since the call was answered, 0 before.
	 */
	public int getDuration() {
		return connectedAt < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000);
	}

	public ErrorInfo getErrorInfo() {
		return new ErrorInfo(reason);
	}

	/**
	 * Null until the call has ended.
	 */
	public LinphoneCallLog getCallLog() {
		return callLog;
	}

	/**
	 * The digits that the far end heard, in order; the test's view of the far end.
	 */
	public String getDtmfHeard() {
		return dtmfHeard.toString();
	}

	public void startRecording() {
		if (recordFile != null && recordingSince < 0 && callLog == null) {
			recordingSince = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Writes everything recorded so far to the record file as a WAV.
	 */
	public void stopRecording() {
		if (recordingSince < 0) {
			return;
		}
		recordedMs += SystemClock.elapsedRealtime() - recordingSince;
		recordingSince = -1;
		int samples = (int) (recordedMs * SAMPLE_RATE / 1000);
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes());
		wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
		wav.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
		}
		try (FileOutputStream out = new FileOutputStream(recordFile)) {
			out.write(wav.array());
		} catch (IOException e) {
			recordedMs = 0;
		}
	}

	void end(Reason why) {
		stopRecording();
		reason = why;
		callLog = new LinphoneCallLog(direction, remote, startTime, getDuration());
	}
}
