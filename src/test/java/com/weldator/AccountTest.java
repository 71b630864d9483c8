/*
 * Robolectric tests of the first-launch account flow and of the security screen, driven through
 * Phone and a scripted web API whose replies can be held back or made to fail for each path. Tests
 * cover saving an activated account, a failed registration, a refused request or no network, and a
 * verification-code countdown that outlives its screen. The web API is reached statically and
 * shared between tests, so tearDown clears the held and failing flags it sets before shutting the
 * phone down.
 */
package com.weldator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;

import com.weldator.core.LinphoneCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import webapi.WebApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        WebApiStandIn webApi = Phone.webApi();
        for (String name : new String[] {"user", "sendmsg"}) {
            webApi.setHeld(name, false);
            webApi.setFailing(name, false);
        }
        phone.shutdown();
    }

    /**
     * Counts logged requests whose path ends with the suffix. Tests compare counts taken before
     * and after a step, not absolute totals.
     */
    private long requests(String path) {
        return Phone.webApi.getRequests().stream().filter(p -> p.endsWith(path)).count();
    }

    /** First launch, with the web API's reply to the account request held back. */
    private RegisterActivity accountScreen() throws Exception {
        // Called before requests reads the Phone.webApi field directly.
        Phone.webApi();
        long asked = requests("/user");
        // Holding the /user reply keeps the account screen waiting, so the test decides how
        // activation ends.
        Phone.webApi().setHeld("user", true);
        phone.launch();
        RegisterActivity register = phone.top(RegisterActivity.class);
        // Returns only once the launch has sent its /user request, counted against the baseline
        // taken above.
        phone.until(() -> requests("/user") > asked);
        return register;
    }

    /**
     * The held reply comes after the account screen was left: the request was cancelled, so no
     * message shows and no other main screen opens.
     */
    private void refuseAccountRequest() {
        // Counts main screens opened so far, so the check below can prove that releasing the reply
        // opened none.
        long mains = phone.opened.stream().filter(WeldatorActivity.class::equals).count();
        Phone.webApi.setHeld("user", false);
        // Sixty steps give the released reply room to be delivered and, if it were still handled,
        // to show its toast or open a screen.
        for (int i = 0; i < 60; i++) {
            phone.step();
        }
        assertFalse(phone.app.getString(R.string.err_network).equals(phone.toast()));
        assertEquals(mains, phone.opened.stream().filter(WeldatorActivity.class::equals).count());
    }

    @Test
    public void activatingTheAccountSavesItAndOpensTheMainScreen() throws Exception {
        RegisterActivity register = accountScreen();
        // A device id longer than 20 characters is stored on first launch. The final check proves
        // that later steps keep it unchanged.
        String deviceId = phone.prefs("acc_info").getString("uid", "");
        assertTrue(deviceId.length() > 20);
        // Credentials are set on the screen directly, since the held /user reply never supplies
        // them.
        register.uid = "1001";
        register.password = "secret";
        phone.click(R.id.btn_activate);
        phone.top(WeldatorActivity.class);
        assertEquals("1001", phone.prefs("acc_info").getString("uname", ""));
        assertEquals("secret", phone.prefs("acc_info").getString("pswd", ""));
        assertFalse(phone.prefs("acc_info").getBoolean("firstLaunch", true));
        // Activation must also leave the core's default proxy registered.
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, WeldatorManager.getCore().getDefaultProxyConfig().getState());

        refuseAccountRequest();
        phone.click(R.id.default_account);
        phone.top(PurchaseActivity.class);
        assertEquals(deviceId, phone.prefs("acc_info").getString("uid", ""));
    }

    @Test
    public void aFailedRegistrationShowsItsMessageAndBackOpensTheMainScreen() throws Exception {
        RegisterActivity register = accountScreen();
        LinphoneCore core = WeldatorManager.getCore();
        // Adding this proxy to the core must make the account screen show act_failed while it
        // stays on top.
        core.addProxyConfig(core.createProxyConfig("sip:1002@sip.voipservice.example", "sip:sip.voipservice.example", null, true));
        phone.until(() -> register.getString(R.string.act_failed).equals(phone.toast()));
        assertTrue(phone.top() == register);
        register.onBackPressed();
        phone.top(WeldatorActivity.class);
        // Leaving with back also clears firstLaunch, so the next launch skips the account screen.
        assertFalse(phone.prefs("acc_info").getBoolean("firstLaunch", true));
        refuseAccountRequest();
    }

    @Test
    public void aRefusedRequestOrNoNetworkShowsTheMessageAndOpensTheMainScreen() throws Exception {
        Phone.webApi();
        phone.launch();
        phone.top(WeldatorActivity.class);
        // With nothing held, the first launch's account request ends in the network-error toast,
        // and the main screen still opens.
        phone.until(() -> phone.app.getString(R.string.err_network).equals(phone.toast()));
        phone.shutdown();

        long asked = requests("/user");
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports no active network, so the second launch must show the message without asking the
        // web API, as the unchanged /user count confirms.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Resets firstLaunch so the relaunch takes the first-launch path again.
        phone.prefs("acc_info").edit().putBoolean("firstLaunch", true).commit();
        phone.launch();
        phone.top(WeldatorActivity.class);
        assertEquals(phone.app.getString(R.string.err_network), phone.toast());
        assertEquals(asked, requests("/user"));
    }

    private void type(int id, String text) {
        ((EditText) phone.top().findViewById(id)).setText(text);
    }

    @Test
    public void theVerificationCodeCountdownSurvivesReopeningAndRecoveryFailuresShow() throws Exception {
        // lastCodeTime is static, so it is zeroed by reflection. Otherwise a countdown started by
        // an earlier test would leave the get button disabled.
        Field lastCodeTime = SecurityActivity.class.getDeclaredField("lastCodeTime");
        lastCodeTime.setAccessible(true);
        lastCodeTime.set(null, 0L);
        phone.registeredMain();
        phone.click(R.id.account_security);
        SecurityActivity security = phone.top(SecurityActivity.class);
        Button get = security.findViewById(R.id.btn_get);
        assertTrue(get.isEnabled());

        // Without a number, getting a code shows incorrect_mobile. With a number but no code,
        // signing in shows incorrect_vcode.
        phone.click(R.id.btn_get);
        assertEquals(security.getString(R.string.incorrect_mobile), phone.toast());
        type(R.id.sign_number, "2079460018");
        phone.click(R.id.btn_login);
        assertEquals(security.getString(R.string.incorrect_vcode), phone.toast());

        Phone.webApi().setFailing("sendmsg", true);
        phone.click(R.id.btn_get);
        // The countdown starts even though the send request fails.
        assertFalse(get.isEnabled());
        phone.until(() -> security.getString(R.string.vcode_failed).equals(phone.toast()));
        Phone.webApi().setFailing("sendmsg", false);
        phone.advance(10000);
        // Ten seconds into a 60-second countdown the label reads 50s, or 49s if the elapsed time
        // rounds past the boundary.
        assertTrue(get.getText().toString().matches("(49|50)s"));

        security.finish();
        phone.top(WeldatorActivity.class);
        phone.click(R.id.account_security);
        SecurityActivity reopened = phone.top(SecurityActivity.class);
        Button getAgain = reopened.findViewById(R.id.btn_get);
        // The reopened screen is still counting down from the shared lastCodeTime. Another 60 s
        // ends it and restores the button's label.
        assertFalse(getAgain.isEnabled());
        phone.advance(60000);
        assertTrue(getAgain.isEnabled());
        assertEquals(reopened.getString(R.string.security_get), getAgain.getText().toString());

        long recovers = requests("/recover");
        type(R.id.sign_number, "2079460018");
        type(R.id.verification_code, "123456");
        phone.click(R.id.btn_login);
        phone.until(() -> reopened.getString(R.string.sign_failed).equals(phone.toast()));
        // Exactly one /recover request is sent, and its failure shows sign_failed.
        assertEquals(recovers + 1, requests("/recover"));
    }
}
