// Stand-in for ViseLog's LogcatTree: writes log lines to android.util.Log while logging is allowed.
package com.vise.log.inner;

import android.util.Log;

import com.vise.log.ViseLog;

public class LogcatTree extends Tree {
    @Override
    public void log(int priority, String tag, String message) {
        if (ViseLog.getLogConfig().isAllowLog()) Log.println(priority, tag == null ? "ViseLog" : tag, String.valueOf(message));
    }
}
