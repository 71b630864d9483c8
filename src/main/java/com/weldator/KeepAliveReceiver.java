/*
 * Handles a repeating alarm and the screen on and off broadcasts for the running core. An alarm
 * intent, which has no action, makes the core refresh its registrations and then books the next
 * alarm 10 minutes later as a one-shot broadcast back to this receiver. An alarm arriving while
 * the service or the core is gone reschedules nothing, which ends the cycle. Screen on enables the
 * core's keep-alive and screen off disables it.
 */
package com.weldator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreFactory;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (!WeldatorService.isRunning())
			return;

		LinphoneCoreFactory.instance().enableLogCollection(false);
		LinphoneCoreFactory.instance().setDebugMode(false,
				context.getString(R.string.app_name));

		LinphoneCore lc = WeldatorManager.findCore();

		if (lc == null)
			return;

		String action = intent.getAction();

		if (action == null) {
			lc.refreshRegisters();

			// Reschedule next alarm
			try {
				// The next alarm is booked in finally, so an interrupted sleep still reschedules.
				Thread.sleep(2000);
			} catch (Exception e) {
			} finally {
				Intent alarmIntent = new Intent(context, KeepAliveReceiver.class);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent,
						PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				CallUtils.setAlarm(mgr, AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + (long)1000 * 60 * 10, pi);
			}
		} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			lc.enableKeepAlive(true);
		} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			lc.enableKeepAlive(false);
		}
	}
}
