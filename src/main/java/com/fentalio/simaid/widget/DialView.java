/*
 * Builds a horizontal row in code. Two equally weighted number labels sit on either side of a
 * middle frame, which stacks the dial button and a hidden spinner in the same centred spot. Every
 * child click goes to onClick, which forwards it to one of three optional listeners. isLoading
 * swaps the button and the spinner and makes onClick ignore number taps.
 */
package com.fentalio.simaid.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dial row: my number name on the left, the dial button in the middle, the other number name on
 * the right. While loading, a spinner replaces the dial button and number taps are ignored.
 */
public class DialView extends LinearLayout implements View.OnClickListener {

    private TextView leftNumber;
    private TextView rightNumber;
    private Button dialButton;
    private ProgressBar progressBar;
    /**
     * Set only through isLoading. While it is true, taps on either number label are dropped.
     */
    private boolean loading;

    private OnDialClickListener onDialClickListener;
    private OnLeftNumberClickListener onLeftNumberClickListener;
    private OnRightNumberClickListener onRightNumberClickListener;

    public DialView(Context context) {
        this(context, null);
    }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        leftNumber = makeNumber(context);
        dialButton = new Button(context);
        dialButton.setText("拨号");
        dialButton.setTextColor(Color.WHITE);
        dialButton.setBackgroundColor(0xFF2DBE60);
        dialButton.setOnClickListener(this);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        FrameLayout middle = new FrameLayout(context);
        middle.addView(dialButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        middle.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rightNumber = makeNumber(context);

        // Width 0 with weight 1 on both labels splits the space left after the middle frame
        // evenly, so the button stays centred whatever the length of the names.
        addView(leftNumber, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(middle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rightNumber, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private TextView makeNumber(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF999999);
        // This padding is in raw pixels, unlike the text size in sp, so the height of the touch
        // target changes with screen density.
        tv.setPadding(0, 20, 0, 20);
        tv.setOnClickListener(this);
        return tv;
    }

    public void setMyNumberName(String name) {
        leftNumber.setText(name);
    }

    public void setOtherNumberName(String name) {
        rightNumber.setText(name);
    }

    /**
     * Both arguments are colour resource ids.
     */
    public void changeNumberColor(int leftColorRes, int rightColorRes) {
        // ContextCompat.getColor resolves each id at call time, so passing a raw colour value such
        // as 0xFF999999 fails as an unknown resource.
        leftNumber.setTextColor(ContextCompat.getColor(getContext(), leftColorRes));
        rightNumber.setTextColor(ContextCompat.getColor(getContext(), rightColorRes));
    }

    public void isLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the button measured, so the middle frame keeps its
        // width and the row does not shift. A hidden button also receives no clicks.
        dialButton.setVisibility(loading ? INVISIBLE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The dial button is checked before the loading flag, so the flag never blocks it. During
        // loading the hidden button is what stops dial taps.
        if (v == dialButton) {
            if (onDialClickListener != null) onDialClickListener.onDialClick();
        } else if (loading) {
            return;
        } else if (v == leftNumber) {
            if (onLeftNumberClickListener != null) onLeftNumberClickListener.onLeftNumberClick();
        } else if (v == rightNumber) {
            if (onRightNumberClickListener != null) onRightNumberClickListener.onRightNumberClick();
        }
    }

    public void setOnDialClickListener(OnDialClickListener listener) {
        this.onDialClickListener = listener;
    }

    public void setOnLeftNumberClickListener(OnLeftNumberClickListener listener) {
        this.onLeftNumberClickListener = listener;
    }

    public void setOnRightNumberClickListener(OnRightNumberClickListener listener) {
        this.onRightNumberClickListener = listener;
    }

    /**
     * Each tap target has its own single-method listener. A null listener means that tap does
     * nothing.
     */
    public interface OnDialClickListener {
        void onDialClick();
    }

    public interface OnLeftNumberClickListener {
        void onLeftNumberClick();
    }

    public interface OnRightNumberClickListener {
        void onRightNumberClick();
    }
}
