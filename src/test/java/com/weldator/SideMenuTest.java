/*
 * Drives the main screen's side menu, status LED, back key and start-up permission requests
 * through the Phone helper under Robolectric, with a fresh Phone for each test (JUnit makes a new
 * instance per test) that is shut down after it. Two starting points recur: registeredMain() gives
 * a main screen with account 1001, and webApi() plus returning(null, null) before launch() gives a
 * main screen with no account.
 */
package com.weldator;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldator.core.LinphoneCore;
import com.weldator.core.LinphoneCoreListenerBase;
import com.weldator.core.LinphoneProxyConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void theRowsOpenTheirScreensWithTheAccount() throws Exception {
        phone.registeredMain();
        phone.click(R.id.side_menu_button);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.account_security).getVisibility());
        // The point balance comes from the web API: the list of paths it was asked for shows the
        // request went out, and the balance is shown as $0.0000.
        assertTrue(Phone.webApi().getRequests().contains("/api/callback/point"));
        assertEquals("$0.0000", phone.text(R.id.weldator_point));
        assertEquals("1001", phone.text(R.id.account_name));

        // rows and screens are read in step by index, so the row at position i must open the
        // screen at the same position; reordering one list alone breaks the loop.
        int[] rows = {R.id.default_account, R.id.charge_history, R.id.account_security, R.id.default_rate, R.id.default_about};
        List<Class<?>> screens = Arrays.asList(PurchaseActivity.class, ChargesActivity.class, SecurityActivity.class, RateActivity.class, AboutActivity.class);
        for (int i = 0; i < rows.length; i++) {
            phone.click(rows[i]);
            phone.top(screens.get(i).asSubclass(android.app.Activity.class));
            // Only the first two rows, the purchase and charge-history screens, are expected to
            // carry the account name 1001 as their ID extra.
            if (i < 2) {
                assertEquals("1001", phone.top().getIntent().getStringExtra("ID"));
            }
            // Closing the opened screen must bring the main screen back to the top before the next
            // row is clicked.
            phone.top().finish();
            phone.top(WeldatorActivity.class);
        }
    }

    @Test
    public void withoutAnAccountTheRowsAskForOne() throws Exception {
        Phone.webApi();
        // returning(null, null) marks the app as launched before but gives it no account, so the
        // main screen opens directly and shows no_account and the disconnected LED.
        phone.returning(null, null);
        phone.launch();
        assertEquals(phone.app.getString(R.string.no_account), phone.text(R.id.account_name));
        assertEquals(R.drawable.led_disconnected, phone.drawable(R.id.status_led));
        phone.click(R.id.side_menu_button);
        // Without an account the security row is hidden, charge history only shows a no_account
        // toast, and the account row opens RegisterActivity.
        assertEquals(View.GONE, phone.top().findViewById(R.id.account_security).getVisibility());
        phone.click(R.id.charge_history);
        assertEquals(phone.app.getString(R.string.no_account), phone.toast());
        phone.click(R.id.default_account);
        phone.until(() -> phone.opened.contains(RegisterActivity.class));
        // The account screen's request ends in an err_network toast, and the main screen is on top
        // again afterwards.
        phone.until(() -> phone.app.getString(R.string.err_network).equals(phone.toast()));
        phone.top(WeldatorActivity.class);
    }

    @Test
    public void theLedFollowsTheRegistration() throws Exception {
        phone.registeredMain();
        assertEquals(R.drawable.led_connected, phone.drawable(R.id.status_led));
        assertEquals(R.drawable.led_connected, phone.drawable(R.id.account_status));
        LinphoneCore core = WeldatorManager.getCore();
        List<Integer> shown = new ArrayList<>();
        // Listeners run in the order they were added, so this one, added last, reads the LED only
        // after the listeners added before it have handled the same state change.
        core.addListener(new LinphoneCoreListenerBase() {
            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
                shown.add(phone.drawable(R.id.status_led));
            }
        });
        // Tapping the LED is expected to produce exactly two registration callbacks, progress and
        // then success, seen as led_inprogress and then led_connected.
        phone.click(R.id.status_led);
        phone.until(() -> shown.size() == 2);
        assertEquals(Arrays.asList(R.drawable.led_inprogress, R.drawable.led_connected), shown);

        // No credentials were added for 1002, so in the core stub this account goes to Progress
        // and then Failed over two iterate() calls. That makes four callbacks in all and leaves
        // the LED at led_error.
        LinphoneProxyConfig unknown = core.createProxyConfig("sip:1002@sip.voipservice.example", "sip:sip.voipservice.example", null, true);
        core.addProxyConfig(unknown);
        core.setDefaultProxyConfig(unknown);
        phone.until(() -> shown.size() == 4);
        assertEquals(R.drawable.led_error, phone.drawable(R.id.status_led));
    }

    @Test
    public void backTwiceExitsAndQuitStopsTheService() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed, shows exit_hint and keeps the screen open; only the
        // second press finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(main.getString(R.string.exit_hint), phone.toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        phone.handle();
        assertFalse(WeldatorService.isRunning());

        // A fresh launch is used to test the menu's quit row, which must also stop the service and
        // leave no screen on the stack.
        phone.launch();
        phone.click(R.id.side_menu_quit);
        assertFalse(WeldatorService.isRunning());
        assertTrue(phone.stack.isEmpty());
    }

    @Test
    public void theMicrophoneAndContactsAreAskedForOnceAtStart() {
        // Both permissions are revoked so that the first main screen has to ask for them, in a
        // single request with audio first.
        phone.revoke(Manifest.permission.RECORD_AUDIO);
        phone.revoke(Manifest.permission.READ_CONTACTS);
        phone.returning(null, null);
        WeldatorActivity main = (WeldatorActivity) phone.launch();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.finish();
        phone.handle();
        // Relaunching after the finish must not ask again: the new main screen records no
        // permission request.
        phone.launch();
        assertNull(shadowOf(phone.top()).getLastRequestedPermission());
    }
}
