package com.weldator;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One owned purchase of the credit_499 pack; its token matches the one passed with it to
     * addOwnedPurchase.
     */
    private static final String DATA = "{\"productId\":\"credit_499\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"payload\"}";
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private long ggpays() {
        // Precondition: Phone.webApi() has run, since the static field is set only there.
        return Phone.webApi.getRequests().stream().filter(path -> path.endsWith("/ggpay")).count();
    }

    private String kept() {
        // The purchases the app keeps, as a JSON array, or "[]" when none were kept.
        return phone.prefs("billing_info").getString("items", "[]");
    }

    private PurchaseActivity purchaseScreen() throws Exception {
        phone.registeredMain();
        phone.click(R.id.default_account);
        return phone.top(PurchaseActivity.class);
    }

    @Test
    public void ownedPurchasesAreConsumedKeptAndDroppedWhenTheWebApiConfirmsThem() throws Exception {
        InAppBillingStandIn store = phone.installStore();
        store.addOwnedPurchase(DATA, "sig-1", "token-1");
        // Started here so that ggpays can count before registeredMain runs.
        Phone.webApi();
        long sent = ggpays();
        PurchaseActivity purchase = purchaseScreen();
        assertEquals("1001", phone.text(R.id.account_id));
        phone.until(() -> purchase.getString(R.string.purchase_success).equals(phone.toast()));
        assertEquals(sent + 1, ggpays());
        // Consumed: the store no longer reports the purchase, and nothing was kept, because the
        // web API confirmed it.
        assertEquals(0, store.getPurchases(3, purchase.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals("[]", kept());
        assertTrue(purchase.findViewById(R.id.dollar0499).isEnabled());
    }

    @Test
    public void withoutTheStoreItSaysSoAndAKeptPurchaseDisablesItsPack() throws Exception {
        // A kept purchase is saved before launch, with no store installed.
        phone.prefs("billing_info").edit().putString("items", "[{\"pid\":\"credit_499\",\"data\":\"{}\",\"sig\":\"sig-1\"}]").commit();
        PurchaseActivity purchase = purchaseScreen();
        phone.until(() -> purchase.getString(R.string.billing_service_not_available).equals(phone.toast()));
        // Only the pack that matches the kept purchase is disabled.
        assertFalse(purchase.findViewById(R.id.dollar0499).isEnabled());
        assertTrue(purchase.findViewById(R.id.dollar0099).isEnabled());
    }

    @Test
    public void updateReloadsOwnedPurchasesAndStoreErrorsShowTheirMessage() throws Exception {
        InAppBillingStandIn store = phone.installStore();
        PurchaseActivity purchase = purchaseScreen();
        // A step lets the screen's first reload of owned purchases finish, so the count taken next
        // excludes it.
        phone.step();
        long sent = ggpays();
        store.addOwnedPurchase(DATA, "sig-1", "token-1");
        phone.click(R.id.update);
        phone.until(() -> purchase.getString(R.string.purchase_success).equals(phone.toast()));
        assertEquals(sent + 1, ggpays());

        // With response code 7, the next update shows the already-owned message.
        store.setResponseCode(7);
        phone.click(R.id.update);
        phone.until(() -> purchase.getString(R.string.billing_item_already_owned).equals(phone.toast()));
    }

    @Test
    public void aPackStartsTheStoresFlowWithTheEncryptedAccountPayload() throws Exception {
        InAppBillingStandIn store = phone.installStore();
        PurchaseActivity purchase = purchaseScreen();
        phone.step();
        phone.click(R.id.dollar0999);
        // The flow starts through an intent sender with request code 11089, the code that the
        // result calls below carry back.
        assertEquals(11089, shadowOf(purchase).getLastIntentSenderRequest().requestCode);
        Intent flow = store.getLastPurchase();
        assertEquals("credit_999", flow.getStringExtra("sku"));
        // The payload is Base64 that decodes to 256 bytes.
        assertEquals(256, Base64.decode(flow.getStringExtra("developerPayload"), Base64.DEFAULT).length);

        // A cancelled flow shows a dialog with a goto button.
        purchase.onActivityResult(11089, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_goto_btn) != null);

        // The store must own the purchase so that the OK result can be consumed.
        store.addOwnedPurchase(DATA, "sig-2", "token-1");
        long sent = ggpays();
        purchase.onActivityResult(11089, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", "sig-2"));
        phone.until(() -> purchase.getString(R.string.purchase_success).equals(phone.toast()));
        assertEquals(sent + 1, ggpays());
        assertEquals(0, store.getPurchases(3, purchase.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void withoutAnAccountIdNoFlowStarts() throws Exception {
        phone.installStore();
        phone.registeredMain();
        // The screen is opened straight from a bare intent, skipping the account button, so it has
        // no account id; -1 asks for no result.
        phone.open(new Intent(phone.app, PurchaseActivity.class), -1);
        PurchaseActivity purchase = phone.top(PurchaseActivity.class);
        phone.step();
        phone.click(R.id.dollar0999);
        assertNull(shadowOf(purchase).getLastIntentSenderRequest());
    }
}
