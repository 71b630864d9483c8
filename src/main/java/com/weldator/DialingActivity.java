/*
 * Shows the outgoing-call screen, with mute, speaker and hang-up controls, while the remote party
 * is being reached. A core listener built in onCreate is attached in onResume and detached in
 * onPause, so call states are handled only while the screen is in front. When the call connects,
 * the screen hands over to CallActivity. On an error or call end it shows a reason toast, ends all
 * calls and closes. onResume also closes at once when the core has no current call.
 */
package com.weldator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.Reason;

public class DialingActivity extends WeldatorBaseActivity implements View.OnClickListener {
	private TextView contactNameView;
	private TextView contactNumberView;
	/**
	 * Local mirrors of the mute and speaker buttons, reset to false in onCreate and never read
	 * back from the core, so they reflect only taps made on this screen.
	 */
	private boolean micMuted;
	private boolean speakerOn;
	private ImageView micButton;
	private ImageView hangUpButton;
	private ImageView speakerButton;
	private LinphoneCoreListenerBase coreListener;

	/**
	 * The core helpers here skip the core call when findCore returns null, so button taps still
	 * switch the icons even without a core.
	 */
	private void setSpeakerEnabled(boolean enable) {
		LinphoneCore core = WeldatorManager.findCore();
		if (core != null) {
			core.enableSpeaker(enable);
		}
	}

	private void setMicMuted(boolean muted) {
		LinphoneCore core = WeldatorManager.findCore();
		if (core != null) {
			core.muteMic(muted);
		}
	}

	/**
	 * Returns false and asks for RECORD_AUDIO with request code 0 when it is not granted. onStart
	 * discards the result, so the screen stays open either way.
	 */
	private boolean checkRecordPermission() {
		boolean available = true;
		int permissionCheck = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO,
				getPackageName());
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			available = false;
			String[] permissions = new String[1];
			permissions[0] = Manifest.permission.RECORD_AUDIO;
			ActivityCompat.requestPermissions(this, permissions, 0);
		}
		return available;
	}

	/**
	 * Ends every call in the core, not only the current one, and closes this screen even when
	 * there is no core.
	 */
	private void terminateCalls() {
		LinphoneCore core = WeldatorManager.findCore();
		if (core != null) {
			core.terminateAllCalls();
		}
		finish();
	}

	private void openCallScreen() {
		Intent i = new Intent(this, CallActivity.class);
		startActivity(i);
		finish();
	}

	public void showToast(String msg, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
		toast.show();
	}

	@Override
	public void onClick(View v) {
		// Each toggle flips its flag, swaps the icon and background to the pressed or normal look,
		// then applies the new flag to the core.
		int id = v.getId();
		if (id == R.id.micro) {
			micMuted = !micMuted;
			if (micMuted) {
				micButton.setImageResource(R.drawable.call_unmute_pressed);
				micButton.setBackgroundResource(R.drawable.btn_bg_pressed);
			}
			else {
				micButton.setImageResource(R.drawable.call_unmute);
				micButton.setBackgroundResource(R.drawable.btn_menu);
			}
			setMicMuted(micMuted);
		}
		else if (id == R.id.speaker) {
			speakerOn = !speakerOn;
			if (speakerOn) {
				speakerButton.setImageResource(R.drawable.call_speaker_pressed);
				speakerButton.setBackgroundResource(R.drawable.btn_bg_pressed);
			}
			else {
				speakerButton.setImageResource(R.drawable.call_speaker);
				speakerButton.setBackgroundResource(R.drawable.btn_menu);
			}
			setSpeakerEnabled(speakerOn);
		}
		else if (id == R.id.outgoing_hang_up) {
			terminateCalls();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on, show over and dismiss the lock screen, turn the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.dialing);

		contactNameView = (TextView) findViewById(R.id.contact_name);
		contactNumberView = (TextView) findViewById(R.id.contact_number);

		micMuted = false;
		speakerOn = false;

		micButton = (ImageView) findViewById(R.id.micro);
		micButton.setOnClickListener(this);
		hangUpButton = (ImageView) findViewById(R.id.outgoing_hang_up);
		hangUpButton.setOnClickListener(this);
		speakerButton = (ImageView) findViewById(R.id.speaker);
		speakerButton.setOnClickListener(this);

		coreListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
				// Connected or StreamsRunning replaces this screen with CallActivity. The return
				// skips the call count check below.
				if (LinphoneCall.State.Connected == state || LinphoneCall.State.StreamsRunning == state) {
					openCallScreen();
					return;
				}
				else if (state == LinphoneCall.State.Error) {
					String errorMsg = "";
					// Declined, NotFound, Media and Busy get their own messages. Any other reason
					// falls back to the error_credit text.
					if (call.getErrorInfo().getReason() == Reason.Declined) {
						errorMsg = getString(R.string.error_declined);
					}
					else if (call.getErrorInfo().getReason() == Reason.NotFound) {
						errorMsg = getString(R.string.error_not_found);
					}
					else if (call.getErrorInfo().getReason() == Reason.Media) {
						errorMsg = getString(R.string.error_media);
					}
					else if (call.getErrorInfo().getReason() == Reason.Busy) {
						errorMsg = getString(R.string.error_busy);
					}
					else {
						errorMsg = getString(R.string.error_credit);
					}
					showToast(errorMsg, Toast.LENGTH_SHORT);
					terminateCalls();
				}
				else if (state == LinphoneCall.State.CallEnd) {
					// A normal end shows a toast only when the remote side declined.
					if (call.getErrorInfo().getReason() == Reason.Declined)
						showToast(getString(R.string.error_declined), Toast.LENGTH_SHORT);
					terminateCalls();
				}

				// Reached for every state except the two connected ones. It closes the screen once
				// the core reports zero calls.
				if (WeldatorManager.getCore().getCallsNb() == 0) {
					finish();
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back or Home ends all calls, and the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			terminateCalls();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Detaching here pairs with addListener in onResume, so the listener is attached only
		// while the screen is resumed.
		LinphoneCore core = WeldatorManager.findCore();
		if (core != null) {
			core.removeListener(coreListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneCall call = null;
		LinphoneCore core = WeldatorManager.findCore();
		if (core != null) {
			core.addListener(coreListener);
			// If the call is already streaming, CallActivity is started, yet the code below still
			// runs and fills in the labels before this screen closes.
			if (core.getCurrentCall() != null) {
				if (core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning) {
					Intent i = new Intent(this, CallActivity.class);
					startActivity(i);
					finish();
				}
				call = core.getCurrentCall();
			}
		}

		if (call == null) {
			finish();
			return;
		}

		LinphoneAddress address = call.getRemoteAddress();
		String remoteNumber = address.getUserName();

		// An international 00 prefix is shown as a plus instead; for example, 0044123 becomes
		// +44123.
		if (remoteNumber != null && remoteNumber.startsWith("00"))
			remoteNumber = "+" + remoteNumber.substring(2);

		// The display name is preferred for the name label. The number label always shows the
		// converted number.
		if (address.getDisplayName() != null) {
			contactNameView.setText(address.getDisplayName());
		}
		else {
			contactNameView.setText(remoteNumber);
		}
		contactNumberView.setText("sip: " + remoteNumber);
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkRecordPermission();
	}
}
