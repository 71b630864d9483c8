package b.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface, under the names the app calls:
 * a(int, String, String) is billing supported, a(int, String, String, String, String) the buy
 * intent, a(int, String, String, String) the owned purchases, b(int, String, String) a consume.
 * The store lives in this process here, so a_3 hands its binder on as it is.
 */
public interface a_2 extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int a(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        public static a_2 a(IBinder binder) {
            return binder == null ? null : (a_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
