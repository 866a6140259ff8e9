/*
 * Builds its whole view in code: a centred vertical panel, mostly opaque black, with a spinner
 * above a white label.
 */
package com.fentalio.simaid.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: a spinner with "加载中..." below it. Back key closes it, a touch outside does not.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20dp in pixels. At density 2.0 this gives 40 px of panel padding and 20 px above the
        // label.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xCC000000);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setTextColor(Color.WHITE);
        text.setPadding(0, pad / 2, 0, 0);
        root.addView(text);
        setContentView(root);
        // Only outside touches are blocked. The dialog stays cancelable, so the back key still
        // dismisses it.
        setCanceledOnTouchOutside(false);
    }
}
