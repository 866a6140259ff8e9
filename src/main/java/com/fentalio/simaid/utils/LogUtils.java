/*
 * Logs errors under one fixed tag and turns a null message into the text "null".
 */
package com.fentalio.simaid.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    private static final String TAG = "SimAid";

    public static void e(String msg) {
        Log.e(TAG, msg == null ? "null" : msg);
    }
}
