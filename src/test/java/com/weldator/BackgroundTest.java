/*
 * Robolectric tests of the app's work outside its screens: the ongoing notification with id 10
 * while dialing and in a call, the rejection of incoming calls, the keep-alive alarm and its
 * screen-off pause, a phone call ending the VoIP call, and task removal stopping the service and
 * core. Each test starts from a registered main screen built by Phone. tearDown shuts the phone
 * down so state does not carry into the next test.
 */
package com.weldator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.weldator.core.CallDirection;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null here means no notification with id 10 is posted, so notificationText returning
        // null proves the notification was removed.
        Notification notification = shadowOf(manager).getNotification(10);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_SUB_TEXT);
    }

    @Test
    public void aNotificationShowsWhileDialingAndInCall() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        phone.dial("2079460018");
        assertEquals(main.getString(R.string.notif_dialing), notificationText());
        phone.top(CallActivity.class);
        // The sub text moves from notif_dialing to notif_incall once the call screen is up.
        phone.until(() -> main.getString(R.string.notif_incall).equals(notificationText()));
        LinphoneCore core = WeldatorManager.getCore();
        // An incoming call arriving during the outgoing call is logged as incoming, and the
        // notification keeps its in-call text.
        core.callIn("sip:0044555@sip.voipservice.example");
        phone.until(() -> core.getCallLogs().length > 0 && core.getCallLogs()[0].getDirection() == CallDirection.Incoming);
        assertEquals(main.getString(R.string.notif_incall), notificationText());
        phone.click(R.id.hang_up);
        // Hanging up removes the notification at once, with no waiting step.
        assertEquals(null, notificationText());
    }

    @Test
    public void incomingCallsAreRejected() throws Exception {
        phone.registeredMain();
        LinphoneCore core = WeldatorManager.getCore();
        core.callIn("sip:0044555@sip.voipservice.example");
        // The incoming call ends on its own, leaving no call but a log entry marked incoming.
        phone.until(() -> core.getCallsNb() == 0);
        assertEquals(CallDirection.Incoming, core.getCallLogs()[0].getDirection());
    }

    @Test
    public void theKeepAliveAlarmRefreshesTheRegistrationAndComesAgain() throws Exception {
        phone.registeredMain();
        LinphoneCore core = WeldatorManager.getCore();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ELAPSED_REALTIME_WAKEUP makes the alarm fire even while the device sleeps.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        List<LinphoneCore.RegistrationState> states = new ArrayList<>();
        // Records every registration state reported after the alarm fires, so the refresh can be
        // checked as progress followed by ok.
        core.addListener(new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
                states.add(state);
            }
        });
        // Fires the alarm's PendingIntent by hand, as the system would.
        alarm.operation.send();
        phone.until(() -> states.size() == 2);
        assertEquals(Arrays.asList(LinphoneCore.RegistrationState.RegistrationProgress, LinphoneCore.RegistrationState.RegistrationOk), states);
        // The alarm is set again at least 590000 ms from now, which is ten minutes less a 10 s
        // margin.
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() >= android.os.SystemClock.elapsedRealtime() + 590000);

        // Each broadcast needs a step to be delivered. Screen off turns keep-alive off, and screen
        // on turns it back on.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.step();
        assertFalse(core.isKeepAliveEnabled());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.step();
        assertTrue(core.isKeepAliveEnabled());
    }

    @Test
    public void aPhoneCallEndsTheVoipCallAndItsScreen() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        phone.dial("2079460018");
        phone.top(CallActivity.class);
        LinphoneCall call = WeldatorManager.getCore().getCurrentCall();
        // A ringing phone call must end the VoIP call and close its screen, returning to the main
        // screen.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.top(WeldatorActivity.class);
        assertEquals(CallDirection.Outgoing, call.getCallLog().getDirection());
        assertEquals(0, WeldatorManager.getCore().getCallsNb());
    }

    @Test
    public void removingTheTaskStopsTheServiceAndTheCore() throws Exception {
        phone.registeredMain();
        phone.service.get().onTaskRemoved(new Intent());
        // handle processes the work posted by onTaskRemoved before checking that the service and
        // core are gone.
        phone.handle();
        assertFalse(WeldatorService.isRunning());
        assertFalse(WeldatorManager.isCreated());
    }
}
