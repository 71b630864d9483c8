/*
 * Drives the in-call screen. It shows the current call's remote name and elapsed time, and lets
 * the user toggle mute, speaker, an on-screen keypad and recording, or hang up. Button clicks go
 * through onClick to toggle methods, which change the core returned by WeldatorManager.findCore
 * and then restyle the button. A core listener is added in onResume and removed in onPause; it
 * reacts to call state changes and closes the screen once no calls remain. The static instance
 * field lets other code reach the screen, and the static recording flag keeps the record state
 * across instances.
 */
package com.weldator;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.ui.AddressText;
import com.weldator.ui.Numpad2;

/**
 * Call activity. Shows the controls of the call in progress.
 */
public class CallActivity extends WeldatorBaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static singleton instance of {@link CallActivity}.
     */
    private static CallActivity instance;

    private ImageView btnMicro;
    private ImageView btnSpeaker;
    private ImageView btnHangUp;
    private ImageView btnDialer;
    private ImageView btnRecord;
    /**
     * Frame animation taken from the record button's drawable in bindViews, and run while
     * recording. The layout's record image must be an AnimationDrawable, or the cast in bindViews
     * throws.
     */
    private AnimationDrawable recordAnimation;

    //数字键盘
    private RelativeLayout rlkeyboard;
    /**
     * Keypad linked to addressText through setAddressWidget in bindViews.
     */
    private Numpad2 numpad;
    private AddressText addressText;

    private TextView tvContactName;
    private Chronometer callTimer;


    /**
     * Created in onCreate, added to the core in onResume and removed in onPause, so call state
     * changes are handled only while the screen is in the foreground.
     */
    private LinphoneCoreListenerBase coreListener;

    private Handler mHandler = new Handler();

    /**
     * Pending keypad-hide task. It is kept so that scheduleDialpadHide can cancel the previous
     * task before posting a new one.
     */
    private Runnable hideDialer;

    /**
     * Local copies of the core's speaker and mute state. They are reloaded from the core in
     * onCreate and onResume and flipped by the toggle methods.
     */
    private boolean isSpeakerEnabled = false;
    private boolean isMicMuted = false;
    /**
     * Static, so the record state outlives a recreated activity. It is cleared when the call ends
     * or when the core has no calls left.
     */
    public static boolean recording = false;

    /**
     * Updates the displayed information pertaining to the call that is
     * active at the moment.
     * @param call Call object containing the information to update the UI.
     */
    private void updateCallInfo(LinphoneCall call) {
        LinphoneAddress address = call.getRemoteAddress();
        String displayName;
        // Uses the address's display name when there is one. Otherwise it uses the user name and
        // rewrites a leading 00 to +, e.g. 0014151201234 becomes +14151201234.
        if (address.getDisplayName() != null) {
            displayName = address.getDisplayName();
            tvContactName.setText(displayName);
        } else {
            displayName = address.getUserName();
            if (displayName != null && displayName.startsWith("00")) {
                displayName = "+" + displayName.substring(2);
            }
            tvContactName.setText(displayName);
        }
        // The duration is multiplied by 1000 to match elapsedRealtime's milliseconds, so moving
        // the chronometer base back by it makes the timer continue, e.g. 65 shows 01:05. The timer
        // starts only once the call has some duration or media is running.
        int newCallDuration = call.getDuration();
        if (newCallDuration != 0 || call.getState() == LinphoneCall.State.StreamsRunning) {
            callTimer.setBase(SystemClock.elapsedRealtime() - (newCallDuration * 1000));
            callTimer.start();
        }
    }
    /**
     * When no core is available this does nothing, but toggleSpeaker still flips its flag and the
     * button look.
     */
    private void setSpeakerEnabled(boolean enable) {
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc == null) return;
        lc.enableSpeaker(enable);

    }
    /**
     * Clears the record flag and animation and stops recording on the current call. It then ends
     * every call on the core, may open the rating page, and finishes the screen. When there is no
     * core, only the core steps are skipped.
     */
    private void endCall(boolean askForFeedback) {
        recording = false;
        recordAnimation.stop();

        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            if (lc.getCurrentCall() != null) {
                lc.getCurrentCall().stopRecording();
            }
            lc.terminateAllCalls();
        }
        // Because && short-circuits, shouldPromptRating is called only when askForFeedback is
        // true. Its counter therefore advances only on user hang-ups.
        if (askForFeedback && shouldPromptRating()) {
            openStoreRating();
        }
        finish();
    }

    private void setMicMuted(boolean mute) {
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            lc.muteMic(mute);
        }
    }

    /**
     * Checks whether the app has permission to record audio,
     * requesting it otherwise.
     * @return A boolean indicating whether or not the permission has been granted.
     */
    private boolean ensureRecordPermission() {
        // Request code 202 is matched in onRequestPermissionsResult, which toggles the mic once
        // the permission is granted. Returning false makes the current click do nothing.
        PackageManager pm = getPackageManager();
        if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 202);
            return false;
        }
        return true;
    }

    /**
     * Restores the dial button look, clears the typed digits and hides the keypad container.
     */
    private void hideDialpad() {
        btnDialer.setImageResource(R.drawable.call_dialpad);
        btnDialer.setBackgroundResource(R.drawable.btn_bg_normal);
        addressText.setText("");
        rlkeyboard.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Chooses between hiding and showing from the container's current visibility. Both paths clear
     * the typed digits.
     */
    private void toggleDialpad() {
        if (rlkeyboard.getVisibility() == RelativeLayout.VISIBLE) {
            hideDialpad();
        } else {
            btnDialer.setImageResource(R.drawable.call_dialpad_pressed);
            btnDialer.setBackgroundResource(R.drawable.btn_bg_pressed);
            addressText.setText("");
            rlkeyboard.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    private void bindViews() {
        btnMicro = (ImageView) findViewById(R.id.micro);
        btnMicro.setOnClickListener(this);
        btnSpeaker = (ImageView) findViewById(R.id.speaker);
        btnSpeaker.setOnClickListener(this);
        btnHangUp = (ImageView) findViewById(R.id.hang_up);
        btnHangUp.setOnClickListener(this);
        btnDialer = (ImageView) findViewById(R.id.dialer);
        btnDialer.setOnClickListener(this);
        btnRecord = (ImageView) findViewById(R.id.record);
        btnRecord.setOnClickListener(this);

        recordAnimation = (AnimationDrawable) btnRecord.getDrawable();

        rlkeyboard = (RelativeLayout) findViewById(R.id.rlkeyboard);
        numpad = (Numpad2) findViewById(R.id.numpad);
        addressText = (AddressText) findViewById(R.id.address);
        numpad.setAddressWidget(addressText);

        tvContactName = (TextView) findViewById(R.id.current_contact_name);
        callTimer = (Chronometer) findViewById(R.id.current_call_timer);
    }

    /**
     * Provides the current object instance of {@link CallActivity}.
     * @return CallActivity instance
     */
    public static CallActivity getInstance() {
        return instance;
    }

    /**
     * Boolean indicating whether the CallActivity exists or not.
     * @return true if it exists, false otherwise
     */
    public static boolean isActive() {
        return instance != null;
    }

    /**
     * Reads the counter n from the acc_info preferences, stores n+1, and returns true only when n
     * was 1 before the call. For example, 0 gives false, 1 gives true and 2 gives false.
     */
    private boolean shouldPromptRating() {
        SharedPreferences settings = getSharedPreferences("acc_info", MODE_PRIVATE);
        int n = settings.getInt("n", 0);

        boolean result = n == 1;//第二次拨打电话提示评分

        n = n + 1;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("n", n);
        // commit writes synchronously, so the new count is stored before the method returns.
        editor.commit();

        return result;
    }

    /**
     * Prompts the user to open the app's Play Store page on the store
     * application in order to rate it.
     */
    private void openStoreRating() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        // On Lollipop and later the store page opens as a new document in its own task, and older
        // versions use the clear-when-task-reset flag. NO_HISTORY keeps that page off the back
        // stack once the user leaves it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        startActivity(goToMarket);
    }

    /**
     * Flips the local flag, applies it to the core, then restyles the button; the pressed look
     * means muted.
     */
    private void toggleMic() {
        isMicMuted = !isMicMuted;
        setMicMuted(isMicMuted);
        if (isMicMuted) {
            btnMicro.setImageResource(R.drawable.call_unmute_pressed);
            btnMicro.setBackgroundResource(R.drawable.btn_bg_pressed);
        } else {
            btnMicro.setImageResource(R.drawable.call_unmute);
            btnMicro.setBackgroundResource(R.drawable.btn_menu);
        }

    }

    private void toggleRecording() {
        LinphoneCore lc = WeldatorManager.findCore();
        // With no core or no current call, the click is ignored and the recording flag stays
        // unchanged.
        if (lc != null && lc.getCurrentCall() != null) {
            recording = !recording;
            LinphoneCall call = lc.getCurrentCall();
            if (recording) {
                call.startRecording();
                recordAnimation.start();
                btnRecord.setBackgroundResource(R.drawable.btn_bg_pressed);
            } else {
                call.stopRecording();
                btnRecord.setBackgroundResource(R.drawable.btn_menu);
                recordAnimation.stop();
            }
        }
    }

    /**
     * Redraws the speaker, mic and record buttons from the local flags and the static recording
     * flag, without changing the core.
     */
    protected void refreshControls() {
        if (isSpeakerEnabled) {
            btnSpeaker.setImageResource(R.drawable.call_speaker_pressed);
            btnSpeaker.setBackgroundResource(R.drawable.btn_bg_pressed);
        } else {
            btnSpeaker.setImageResource(R.drawable.call_speaker);
            btnSpeaker.setBackgroundResource(R.drawable.btn_bg_normal);
        }
        PackageManager pm = getPackageManager();
        // Without RECORD_AUDIO the mic is shown as muted by forcing isMicMuted to true; the core
        // is not muted here.
        if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            isMicMuted = true;
        }
        if (isMicMuted) {
            btnMicro.setImageResource(R.drawable.call_unmute_pressed);
            btnMicro.setBackgroundResource(R.drawable.btn_bg_pressed);
        } else {
            btnMicro.setImageResource(R.drawable.call_unmute);
            btnMicro.setBackgroundResource(R.drawable.btn_bg_normal);
        }
        if (recording) {
            recordAnimation.start();
            btnRecord.setBackgroundResource(R.drawable.btn_bg_pressed);
        } else {
            btnRecord.setBackgroundResource(R.drawable.btn_menu);
            recordAnimation.stop();
        }
    }

    /**
     * Cancels any pending hide before posting a new one, so only the latest call counts. For
     * example, two calls one second apart hide the keypad five seconds after the first.
     */
    public void scheduleDialpadHide() {
        if (mHandler != null && hideDialer != null) {
            mHandler.removeCallbacks(hideDialer);
        }
        hideDialer = null;

        if (mHandler != null) {
            hideDialer = new Runnable() {
                @Override
                public void run() {
                    hideDialpad();
                }
            };
            mHandler.postDelayed(hideDialer, 4000);
        }
    }

    protected void toggleSpeaker() {
        isSpeakerEnabled = !isSpeakerEnabled;
        setSpeakerEnabled(isSpeakerEnabled);
        //我们使用距离传感器来关闭屏幕
        WeldatorManager.getInstance().enableProximitySensor(!isSpeakerEnabled);
        if (isSpeakerEnabled) {
            btnSpeaker.setImageResource(R.drawable.call_speaker_pressed);
            btnSpeaker.setBackgroundResource(R.drawable.btn_bg_pressed);
        } else {
            btnSpeaker.setImageResource(R.drawable.call_speaker);
            btnSpeaker.setBackgroundResource(R.drawable.btn_menu);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The mic toggle first waits for RECORD_AUDIO, and hang-up is the
        // one path that passes true for the rating prompt.
        int id = v.getId();
        if (id == R.id.micro) {
            if (ensureRecordPermission()) {
                toggleMic();
            }
        } else if (id == R.id.speaker) {
            toggleSpeaker();
        } else if (id == R.id.hang_up) {
            endCall(true);
        } else if (id == R.id.dialer) {
            toggleDialpad();
        } else if (id == R.id.record) {
            toggleRecording();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // These flags let the call screen show over the lock screen, wake the display and keep it
        // on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.call);
        bindViews();
        coreListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                // Every state change first checks the core's call count. With no calls left, the
                // screen closes without the rating prompt and the record flag is reset.
                LinphoneCore lc2 = WeldatorManager.findCore();
                if (lc2 != null && lc2.getCallsNb() == 0) {
                    recording = false;
                    finish();
                    return;
                }
                // An error ends the call without the rating prompt. Media starting while the screen
                // shows starts the timer.
                if (state == LinphoneCall.State.Error) {
                    endCall(false);
                } else {
                    if (state == LinphoneCall.State.StreamsRunning) {
                        updateCallInfo(call);
                    }
                    refreshControls();
                }
            }
        };
        // Seeds the local flags from the core, so the first refresh matches the existing audio
        // state.
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            isSpeakerEnabled = lc.isSpeakerEnabled();
            isMicMuted = lc.isMicMuted();
        }
    }

    @Override
    protected void onDestroy() {
        //当我们关闭活动时，关闭距离传感器。
        WeldatorManager.getInstance().enableProximitySensor(false);
        // Clearing the static handle makes isActive return false and getInstance return null
        // afterwards.
        instance = null;
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to CallUtils.adjustVolume, and a true result marks the key as consumed.
        // The back key is swallowed, so it does not leave the call screen.
        if (CallUtils.adjustVolume(keyCode)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            lc.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the 202 request from ensureRecordPermission. A denial or an empty result leaves
        // the mic unchanged.
        if (requestCode == 202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleMic();
        }
    }

    @Override
    protected void onResume() {
        instance = this;
        super.onResume();
        // Closes at once when no calls remain, before the listener is added or any view is
        // refreshed.
        if (WeldatorManager.getCore().getCallsNb() == 0) {
            finish();
            return;
        }
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc != null) {
            if (lc.getCurrentCall() != null) {
                updateCallInfo(lc.getCurrentCall());
            }
            // The listener is added on every resume and the flags are reloaded, because the core
            // state may have changed while the screen was paused.
            lc.addListener(coreListener);
            isSpeakerEnabled = lc.isSpeakerEnabled();
            isMicMuted = lc.isMicMuted();
        }
        // Applies the same proximity-sensor rule as toggleSpeaker to the loaded speaker state,
        // then redraws the buttons.
        WeldatorManager.getInstance().enableProximitySensor(!isSpeakerEnabled);
        refreshControls();
    }
}
