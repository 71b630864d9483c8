/*
 * Shows a launch screen, starts the service if it is not yet running, and polls every 30 ms on a
 * background thread until the service reports running. Then, one second later on the main handler,
 * it opens the main activity unless that is already running, and finishes itself.
 */
package com.weldator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class WeldatorStartupActivity extends Activity {
    private Handler handler;
    private ServiceWaitThread serviceWaitThread;

    protected void proceedToMain() {
        // The handler was made in onCreate on the UI thread, so this runs there even when called
        // from the wait thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!WeldatorActivity.isRunning()) {
                    startActivity(new Intent(WeldatorStartupActivity.this, WeldatorActivity.class));
                }
                finish();
            }
        }, 1000);
    }

    private class ServiceWaitThread extends Thread {
        public void run() {
            while (!WeldatorService.isRunning()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the thread with an exception instead of
                    // proceeding.
                    throw new RuntimeException("Service waiting thread has been interrupted");
                }
            }
            proceedToMain();
            serviceWaitThread = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launch_screen);

        // Must exist before the wait thread starts, because that thread calls proceedToMain, which
        // uses it.
        handler = new Handler();
        if (WeldatorService.isRunning()) {
            proceedToMain();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(WeldatorStartupActivity.this, WeldatorService.class);
            startService(intent);
            serviceWaitThread = new ServiceWaitThread();
            serviceWaitThread.start();
        }
    }
}
