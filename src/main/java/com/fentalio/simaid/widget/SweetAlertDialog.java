package com.fentalio.simaid.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain confirm dialog: optional title, a message and up to two buttons. The buttons only call
 * their listeners; closing the dialog is left to the listener.
 */
public class SweetAlertDialog extends Dialog {

    public SweetAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public interface OnDialogClickListener {
        void onClick(Dialog dialog, int which);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private boolean cancelable = true;
        private String positiveText;
        private String negativeText;
        private OnDialogClickListener positiveListener;
        private OnDialogClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String text, OnDialogClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnDialogClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public SweetAlertDialog show() {
            final SweetAlertDialog dialog = new SweetAlertDialog(context);
            int pad = dp(20);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(pad, pad, pad, dp(10));

            TextView titleView = new TextView(context);
            titleView.setTextColor(0xFF333333);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 0, 0, dp(10));
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            root.addView(titleView);

            TextView messageView = new TextView(context);
            messageView.setTextColor(0xFF666666);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            root.addView(messageView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setPadding(0, dp(16), 0, 0);
            if (negativeText != null) {
                buttons.addView(makeButton(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveText != null) {
                buttons.addView(makeButton(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE));
            }
            root.addView(buttons);

            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.show();
            return dialog;
        }

        private Button makeButton(final Dialog dialog, String text, final OnDialogClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onClick(dialog, which);
                }
            });
            button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return button;
        }

        private int dp(float value) {
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
