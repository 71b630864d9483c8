/*
 * Keeps one process-wide LinphoneCore and ties it to the Android audio, telephony, power, sensor
 * and network services. create builds the instance, creates the core with this object as its
 * listener and starts a 20 ms timer that hands core.iterate to MainThreadDispatcher. The rest of
 * setup waits for the core to report GlobalOn, which calls setupCore. Call state callbacks drive
 * audio focus, audio mode, the proximity sensor and the end-of-call cleanup, and a cellular call
 * ringing or answered ends all core calls. destroy releases everything, after which getInstance
 * throws and findCore returns null until create runs again.
 */
package com.weldator;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneAuthInfo;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCallStats;
import com.weldator.core.LinphoneChatMessage;
import com.weldator.core.LinphoneChatRoom;
import com.weldator.core.LinphoneContent;
import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreFactory;
import com.weldator.core.LinphoneCoreListener;
import com.weldator.core.LinphoneEvent;
import com.weldator.core.LinphoneFriend;
import com.weldator.core.LinphoneFriendList;
import com.weldator.core.LinphoneInfoMessage;
import com.weldator.core.LinphoneProxyConfig;
import com.weldator.core.PublishState;
import com.weldator.core.SubscriptionState;
import com.weldator.mediastream.Version;
import com.weldator.mediastream.video.capture.hwconf.Hacks;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class WeldatorManager implements LinphoneCoreListener {
    /**
     * Set by destroy and cleared by the constructor; it lets getInstance tell a destroyed manager
     * from one never created, and makes findCore return null.
     */
    private static boolean destroyed;
    private static WeldatorManager instance;

    /**
     * Created in setupCore, so it is null until the core reaches GlobalOn; the sensor listener
     * holds it while something is near.
     */
    private PowerManager.WakeLock  proximityWakeLock;
    private LinphoneCore core;
    private Timer timer;
    private Context context;
    private String filesDir;

    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver networkReceiver;

    /**
     * Type of the last connected network seen by updateNetworkReachability; -1 is not a real
     * network type, so the first connected check always toggles reachability.
     */
    private int lastNetworkType = -1;

    private AudioManager audioManager;
    private PowerManager powerManager;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * True only while a transient focus grant is held, so focus is requested once and abandoned
     * once by callState or release.
     */
    private boolean audioFocusHeld;
    private boolean proximityListening = false;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // findCore is used because it returns null instead of throwing when no manager exists.
            if(state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING){
                LinphoneCore core = findCore();
                if(core!=null){
                    core.terminateAllCalls();
                }
            }
        }
    };

    private SensorEventListener proximityListener = new SensorEventListener(){

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.timestamp == 0)
                return;

            // Near acquires the wake lock and far releases it, each guarded by isHeld so the lock
            // is never taken twice or released when free.
            if(isNear(event)){
                if(!proximityWakeLock.isHeld()){
                    proximityWakeLock.acquire();
                }
            }
            else {
                if(proximityWakeLock.isHeld()){
                    proximityWakeLock.release();
                }
            }
        }
    };

    /**
     * Only gathers system services; the core is created by create and configured later in
     * setupCore. Resetting destroyed lets a manager made after destroy be reported as live.
     */
    protected WeldatorManager(Context aContext){
        destroyed = false;

        context = aContext;
        filesDir = aContext.getFilesDir().getAbsolutePath();

        audioManager = ((AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE));
        powerManager = ((PowerManager)aContext.getSystemService(Context.POWER_SERVICE));
        telephonyManager = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    /**
     * Only one instance may exist at a time, and a second call before destroy throws. The instance
     * is stored before createCore runs, and createCore clears it again on failure, so create can
     * be retried.
     */
    public static final synchronized WeldatorManager create(Context context){
        if(instance!=null) {
            throw new RuntimeException("Weldator Manager is already created!");
        }

        instance = new WeldatorManager(context);
        instance.createCore(context);

        return instance;
    }

    /**
     * Runs from globalState once the core is GlobalOn. The user agent takes the version name, or
     * the version code when the name is null, and any failure there is ignored. The call log
     * database, CPU count and log migration follow, then the phone, screen and, above API level M,
     * network listeners. The proximity wake lock is made here, so enableProximitySensor depends on
     * this step having run.
     */
    private synchronized void setupCore(LinphoneCore core) {
        this.core = core;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            if (version == null) {
                version = String.valueOf(pInfo.versionCode);
            }

            this.core.setUserAgent("Benzsoft App", version);
        } catch (Exception e) {

        }

        this.core.setCallLogsDatabasePath(filesDir + "/call_history.db");
        int androidProcessors = Runtime.getRuntime().availableProcessors();
        this.core.setCpuCount(androidProcessors);

        this.core.migrateCallLogs();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        screenReceiver = new KeepAliveReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);

        // release applies the same API level check before unregistering this receiver.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            networkReceiver = new NetworkReceiver();
            IntentFilter netfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, netfilter);
        }

        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "manager_proximity_sensor");

        // Pushes the current connectivity into the newly set up core at once.
        updateNetworkReachability();
    }

    /**
     * Asks for transient focus with no change listener; a denied request leaves audioFocusHeld
     * false, so the next outgoing call asks again.
     */
    private void requestAudioFocus(int stream) {
        if (!audioFocusHeld) {
            int res = audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioFocusHeld = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * The timer fires at once and then every 20 ms; each run only posts an iteration through
     * MainThreadDispatcher, and the null check skips it once release has cleared core. Any failure
     * clears instance before rethrowing, so isCreated reads false.
     */
    private synchronized void createCore(Context context) {
        try {
            core = LinphoneCoreFactory.instance().createLinphoneCore(this, context);

            TimerTask lTask = new TimerTask() {
                @Override
                public void run() {
                    MainThreadDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            if (core != null) {
                                core.iterate();
                            }
                        }
                    });
                }
            };

            timer = new Timer();
            timer.schedule(lTask, 0, 20);
        }
        catch (Exception ex){
            instance = null;
            throw new RuntimeException("The core could not be created", ex);
        }
    }

    /**
     * Does nothing if no manager exists. destroyed stays true after release clears instance, so
     * getInstance then reports a destroyed manager rather than one never created.
     */
    public static synchronized void destroy(){
        if(instance!=null){
            destroyed = true;
            instance.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void release() {
        // A RuntimeException from stopping the timer or destroying the core is swallowed; the
        // finally block still restores normal audio, drops the receivers and the phone listener,
        // and clears core and instance.
        try {
            timer.cancel();
            core.destroy();
        } catch (RuntimeException e) {

        } finally {
            audioFocusHeld = false;
            audioManager.abandonAudioFocus(null);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            // Unregister failures, such as for a receiver setupCore never registered, are ignored
            // so the rest of release still runs.
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    context.unregisterReceiver(networkReceiver);
                }
            }
            catch (Exception ex){

            }

            try {
                context.unregisterReceiver(screenReceiver);
            }
            catch (Exception ex){

            }

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            core = null;
            instance = null;
        }
    }

    /**
     * Throws one of two messages, telling a manager removed by destroy apart from one never
     * created.
     */
    public static final synchronized WeldatorManager getInstance() {
        if (instance != null) return instance;

        if(destroyed){
            throw new RuntimeException("Weldator Manager was already destroyed.");
        }

        throw new RuntimeException("Weldator Manager should be created before accessing");
    }

    public static final synchronized LinphoneCore getCore() {
        return getInstance().core;
    }

    /**
     * Variant of getCore for callers that may run when no manager exists; it returns null instead
     * of throwing.
     */
    public static synchronized LinphoneCore findCore() {
        if(destroyed || instance==null){
            return null;
        }

        return getCore();
    }

    public static synchronized boolean isCreated() {
        return instance!=null;
    }

    /**
     * Below API 15 the volume is kept in software: the stream volume plus i is clamped to 0..max
     * and turned into a playback gain of 4 per step below max. Example: volume 3 and max 5 with i
     * = 1 give 4 and a gain of -4; i = 3 clamps to 5 and a gain of 0. Newer versions step the
     * system volume instead, lowering it for a negative i and raising it otherwise, i = 0
     * included.
     */
    public void adjustVolume(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

            int nextVolume = oldVolume + i;
            if (nextVolume > maxVolume) {
                nextVolume = maxVolume;
            }

            if (nextVolume < 0) {
                nextVolume = 0;
            }
            core.setPlaybackGain((nextVolume - maxVolume) * 4);
        } else {
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI
            );
        }
    }

    /**
     * Registers the sensor listener only once. Disabling unregisters it and releases a held wake
     * lock, so the screen is not left off; both paths need the wake lock made by setupCore.
     */
    public void enableProximitySensor(boolean enable) {
        if (enable) {
            if (!proximityListening) {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                proximityListening = true;
            }
        } else {
            if (proximityListening) {
                sensorManager.unregisterListener(proximityListener);
                proximityListening = false;
                if(proximityWakeLock.isHeld()){
                    proximityWakeLock.release();
                }
            }
        }
    }

    /**
     * True when no cellular call is ringing or in progress.
     */
    protected boolean isCallIdle() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Near means a reading below the limit. Example: with a sensor range of 5 the limit becomes
     * 4.001, so a reading of 0 is near and 5 is far; a sensor with range 1 counts 0 as near and 1
     * as far.
     */
    public boolean isNear(SensorEvent event){
        float distance = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();

        // the near threshold is capped at 4.001
        if(maxDistance > 4.001f) {
            maxDistance = 4.001f;
        }

        return distance < maxDistance;
    }

    /**
     * The callbacks with empty bodies ignore their events; only callState and globalState act on
     * the core.
     */
    @Override
    public void authInfoRequested(LinphoneCore linphoneCore, String s, String s1, String s2) {

    }

    @Override
    public void authenticationRequested(LinphoneCore linphoneCore, LinphoneAuthInfo linphoneAuthInfo, LinphoneCore.AuthMethod authMethod) {

    }

    @Override
    public void callEncryptionChanged(LinphoneCore linphoneCore, LinphoneCall linphoneCall, boolean b, String s) {

    }

    /**
     * Connected calls on devices that need software volume reapply it through adjustVolume(0).
     * When a call ends or fails and no other calls remain, the recording flag, the proximity
     * sensor and audio focus are reset and the call's recording is saved. Mode and speaker go back
     * to normal only if no cellular call is active, so that call's audio is left alone.
     */
    @Override
    public void callState(LinphoneCore lc, final LinphoneCall call,  final LinphoneCall.State cstate, String message) {
        if(cstate == LinphoneCall.State.Connected && Hacks.needSoftvolume()){
            adjustVolume(0);
        }

        if((cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.Error) && core.getCallsNb() == 0) {
            CallActivity.recording = false;
            enableProximitySensor(false);

            if(audioFocusHeld) {
                audioManager.abandonAudioFocus(null);
                audioFocusHeld = false;
            }

            WeldatorActivity.saveRecording(call);

            if(isCallIdle()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                getCore().enableSpeaker(false);
            }
        }

        // Audio mode and audio focus
        if (cstate == LinphoneCall.State.OutgoingInit) {
            // Outgoing calls take focus and communication mode as soon as they start; any call
            // whose streams start running, such as an accepted incoming one, also enters
            // communication mode.
            requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
            enterCommunicationMode();
        }
        if (cstate == LinphoneCall.State.StreamsRunning) {
            enterCommunicationMode();
        }
    }

    /**
     * Sets the mode only when it is not already in communication mode, so repeated StreamsRunning
     * states leave it untouched.
     */
    public void enterCommunicationMode(){
        if(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            return;
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public void callStatsUpdated(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCallStats linphoneCallStats) {

    }

    @Override
    public void configuringStatus(LinphoneCore linphoneCore, LinphoneCore.RemoteProvisioningState remoteProvisioningState, String s) {

    }

    @Override
    public void displayMessage(LinphoneCore linphoneCore, String s) {

    }

    @Override
    public void displayStatus(LinphoneCore linphoneCore, String s) {

    }

    @Override
    public void displayWarning(LinphoneCore linphoneCore, String s) {

    }

    @Override
    public void dtmfReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, int i) {

    }

    @Override
    public void ecCalibrationStatus(LinphoneCore linphoneCore, LinphoneCore.EcCalibratorStatus ecCalibratorStatus, int i, Object o) {

    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int i) {

    }

    @Override
    public void fileTransferRecv(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, byte[] bytes, int i) {

    }

    /**
     * Returns 0 without writing into the buffer.
     */
    @Override
    public int fileTransferSend(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, ByteBuffer byteBuffer, int i) {
        return 0;
    }

    @Override
    public void friendListCreated(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {

    }

    @Override
    public void friendListRemoved(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {

    }

    /**
     * GlobalOn is the only state acted on: it completes setup through setupCore, and any setup
     * failure is rethrown wrapped.
     */
    @Override
    public void globalState(LinphoneCore linphoneCore, LinphoneCore.GlobalState globalState, String s) {
        if (globalState == LinphoneCore.GlobalState.GlobalOn) {
            try {
                setupCore(linphoneCore);
            }
            catch (Exception ex) {
                throw new RuntimeException("The core could not be set up", ex);
            }
        }
    }

    @Override
    public void infoReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneInfoMessage linphoneInfoMessage) {

    }

    @Override
    public void isComposingReceived(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom) {

    }

    @Override
    public void messageReceived(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom, LinphoneChatMessage linphoneChatMessage) {

    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom, LinphoneChatMessage linphoneChatMessage) {

    }

    @Override
    public void networkReachableChanged(LinphoneCore linphoneCore, boolean b) {

    }

    @Override
    public void newSubscriptionRequest(LinphoneCore linphoneCore, LinphoneFriend linphoneFriend, String s) {

    }

    @Override
    public void notifyPresenceReceived(LinphoneCore linphoneCore, LinphoneFriend linphoneFriend) {

    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneAddress linphoneAddress, byte[] bytes) {

    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, String s, LinphoneContent linphoneContent) {

    }

    @Override
    public void publishStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, PublishState publishState) {

    }

    @Override
    public void registrationState(LinphoneCore linphoneCore, LinphoneProxyConfig linphoneProxyConfig, LinphoneCore.RegistrationState registrationState, String s) {

    }

    @Override
    public void show(LinphoneCore linphoneCore) {

    }

    @Override
    public void subscriptionStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {

    }

    @Override
    public void transferState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state) {

    }

    @Override
    public void uploadProgressIndication(LinphoneCore linphoneCore, int i, int i1) {

    }

    @Override
    public void uploadStateChanged(LinphoneCore linphoneCore, LinphoneCore.LogCollectionUploadState logCollectionUploadState, String s) {

    }

    /**
     * Marks the core reachable when the active network is connected, or on Lollipop and later when
     * some other network is connected while none is active. A change of network type first sets
     * reachability false, then true, so the core sees the switch: Wi-Fi after mobile gives false
     * then true, while Wi-Fi again gives only true. With nothing connected it sets false; core
     * must already be set.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateNetworkReachability() {
        if (connectivityManager == null) return;

        boolean connected = false;
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()) {
            connected = true;
        }

        // With no active network reported, every network is checked and the first connected one
        // supplies the type.
        if (activeInfo == null && Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            for (Network network : connectivityManager.getAllNetworks()) {
                if (network == null) continue;

                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = true;
                    activeInfo = networkInfo;
                    break;
                }
            }
        }

        if (activeInfo != null && connected) {
            if (connected) {
                int networkType = activeInfo.getType();

                if (networkType != lastNetworkType) {
                    core.setNetworkReachable(false);
                }

                lastNetworkType = networkType;

                core.setNetworkReachable(true);
            }
        } else {
            core.setNetworkReachable(false);
        }
    }
}
