// Stand-in for ViseUtils' HandlerUtil: runs code later on the main (UI) looper.
package com.vise.utils.handler;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {
    private HandlerUtil() {
    }

    public static void runOnUiThreadDelay(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
