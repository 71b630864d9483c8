package com.weldator;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, where the core and the screens live.
 */
public final class MainThreadDispatcher {
    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
