/*
 * Keeps the call core alive for the service's lifetime and mirrors outgoing call progress in a
 * notification. onCreate configures factory logging, clears any leftover notification, creates the
 * manager, publishes the instance that isRunning reports, registers a call listener and arms a
 * ten-minute keep-alive alarm. Each call state change is mapped to a ServiceState, and setState
 * turns that into posting or cancelling notification 10. onDestroy unhooks the listener, clears
 * the instance and destroys the manager, and removing the app's task stops the service.
 */
package com.weldator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreFactory;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;

/**
 * Owns the core through WeldatorManager for its whole lifetime. Incoming calls are rejected, and
 * outgoing call progress is shown in a single status notification.
 */
public final class WeldatorService extends Service {
    /**
     * Set only after WeldatorManager.create, so isRunning being true means the core exists;
     * cleared in onDestroy.
     */
    private static WeldatorService instance;
    /**
     * Activity opened when the notification is tapped.
     */
    private Class<? extends Activity> callActivityClass = WeldatorActivity.class;

    private NotificationManager notificationManager;
    private Notification notification;
    private LinphoneCoreListenerBase coreListener;

    private ServiceState state = ServiceState.IDLE;

    private enum ServiceState {
        INCALL,
        DIALING,
        IDLE
    }

    /**
     * Synchronized because core callbacks can arrive from outside the UI thread. Repeating the
     * current state does nothing, so the notification is not rebuilt on each event.
     */
    private synchronized void setState(ServiceState newState) {
        if (newState == state) return;
        state = newState;

        // Same id that onCreate and onDestroy cancel.
        int notifyId = 10;
        String notifyText;
        switch (state) {
            case INCALL:
                notifyText = getString(R.string.notif_incall);
                break;
            case DIALING:
                notifyText = getString(R.string.notif_dialing);
                break;
            case IDLE:
                notificationManager.cancel(notifyId);
                return;
            default:
                throw new  IllegalArgumentException("Unknown state " + state);
        }

        // The new state is kept even when no call exists, but no notification is posted.
        if (WeldatorManager.getCore().getCallsNb() == 0) {
            return;
        }
        // Only the first call is shown.
        LinphoneCall call = WeldatorManager.getCore().getCalls()[0];

        String title = call.getRemoteAddress().getDisplayName();
        String text = call.getRemoteAddress().getUserName();
        // A "00" prefix becomes "+": "0044123" is shown as "+44123".
        if (text.startsWith("00")){
            text = "+"+text.substring(2);
        }
        // With no display name, the number doubles as the title.
        if( title == null ){
            title = text;
        }
        Intent notifyIntent = new Intent(this, callActivityClass);
        notifyIntent.putExtra("Notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = CallUtils.buildNotification(getApplicationContext(),title, text, notifyText,
                R.drawable.call_notification,
                contentIntent);

        notificationManager.notify(notifyId, notification);
    }

    public static synchronized boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A log collection path is set, but collection stays off.
        LinphoneCoreFactory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
        LinphoneCoreFactory.instance().enableLogCollection(false);

        LinphoneCoreFactory.instance().setDebugMode(false, getString(R.string.app_name));
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // Removes a notification left over from an earlier run.
        notificationManager.cancel(10);
        CallUtils.createNotificationChannel(this);
        WeldatorManager.create(this);
        instance = this;

        WeldatorManager.getCore().addListener(coreListener = new LinphoneCoreListenerBase() {

            @Override
            public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
            }

            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
                // Events arriving after onDestroy cleared the instance are ignored.
                if (instance == null) {
                    return;
                }

                if (cstate == LinphoneCall.State.IncomingReceived || cstate == LinphoneCall.State.CallIncomingEarlyMedia) {
                    // Incoming calls are ended at once.
                    lc.terminateCall(call);
                }
                else if (cstate == LinphoneCall.State.OutgoingInit || cstate == LinphoneCall.State.OutgoingProgress || cstate == LinphoneCall.State.OutgoingRinging || cstate == LinphoneCall.State.OutgoingEarlyMedia) {
                    setState(ServiceState.DIALING);
                } else if (cstate == LinphoneCall.State.StreamsRunning) {
                    setState(ServiceState.INCALL);
                } else if (lc.getCallsNb() == 0) {
                    // Any other state once no call is left, such as the end of the last call, maps
                    // to IDLE and cancels the notification; a rejected incoming call leaves an
                    // outgoing one's notification as it is.
                    setState(ServiceState.IDLE);
                }
            }
        });

        Intent intent = new Intent(this, KeepAliveReceiver.class);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // 10 * 60 * 1000 = 600,000 ms, ten minutes of elapsed realtime, waking the device if
        // asleep.
        long triggerTime = SystemClock.elapsedRealtime() + 10 * 60 * 1000;
        CallUtils.setAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
    }

    @Override
    public synchronized void onDestroy() {
        // Checked for null, so teardown still completes when no core exists.
        LinphoneCore core = WeldatorManager.findCore();
        if (core != null) {
            core.removeListener(coreListener);
        }

        // Cleared before the manager is destroyed, so late callbacks fall into the null check in
        // callState.
        instance = null;
        WeldatorManager.destroy();
        notificationManager.cancel(10);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service, and with it the core, when the app's task is removed.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
