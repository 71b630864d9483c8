package com.weldator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
    public final Application app = RuntimeEnvironment();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    private final List<Object[]> requests = new ArrayList<>();
    public ServiceController<WeldatorService> service;
    private Activity anyActivity;

    private static Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The web API stand-in, started once for the whole run. */
    public static synchronized WebApiStandIn webApi() throws Exception {
        if (webApi == null) {
            webApi = new WebApiStandIn(new File("stubs/webapi/charges.json"));
            webApi.start();
        }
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

    /** Taps the launcher icon and runs until a screen past the launch screen shows. */
    public Activity launch() {
        open(new Intent(Intent.ACTION_MAIN).setClass(app, WeldatorStartupActivity.class), -1);
        until(() -> !(top() instanceof WeldatorStartupActivity));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        until(() -> type.isInstance(top()));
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
        if (caller != null && !caller.get().isFinishing()) {
            caller.pause();
        }
        stack.add(controller);
        anyActivity = controller.get();
        requests.add(new Object[] {controller, caller, intent, requestCode});
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            if (verbose) {
                System.out.println("Screen " + controller.get().getClass().getSimpleName() + " shows: " + shows(controller.get().getWindow().getDecorView()));
            }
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
                open(intent, started.requestCode);
            } else {
                external.add(intent);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(stack.get(i));
            }
        }
    }

    private void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        boolean wasTop = controller == stack.get(stack.size() - 1);
        stack.remove(controller);
        controller.pause().stop().destroy();
        for (Object[] request : requests) {
            if (request[0] == controller && request[1] != null && (int) request[3] >= 0) {
                Activity caller = ((ActivityController<?>) request[1]).get();
                ShadowActivity child = shadowOf(controller.get());
                shadowOf(caller).receiveResult((Intent) request[2], child.getResultCode(), child.getResultIntent());
            }
        }
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).resume();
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

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses Home for good: every screen and the service go. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        stack.clear();
        stopService();
        WeldatorManager.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
