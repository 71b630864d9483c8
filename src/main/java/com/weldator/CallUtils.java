/*
 * Builds call notifications and alarms in a form suited to the running Android API level, changes
 * call volume from hardware keys, registers a SIP account with the core, and derives a device
 * identifier. buildNotification checks the SDK version from newest to oldest and passes its
 * arguments to one of four private builders, so each builder runs only on the API it targets. On
 * API 26 and above, createNotificationChannel must already have created the channel whose id the
 * Oreo builder reads from resources. The volume and registration helpers both go through the
 * manager singleton, which must already be set up.
 */
package com.weldator;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneAuthInfo;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreFactory;
import com.weldator.core.LinphoneNatPolicy;
import com.weldator.core.LinphoneProxyConfig;
import com.weldator.mediastream.Version;
import com.weldator.mediastream.video.capture.hwconf.Hacks;

import java.text.SimpleDateFormat;
import java.util.UUID;

/**
 * Holds only static helpers and keeps no state of its own.
 */
public final class CallUtils {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Notification buildLegacyNotification(
            Context context,
            String contentTitle,
            String contentText,
            String subText,
            int icon,
            PendingIntent contentIntent
    ) {
        // getNotification finishes the builder here because build() only exists from API 16; the
        // subText argument is not applied on this path.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .getNotification();
        // The ongoing flag stops the user from swiping the notification away; below Lollipop there
        // is no category or priority to set.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification buildCompatNotification(
            Context context,
            String contentTitle,
            String contentText,
            String subText,
            int icon,
            PendingIntent contentIntent
    ) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setSubText(subText)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .build();
        // The flag is set on the built object because the builder is not asked for it; the
        // Lollipop and Oreo paths leave this flag off.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Notification buildLollipopNotification(
            Context context,
            String contentTitle,
            String contentText,
            String subText,
            int icon,
            PendingIntent contentIntent
    ) {
        // Call category, public visibility and high priority let the notification show on the lock
        // screen and rank as a call.
        return new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setSubText(subText)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static Notification buildOreoNotification(
            Context context,
            String contentTitle,
            String contentText,
            String subText,
            int icon,
            PendingIntent contentIntent
    ) {
        // The two-argument builder ties the notification to the channel id from resources; from
        // API 26 the channel's importance decides priority, not setPriority.
        return new Notification.Builder(
                context,
                context.getString(R.string.notification_channel_id)
        )
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setSubText(subText)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }

    public static Notification buildNotification(
            Context context,
            String contentTitle,
            String contentText,
            String subText,
            int icon,
            PendingIntent contentIntent
    ) {
        // Checks run newest first, so API 23 fails the O test and takes the Lollipop builder,
        // while API 14 falls through to the legacy builder.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return buildOreoNotification(
                    context,
                    contentTitle,
                    contentText,
                    subText,
                    icon,
                    contentIntent
            );
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return buildLollipopNotification(
                    context,
                    contentTitle,
                    contentText,
                    subText,
                    icon,
                    contentIntent
            );
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return buildCompatNotification(
                    context,
                    contentTitle,
                    contentText,
                    subText,
                    icon,
                    contentIntent
            );
        } else {
            return buildLegacyNotification(
                    context,
                    contentTitle,
                    contentText,
                    subText,
                    icon,
                    contentIntent
            );
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setExactAlarm(AlarmManager alarmMgr, int type, long timestamp, PendingIntent pi) {
        // From API 19 plain set() may be deferred and batched by the system, so setExact keeps the
        // trigger at the given time.
        alarmMgr.setExact(type, timestamp, pi);
    }

    public static void setAlarm(AlarmManager alarmMgr, int type, long timestamp, PendingIntent pi) {
        // How timestamp is read depends on type, either wall clock or elapsed time; below KitKat
        // plain set() already fires at the exact time.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.KITKAT)) {
            setExactAlarm(alarmMgr, type, timestamp, pi);
        } else {
            alarmMgr.set(type, timestamp, pi);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context) {
        // Channels exist only on API 26 and above, so on older devices this does nothing; creating
        // a channel again with an existing id updates it rather than adding a second one.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getString(R.string.notification_channel_id);
            String description = context.getString(R.string.content_title_notification);
            // High importance lets call notifications make sound and appear as heads-up alerts on
            // API 26 and above.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(id, description, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Emulates hardware volume keys by adjusting the call volume through the manager.
     *
     * @return true if the key event is consumed.
     */
    public static boolean adjustVolume(int keyCode) {
        boolean isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        // Other keys are never consumed; volume keys are not below API 15 when soft volume is not
        // needed.
        if (!isVolumeKey || (!Hacks.needSoftvolume() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            return false;
        }
        // When the service is not running, the key is still consumed but the volume stays
        // unchanged.
        if (!WeldatorService.isRunning()) {
            return true;
        }
        // Volume up raises and volume down lowers the call volume by one step through the manager
        // singleton.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            WeldatorManager.getInstance().adjustVolume(1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            WeldatorManager.getInstance().adjustVolume(-1);
        }
        return true;
    }

    public static boolean registerSipAccount(
            String username,
            String password
    ) {
        // Without a core nothing can be registered, so the method reports failure at once.
        LinphoneCore lc = WeldatorManager.findCore();
        if (lc == null) {
            return false;
        }
        // The identity joins the user name to the fixed service domain, while the proxy address
        // holds only the domain.
        String identity = "sip:" + username + "@" + "sip.voipservice.example";
        String proxy = "sip:" + "sip.voipservice.example";
        try {
            LinphoneAddress identityAddr = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
            LinphoneAddress proxyAddr = LinphoneCoreFactory.instance().createLinphoneAddress(proxy);
            LinphoneNatPolicy natPolicy = lc.createNatPolicy();

            // The proxy is reached over UDP on a fixed port, which replaces any port in the proxy
            // string.
            proxyAddr.setTransport(LinphoneAddress.TransportType.LinphoneTransportUdp);
            proxyAddr.setPort(11985);

            // ICE is turned off in this account's NAT policy, so no ICE candidates are gathered
            // for it.
            natPolicy.enableIce(false);

            LinphoneProxyConfig cfg = lc.createProxyConfig(
                    identityAddr.asString(),
                    proxyAddr.asStringUriOnly(),
                    null,
                    true
            );

            // Asks for a registration lifetime of 2000 seconds; the server may grant a different
            // value.
            cfg.setExpires(2000);
            cfg.setNatPolicy(natPolicy);

            LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(
                    username,
                    password,
                    null,
                    "sip.voipservice.example"
            );

            // Credentials are added before the proxy config so they are already in place when
            // registration starts and the server challenges it.
            lc.addAuthInfo(authInfo);
            lc.addProxyConfig(cfg);
            // Making this config the default means outgoing calls use this account.
            lc.setDefaultProxyConfig(cfg);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String generateDeviceId(Context context) {
        // The pattern gives 14 digits, year through seconds, and is used to format the build time.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceBrand = android.os.Build.BRAND;
        // A null Android ID is treated as empty, and surrounding whitespace is trimmed.
        String deviceId = (androidId == null ? "" : androidId.trim());
        if (deviceId.isEmpty()) {
            // With no Android ID the suffix is a random UUID with its four hyphens removed, 32 hex
            // characters, so the result differs on every call.
            deviceId = deviceBrand + UUID.randomUUID().toString().replace("-", "");
        } else {
            // Otherwise brand, formatted build time and Android ID are joined; brand "acme" and ID
            // "9f3c" give "acme", then 14 digits, then "9f3c", the same each time on that build.
            deviceId = deviceBrand + format.format(android.os.Build.TIME) + deviceId;
        }
        return deviceId;
    }
}
