/*
 * Robolectric tests of dialing from the main screen. They check how AddressText.getNumber combines
 * the field with the country code, the SIP address that reaches the core, refilling the last
 * number, the erase button, and the refusals without a country code, without a network or during a
 * phone call.
 */
package com.weldator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.weldator.core.LinphoneCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void typedNumberIsCalledAfterTheCountryCodeAndTheDialingScreenOpens() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        assertEquals("+44", main.countryCodeText.getText().toString());
        LinphoneCall call = phone.call("2079460018");
        // The +44 code reaches the core as 0044 in the user name, while the dialing screen shows
        // it with a plus.
        assertEquals("00442079460018", call.getRemoteAddress().getUserName());
        assertEquals("sip.voipservice.example", call.getRemoteAddress().getDomain());
        assertEquals("sip: +442079460018", phone.text(R.id.contact_number));
    }

    @Test
    public void callWithAnEmptyFieldFillsInTheLastOutgoingNumber() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        phone.call("123");
        phone.click(R.id.outgoing_hang_up);
        phone.top(WeldatorActivity.class);
        main.addressText.getEditableText().clear();
        phone.click(R.id.call);
        // An empty field is filled with the last outgoing number as the core received it
        // ("0044123"), and no call is started.
        assertEquals("0044123", main.addressText.getText().toString());
        assertEquals(0, WeldatorManager.getCore().getCallsNb());
    }

    @Test
    public void eraseDeletesOneCharacterAndALongPressClears() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        // Erase is disabled while the field is empty. A click removes the last character, and a
        // long press clears everything and disables it again.
        assertFalse(main.eraseButton.isEnabled());
        phone.press(main.numpad, "12*#");
        phone.click(R.id.erase);
        assertEquals("12*", main.addressText.getText().toString());
        main.eraseButton.performLongClick();
        assertEquals("", main.addressText.getText().toString());
        assertFalse(main.eraseButton.isEnabled());
    }

    @Test
    public void dialingIsRefusedWithoutCodeNetworkOrWhileAPhoneCallLasts() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        // With the prefix resource in the code field, dialing shows prefix_hint instead of
        // calling.
        main.countryCodeText.setText(R.string.address_prefix);
        phone.dial("555");
        assertEquals(main.getString(R.string.prefix_hint), phone.toast());

        main.countryCodeText.setText("+44");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast needs a step to reach the core before it reports the network
        // unreachable.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.step();
        assertFalse(WeldatorManager.getCore().isNetworkReachable());
        phone.click(R.id.call);
        assertEquals(main.getString(R.string.err_network), phone.toast());
        assertNull(WeldatorManager.getCore().getCurrentCall());

        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // While a phone call is off hook, dialing shows call_not_allowed.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.click(R.id.call);
        assertEquals(main.getString(R.string.call_not_allowed), phone.toast());
    }

    @Test
    public void theNumberDialedFollowsTheFieldsForm() throws Exception {
        WeldatorActivity main = phone.registeredMain();
        // Plain digits get the +44 code in front. Numbers starting with "+", "00" or "sip:" are
        // returned unchanged.
        String[][] cases = {
                {"2079460018", "+442079460018"},
                {"+12025550123", "+12025550123"},
                {"0033123456", "0033123456"},
                {"sip:alice@sip.voipservice.example", "sip:alice@sip.voipservice.example"},
        };
        for (String[] c : cases) {
            main.addressText.setNumber(c[0]);
            assertEquals(c[1], main.addressText.getNumber());
        }
        main.countryCodeText.setText(R.string.address_prefix);
        main.addressText.setNumber("2079460018");
        // A code field that does not start with "+" leaves typed digits unchanged.
        assertEquals("2079460018", main.addressText.getNumber());
        main.addressText.setDisplayedName("Alice");
        // setNumber changes the text, and onTextChanged drops the name set before it.
        main.addressText.setNumber("123");
        assertNull(main.addressText.getDisplayedName());
    }
}
