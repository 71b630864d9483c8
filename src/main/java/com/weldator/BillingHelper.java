/*
 * Wraps the in-app billing service, API version 3, for one activity. The constructor binds to the
 * service, and once it connects on a supported device, owned purchases are loaded and consumed.
 * launchPurchaseFlow starts a buy intent whose result must be passed back through
 * onActivityResult, which parses the purchase and hands it to consumePurchases. Purchases travel
 * as Contact objects holding the raw JSON, the signature, the token and the product id, and each
 * outcome reaches the ContactListener. Service calls run on worker threads, and the Handler made
 * with the helper posts follow-up work back to the creating thread.
 */
package com.weldator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;

public class BillingHelper {
  /**
   * Start time in milliseconds of the last launched buy intent, which onActivityResult reads to
   * spot an immediate cancel; being static, it is shared by all helper instances.
   */
  public static long purchaseStartTime;
  /**
   * Created with the helper, so it posts to the Looper of the thread that built the helper; the
   * worker threads use it to run consumePurchases and syncPurchases there.
   */
  private Handler handler = new Handler();
  private ServiceConnection serviceConnection;
  /**
   * Null until the connection callback arrives and again after a disconnect; launchPurchaseFlow,
   * consumePurchases and loadOwnedPurchases check it before any call.
   */
  private IInAppBillingService billingService;
  private Context context;
  private ContactListener listener;

  public BillingHelper(final Activity activity, final ContactListener listener){
    context = activity;
    this.listener = listener;

    serviceConnection = new ServiceConnection(){
      @Override
      public void onServiceDisconnected(ComponentName name) {
        billingService = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        billingService = IInAppBillingService.Stub.asInterface(service);

        String packageName = context.getPackageName();
        try {
          // A response of 0 means in-app items are supported; any other code reports an error and
          // skips loading, and a RemoteException ends the callback with nothing loaded or
          // reported.
          int response = billingService.isBillingSupported(3, packageName, "inapp");

          if (response != 0) {
            listener.showErrorResource(R.string.billing_not_supported);
          }
          else{
            // Loading on each connect lets purchases left unconsumed from earlier sessions be
            // consumed now.
            loadOwnedPurchases();
          }
        } catch (RemoteException e) {

        }
      }
    };

    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");

    // Binding is tried only when an installed service answers the intent; with none, the listener
    // gets an error and billingService stays null, so later calls return early.
    List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);

    if(!intentServices.isEmpty()){
      boolean bind = context.bindService(serviceIntent, serviceConnection, context.BIND_AUTO_CREATE);
      if(!bind) {
        listener.showErrorResource(R.string.billing_service_bind_failed);
      }
    } else {
      listener.showErrorResource(R.string.billing_service_not_available);
    }
  }

  /**
   * Maps billing response codes 1 to 8 to localized text; loadOwnedPurchases never passes the
   * success code 0, and any other value, such as 9, gets the unknown-response text.
   */
  private String getResponseMessage(int response){
    switch (response){
      case 1:
        return context.getString(R.string.billing_user_canceled);
      case 2:
        return context.getString(R.string.billing_service_unavailable);
      case 3:
        return context.getString(R.string.billing_billing_unavailable);
      case 4:
        return context.getString(R.string.billing_item_unavailable);
      case 5:
        return context.getString(R.string.billing_developer_error);
      case 6:
        return context.getString(R.string.billing_result_error);
      case 7:
        return context.getString(R.string.billing_item_already_owned);
      case 8:
        return context.getString(R.string.billing_item_not_owned);
      default:
        return context.getString(R.string.billing_unknow_response);
    }
  }

  /**
   * Unbinds only while a service is connected, because onServiceDisconnected sets billingService
   * to null.
   */
  public void disconnect() {
    if (billingService != null) {
      context.unbindService(serviceConnection);
    }
  }

  /**
   * Both branches act only on request code 11089, the one launchPurchaseFlow uses. A result whose
   * RESPONSE_CODE is 0, which is also assumed when the extra is missing, is parsed and consumed at
   * once; a parse failure, such as a missing purchaseToken, drops the purchase without notice.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    if (resultCode == Activity.RESULT_OK && requestCode == 11089) {
      if (data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        try {
          JSONObject jo = new JSONObject(purchaseData);

          Contact purchase = new Contact();
          purchase.setPassword(purchaseData);
          purchase.setAddress(dataSignature);
          purchase.setNumber(jo.getString("purchaseToken"));
          purchase.setName(jo.getString("productId"));
          ArrayList<Contact> purchases = new ArrayList<Contact>();
          purchases.add(purchase);

          consumePurchases(purchases);
        }
        catch (Exception ex){

        }

      }
    } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 11089) {
      // a cancel arriving right after the purchase flow was launched
      Date cancelationDate = new Date();
      // Example: a launch at 10,000 ms and a cancel at 10,200 ms give 200, under 250, so the
      // settings dialog appears; a cancel at 10,400 ms does nothing.
      if (cancelationDate.getTime() - purchaseStartTime < 250) {
        listener.showSettingsDialog();
      }
    }
  }

  /**
   * Returns silently before the service connects, on a RemoteException or when no BUY_INTENT comes
   * back. The start time is stored just before the intent starts, so onActivityResult can tell how
   * fast a cancel returned.
   */
  public void launchPurchaseFlow(String sku, String developerPayload){
    if (billingService == null) {
      return;
    }

    Bundle buyIntentBundle = null;
    try {
      buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", developerPayload);
    } catch (RemoteException e) {
    }

    if (buyIntentBundle != null) {
      PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
      if (pendingIntent != null) {
        try
        {
          // The context is the activity given to the constructor, so this cast holds.
          Activity act = ((Activity) context);
          purchaseStartTime = (new Date()).getTime();
          act.startIntentSenderForResult(pendingIntent.getIntentSender(), 11089, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException ex) {
        }
      }
    }
  }

  /**
   * Consumes each purchase by its token on a worker thread. Only purchases answered with code 0
   * reach onResult, which runs on that worker thread, and syncPurchases follows through the
   * handler. With no service, the progress dialog is only dismissed.
   */
  public void consumePurchases(final ArrayList<Contact> purchases){
    if(billingService==null){
      PurchaseActivity.dismissProgressDialog();
      return;
    }

    PurchaseActivity.showProgressDialog(context, context.getString(R.string.purchase_progress));

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<Contact> consumed = new ArrayList<Contact>();
        for (int ix = 0; ix < purchases.size(); ix++){
          Contact purchase = purchases.get(ix);

            try {
              int response = billingService.consumePurchase(3, context.getPackageName(), purchase.getNumber());

              if (response == 0) {
                consumed.add(purchase);
              }
            } catch (RemoteException e) {

            }
        }

          listener.onResult(consumed);

        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.syncPurchases();
          }
        });
      }
    });

    thread.start();
  }

  /**
   * Pages through owned items with the continuation token until the service returns none. If any
   * purchases were parsed, they are posted to consumePurchases on the handler thread, since it
   * shows a dialog; with none, syncPurchases is called directly from the worker thread.
   */
  public void loadOwnedPurchases(){
    if(billingService==null) {
      return;
    }

    PurchaseActivity.showProgressDialog(context, context.getString(R.string.purchase_progress));

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<Contact> purchases = new ArrayList<Contact>();

        boolean ownedPurchasesLoaded = false;
        String continuationToken = null;

        do {


          Bundle ownedItems = null;
          try {
            ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", continuationToken);
          } catch (RemoteException e) {}

          // When the call fails or the response is not 0, continuationToken keeps its old value:
          // on the first page it is null and the loop ends, on a later page the same page is
          // requested again.
          if (ownedItems != null) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
              ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
              ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
              continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

              // The data and signature lists are read in step, by the same index.
              for (int ix = 0; ix < purchaseDataList.size(); ix++) {
                String purchaseData = purchaseDataList.get(ix);
                String signature = signatureList.get(ix);

                try {
                  JSONObject jo = new JSONObject(purchaseData);

                  Contact purchase = new Contact();
                  purchase.setPassword(purchaseData);
                  purchase.setAddress(signature);
                  purchase.setNumber(jo.getString("purchaseToken"));
                  purchase.setName(jo.getString("productId"));
                  purchases.add(purchase);
                }
                catch (Exception ex){

                }

              }
            } else {
              listener.onError(getResponseMessage(response));
            }
          }

          ownedPurchasesLoaded = continuationToken == null;

        } while(!ownedPurchasesLoaded);

        if(purchases.size()>0) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              consumePurchases(purchases);
            }
          });
        }
        else {
          listener.syncPurchases();
        }
      }
    });

    thread.start();
  }
}
