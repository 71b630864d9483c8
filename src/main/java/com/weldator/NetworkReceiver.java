/*
 * Asks the manager to recheck network reachability on each broadcast it receives, but only once
 * the manager has been created; earlier broadcasts are ignored.
 */
package com.weldator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WeldatorManager.isCreated()) {
            WeldatorManager.getInstance().updateNetworkReachability();
        }
    }
}
