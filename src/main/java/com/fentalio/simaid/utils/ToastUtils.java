/*
 * Shows toasts through one shared Toast built from the application context that init stores.
 * Repeated calls replace that Toast's text, so new toasts do not queue up.
 */
package com.fentalio.simaid.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具，复用同一个 Toast
 */
public class ToastUtils {

    private static Context mContext;
    private static Toast mToast;

    public static void init(Context context) {
        if (context != null) {
            // Storing the application context instead of the caller's keeps an activity out of a
            // static field.
            mContext = context.getApplicationContext();
        }
    }

    public static void showToast(String msg) {
        if (mContext == null) {
            return;//未初始化
        }
        if (mToast == null) {
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    public static void hideToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
