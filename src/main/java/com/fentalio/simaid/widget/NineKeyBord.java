/*
 * Builds a 4x3 grid of keys in code and reports each tapped digit through an optional listener.
 * Each key stores its digit as its tag, and the shared onClick reads it back.
 */
package com.fentalio.simaid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Digit pad: rows 1-3, 4-6, 7-9 and a last row with 0 in the middle. Each tap reports its digit.
 */
public class NineKeyBord extends LinearLayout implements View.OnClickListener {

    private OnKeyClickListener onKeyClickListener;

    public NineKeyBord(Context context) {
        this(context, null);
    }

    public NineKeyBord(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                View key;
                if (row < 3) {
                    // Rows 0-2 use row * 3 + col + 1, so row 0 gives 1-3 and row 2, column 2 gives
                    // 9. The last row puts 0 in column 1.
                    key = makeKey(context, row * 3 + col + 1);
                } else if (col == 1) {
                    key = makeKey(context, 0);
                } else {
                    // Blank spacers fill columns 0 and 2 of the last row so that 0 lines up under
                    // 8. They have no tag and no click listener, so onClick never sees them.
                    key = new View(context);
                }
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView makeKey(Context context, int digit) {
        TextView key = new TextView(context);
        key.setText(String.valueOf(digit));
        key.setTag(digit);
        key.setGravity(Gravity.CENTER);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        key.setTextColor(0xFF333333);
        key.setPadding(0, 24, 0, 24);
        key.setOnClickListener(this);
        return key;
    }

    @Override
    public void onClick(View v) {
        // The cast relies on every clickable key carrying the Integer tag set in makeKey.
        if (onKeyClickListener != null) onKeyClickListener.onKeyClick((Integer) v.getTag());
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.onKeyClickListener = listener;
    }

    public interface OnKeyClickListener {
        void onKeyClick(int key);
    }
}
