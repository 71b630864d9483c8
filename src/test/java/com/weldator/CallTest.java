/*
 * Robolectric tests of an outgoing call from dialing to hang-up: the answered call's name and
 * timer, refusal reasons mapped to messages, in-call controls reaching the core, the microphone
 * permission asked before muting, the rating prompt after the second call, and saving a recording
 * as an MP3. inCall is the shared setup: a registered main screen dials a fixed number, then waits
 * through DialingActivity to CallActivity.
 */
package com.weldator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.core.Reason;
import com.weldator.ui.Numpad2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private CallActivity inCall() throws Exception {
        phone.registeredMain();
        phone.dial("2079460018");
        phone.top(DialingActivity.class);
        return phone.top(CallActivity.class);
    }

    @Test
    public void answeredCallOpensTheInCallScreenWithNameAndTimer() throws Exception {
        inCall();
        LinphoneCore core = WeldatorManager.getCore();
        phone.until(() -> core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        // The typed digits are shown with the main screen's +44 country code in front.
        assertEquals("+442079460018", phone.text(R.id.current_contact_name));
        phone.advance(65000);
        // Advancing 65000 ms gives a call duration of 65 s. After reopening, the timer shows it as
        // 01:05, one minute and five seconds.
        assertEquals(65, core.getCurrentCall().getDuration());
        phone.reopen();
        assertEquals("01:05", phone.text(R.id.current_call_timer));
    }

    @Test
    public void eachRefusalShowsItsReasonAndEndsTheCall() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        LinphoneCore core = WeldatorManager.getCore();
        // Each row pairs a far-end refusal reason with the message the main screen must show. A
        // Forbidden refusal maps to error_credit.
        Object[][] cases = {
                {Reason.Declined, R.string.error_declined},
                {Reason.NotFound, R.string.error_not_found},
                {Reason.Media, R.string.error_media},
                {Reason.Busy, R.string.error_busy},
                {Reason.Forbidden, R.string.error_credit},
        };
        // The number is set once and dialed again for every case.
        main.addressText.setNumber("123");
        for (Object[] c : cases) {
            core.setFarEndRefusal((Reason) c[0]);
            // Clearing earlier toasts makes phone.toast report this case's message, not the
            // previous one.
            ShadowToast.reset();
            phone.click(R.id.call);
            phone.top(DialingActivity.class);
            phone.until(() -> phone.top() instanceof WeldatorActivity);
            assertEquals(main.getString((int) c[1]), phone.toast());
            assertEquals(0, core.getCallsNb());
        }
    }

    @Test
    public void inCallControlsReachTheCore() throws Exception {
        CallActivity screen = inCall();
        LinphoneCore core = WeldatorManager.getCore();
        LinphoneCall call = core.getCurrentCall();

        phone.click(R.id.micro);
        assertTrue(core.isMicMuted());
        phone.click(R.id.speaker);
        assertTrue(core.isSpeakerEnabled());
        phone.click(R.id.record);
        // Recording is tracked in the static CallActivity.recording, so each click toggles it.
        assertTrue(CallActivity.recording);
        phone.click(R.id.record);
        assertFalse(CallActivity.recording);

        View keypad = screen.findViewById(R.id.rlkeyboard);
        phone.click(R.id.dialer);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        Numpad2 numpad = screen.findViewById(R.id.numpad);
        // Each key restarts the keypad's 4 s hide timer. The second key comes at 3000 ms, so the
        // keypad is still visible at 6000 ms. At 7500 ms, 4500 ms have passed since the last key,
        // so the keypad is hidden.
        phone.press(numpad, "5");
        phone.advance(3000);
        phone.press(numpad, "#");
        phone.advance(3000);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Both keys reach the call as DTMF, in order.
        assertEquals("5#", call.getDtmfHeard());
        phone.advance(1500);
        assertEquals(View.GONE, keypad.getVisibility());

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // Volume down is consumed and lowers the voice-call stream from 3 to 2. Back is consumed
        // without finishing the screen. Menu is not consumed.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void muteAsksForTheMicrophoneFirst() throws Exception {
        CallActivity screen = inCall();
        phone.revoke(Manifest.permission.RECORD_AUDIO);
        phone.click(R.id.micro);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The permission request uses code 202, and the mute is held back until the result
        // arrives.
        assertEquals(202, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertFalse(WeldatorManager.getCore().isMicMuted());
        phone.grant(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PERMISSION_GRANTED, which lets the held mute take effect.
        screen.onRequestPermissionsResult(202, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertTrue(WeldatorManager.getCore().isMicMuted());
    }

    @Test
    public void hangUpClosesTheScreenAndTheSecondOneEverAsksForARating() throws Exception {
        inCall();
        phone.click(R.id.hang_up);
        WeldatorActivity main = phone.top(WeldatorActivity.class);
        assertEquals(0, WeldatorManager.getCore().getCallsNb());
        // The first hang-up sends no outside intent. The second one sends a single ACTION_VIEW
        // whose address ends in ?id= followed by the package name.
        assertTrue(phone.external.isEmpty());

        phone.click(R.id.call);
        phone.top(CallActivity.class);
        phone.click(R.id.hang_up);
        phone.top(WeldatorActivity.class);
        assertEquals(1, phone.external.size());
        Intent rating = phone.external.get(0);
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertTrue(rating.getData().toString().endsWith("?id=" + main.getPackageName()));
    }

    private static File voiceDir(Context context) {
        // Recordings go to the app's external files folder "Voice", named after the call log's
        // timestamp.
        return context.getExternalFilesDir("Voice");
    }

    @Test
    public void recordedCallIsSavedAsAnMp3OfItsLength() throws Exception {
        inCall();
        phone.click(R.id.record);
        phone.advance(3000);
        LinphoneCall call = WeldatorManager.getCore().getCurrentCall();
        phone.click(R.id.hang_up);
        phone.top(WeldatorActivity.class);
        long timestamp = call.getCallLog().getTimestamp();
        File mp3 = new File(voiceDir(phone.app), timestamp + ".mp3");
        File wav = new File(voiceDir(phone.app), timestamp + ".wav");
        // The WAV is gone once conversion finishes. After that only the MP3 remains, and its
        // length must be within 2.9 to 3.3 s of the 3 s recorded.
        phone.until(() -> !wav.exists());
        assertTrue(mp3.isFile());
        assertEquals(1, voiceDir(phone.app).list().length);
        double seconds = Mp3.seconds(Files.readAllBytes(mp3.toPath()));
        assertTrue("MP3 of " + seconds + " s", seconds > 2.9 && seconds < 3.3);
    }

    @Test
    public void aWavThatCantBeConvertedStaysAndNoMp3IsLeft() throws Exception {
        inCall();
        LinphoneCall call = WeldatorManager.getCore().getCurrentCall();
        phone.click(R.id.hang_up);
        phone.top(WeldatorActivity.class);
        File broken = new File(voiceDir(phone.app), "broken.wav");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Bytes that are not a WAVE file make conversion fail. recordFilePath is set so that
            // saveRecording picks up this file.
            out.write("not a wave file".getBytes());
        }
        WeldatorActivity.recordFilePath = broken.getPath();
        WeldatorActivity.saveRecording(call);
        // The conversion runs on a thread of its own.
        Thread.sleep(200);
        long timestamp = call.getCallLog().getTimestamp();
        // After the failure the WAV is still stored under the call's timestamp, no MP3 is left,
        // and the path is cleared.
        assertTrue(new File(voiceDir(phone.app), timestamp + ".wav").isFile());
        assertFalse(new File(voiceDir(phone.app), timestamp + ".mp3").exists());
        assertNull(WeldatorActivity.recordFilePath);
    }
}
