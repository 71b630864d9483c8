/*
 * Checks how the app starts. A first launch brings up the startup, main and account screens in
 * that order, with the service and a network-reachable core running, and a later launch opens the
 * main screen directly. A core set-up that fails leaves no manager behind, and a screen opened
 * while the service is down closes itself and starts the service.
 */
package com.weldator;

import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void firstLaunchStartsTheServiceAndCoreThenOpensTheAccountScreen() throws Exception {
        Phone.webApi();
        phone.launch();
        assertEquals(Arrays.asList(WeldatorStartupActivity.class, WeldatorActivity.class, RegisterActivity.class), phone.opened.subList(0, 3));
        assertTrue(WeldatorService.isRunning());
        assertNotNull(WeldatorManager.getCore());
        assertTrue(WeldatorManager.getCore().isNetworkReachable());
        phone.until(() -> phone.app.getString(R.string.err_network).equals(phone.toast()));
        phone.top(WeldatorActivity.class);
    }

    @Test
    public void aCoreThatCantBeSetUpLeavesNoManager() {
        // registerReceiver throws a SecurityException, which is a RuntimeException, so
        // WeldatorManager.create must let the failure out and leave isCreated() false.
        ContextWrapper refusing = new ContextWrapper(phone.app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new SecurityException("no receivers");
            }
        };
        assertThrows(RuntimeException.class, () -> WeldatorManager.create(refusing));
        assertFalse(WeldatorManager.isCreated());
    }

    @Test
    public void laterLaunchOpensTheMainScreen() {
        phone.returning(null, null);
        assertTrue(phone.launch() instanceof WeldatorActivity);
        assertEquals("$0.0000", phone.text(R.id.weldator_point));
    }

    @Test
    public void aScreenOpenedWhileTheServiceIsDownClosesAndStartsTheService() {
        // The about screen finishes at once, so the stack is empty; the service and manager are
        // checked only after phone.handle() has run.
        phone.open(new Intent(phone.app, AboutActivity.class), -1);
        assertTrue(phone.stack.isEmpty());
        phone.handle();
        assertTrue(WeldatorService.isRunning());
        assertTrue(WeldatorManager.isCreated());
    }
}
