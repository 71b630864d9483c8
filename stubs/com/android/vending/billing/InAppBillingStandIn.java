package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service. The store can't be had here: this one answers
 * unpaid. Billing is supported, nothing is owned, a buy intent opens a purchase screen that
 * completes no payment, and a token it doesn't know can't be consumed. Only a test's own call
 * adds an owned purchase or makes the store answer with an error code.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();
    private final ArrayList<String> ownedTokens = new ArrayList<>();
    private int responseCode = 0;
    private Intent lastPurchase;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** A test's own call: the store owns this purchase for the app. */
    public synchronized void addOwnedPurchase(String purchaseData, String signature, String purchaseToken) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
        ownedTokens.add(purchaseToken);
    }

    /** The purchase screen that the last buy intent opens, for the test to read. */
    public synchronized Intent getLastPurchase() {
        return lastPurchase;
    }

    /** A test's own call: the store answers owned-purchase queries with this code. */
    public synchronized void setResponseCode(int code) {
        responseCode = code;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = lastPurchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int index = ownedTokens.indexOf(purchaseToken);
        if (index < 0) {
            return 8;
        }
        ownedTokens.remove(index);
        ownedData.remove(index);
        ownedSignatures.remove(index);
        return 0;
    }
}
