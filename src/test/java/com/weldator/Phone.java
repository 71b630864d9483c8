package com.weldator;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.weldator.core.LinphoneCall;
import com.weldator.core.LinphoneCore;
import com.weldator.ui.NumpadView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import webapi.WebApiStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric, as a launcher and the system would: it
 * creates the service and the activities that the app asks to start, in order, pauses the screen
 * below a new one, hands results back, destroys what finishes, and runs the main looper. Intents
 * for other apps (the store, the contacts picker, settings) are only kept in external.
 */
public class Phone {
    public static WebApiStandIn webApi;
    /** The stand-in's data file of call records: a copy of the shipped one, for tests to rewrite. */
    public static File charges;
    public final Application app = RuntimeEnvironment();

    public Phone() {
        DeniedPermissions.denied.clear();
    }
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    /** The screens that opened, in order. */
    public final List<Class<?>> opened = new ArrayList<>();
    private final List<Object[]> requests = new ArrayList<>();
    public ServiceController<WeldatorService> service;
    private static final long LAUNCH_MS = 60;
    private Activity anyActivity;
    private ActivityController<? extends Activity> resumed;
    private final List<Object[]> pending = new ArrayList<>();

    private static Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The web API stand-in, started once for the whole run. */
    public static synchronized WebApiStandIn webApi() throws Exception {
        if (webApi == null) {
            charges = File.createTempFile("charges", ".json");
            charges.deleteOnExit();
            webApi = new WebApiStandIn(charges);
            webApi.start();
        }
        Files.copy(new File("stubs/webapi/charges.json").toPath(), charges.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return webApi;
    }

    /** Prints each screen that opens and what it shows, as the start example does. */
    public boolean verbose;

    public SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** Not the first launch any more, with or without saved credentials. */
    public Phone returning(String user, String password) {
        SharedPreferences.Editor editor = prefs("acc_info").edit().putBoolean("firstLaunch", false);
        if (user != null) {
            editor.putString("uname", user).putString("pswd", password);
        }
        editor.commit();
        return this;
    }

    /**
     * A returning user with saved credentials and the dial code of the United Kingdom, on the main
     * screen once the account has registered.
     */
    public WeldatorActivity registeredMain() throws Exception {
        webApi();
        returning("1001", "secret");
        prefs("country").edit().putString("history", "44:United Kingdom").commit();
        launch();
        until(() -> WeldatorManager.getCore().getDefaultProxyConfig() != null
                && WeldatorManager.getCore().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk);
        return top(WeldatorActivity.class);
    }

    /** The user denies the app a permission in the settings, or grants it. */
    public void revoke(String permission) {
        DeniedPermissions.denied.add(permission);
    }

    public void grant(String permission) {
        DeniedPermissions.denied.remove(permission);
    }

    /** The user switches to another app and back. */
    public void reopen() {
        resumed.pause();
        resumed.resume();
    }

    /** Types a number on the main screen's dial pad and taps Call. */
    public void dial(String keys) {
        press(((WeldatorActivity) top()).numpad, keys);
        click(R.id.call);
    }

    /** Dials as dial does and waits for the dialing screen: the call that went out. */
    public LinphoneCall call(String keys) {
        dial(keys);
        top(DialingActivity.class);
        return WeldatorManager.getCore().getCurrentCall();
    }

    /** Taps the keys of a dial pad. */
    public void press(NumpadView pad, String keys) {
        for (char key : keys.toCharArray()) {
            for (View button : pad.getTouchables()) {
                if (button instanceof Button && ((Button) button).getText().toString().equals(String.valueOf(key))) {
                    button.performClick();
                }
            }
        }
        handle();
    }

    /** The store's billing service on this phone, bindable as the store app's would be. */
    public InAppBillingStandIn installStore() {
        InAppBillingStandIn store = new InAppBillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
        return store;
    }

    /** Taps the launcher icon and runs until a screen past the launch screen shows. */
    public Activity launch() {
        open(new Intent(Intent.ACTION_MAIN).setClass(app, WeldatorStartupActivity.class), -1);
        until(() -> top() != null && !(top() instanceof WeldatorStartupActivity) && pending.isEmpty());
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        until(() -> type.isInstance(top()) && pending.isEmpty());
        return (T) top();
    }

    public void open(Intent intent, int requestCode) {
        ActivityController<? extends Activity> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (resumed != null) {
            resumed.pause();
            resumed = null;
        }
        stack.add(controller);
        opened.add(controller.get().getClass());
        anyActivity = controller.get();
        requests.add(new Object[] {controller, caller, intent, requestCode});
        controller.create();
        if (controller.get().isFinishing()) {
            // Finished in onCreate: Android goes straight to onDestroy.
            stack.remove(controller);
            controller.destroy();
            resumeTop();
            return;
        }
        controller.start().postCreate(null).resume().visible();
        resumed = controller;
        if (verbose) {
            System.out.println("Screen " + controller.get().getClass().getSimpleName() + " shows: " + shows(controller.get().getWindow().getDecorView()));
        }
    }

    /** The texts of the shown views, in order. */
    public static String shows(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Gives what the app asked of the system since the last step. */
    public void handle() {
        ShadowApplication system = shadowOf(app);
        Intent intent;
        while ((intent = system.getNextStoppedService()) != null) {
            stopService();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            stopService();
        }
        while ((intent = system.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WeldatorService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = system.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult started = shadowOf(anyActivity).getNextStartedActivityForResult();
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                pending.add(new Object[] {intent, started.requestCode, System.currentTimeMillis()});
            } else {
                external.add(intent);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(stack.get(i));
            }
        }
        // A screen takes a moment to come up, as on a phone, while the core goes on.
        while (!pending.isEmpty() && System.currentTimeMillis() - (long) pending.get(0)[2] >= LAUNCH_MS) {
            Object[] launch = pending.remove(0);
            open((Intent) launch[0], (int) launch[1]);
        }
        resumeTop();
    }

    private void resumeTop() {
        if (resumed == null && pending.isEmpty() && !stack.isEmpty() && !top().isFinishing()) {
            resumed = stack.get(stack.size() - 1);
            resumed.resume();
        }
    }

    private void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        stack.remove(controller);
        if (controller == resumed) {
            controller.pause();
            resumed = null;
        }
        controller.stop().destroy();
        for (Object[] request : requests) {
            if (request[0] == controller && request[1] != null && (int) request[3] >= 0) {
                Activity caller = ((ActivityController<?>) request[1]).get();
                ShadowActivity child = shadowOf(controller.get());
                shadowOf(caller).receiveResult((Intent) request[2], child.getResultCode(), child.getResultIntent());
            }
        }
    }

    /** A short while of real time for the app's threads, then 50 ms of the phone's clock. */
    public void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        handle();
    }

    public void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        handle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out; top screen: " + top());
            }
            step();
        }
    }

    /** The phone's clock moves on by that many milliseconds. */
    public void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        handle();
    }

    public void click(int id) {
        top().findViewById(id).performClick();
        handle();
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image view of the top screen shows. */
    public int drawable(int id) {
        return shadowOf(((ImageView) top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses Home for good: every screen and the service go. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            controller.get().finish();
            if (controller == resumed) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        stack.clear();
        resumed = null;
        stopService();
        WeldatorManager.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
