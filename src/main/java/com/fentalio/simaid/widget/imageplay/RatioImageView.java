/*
 * An image view that can force its height to its measured width divided by a ratio, and that
 * darkens its drawable while a touch is held down. The ratio comes from the `ratio` XML attribute
 * in the two-argument constructor or from setRatio; a ratio of 0 keeps the normal height
 * measurement.
 */
package com.fentalio.simaid.widget.imageplay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fentalio.simaid.R;

/**
 * An ImageView whose height is its width divided by a configurable ratio,
 * darkened while pressed.
 */
public class RatioImageView extends AppCompatImageView {
    /**
     * Width-to-height divisor; 0 means no forced height, so onMeasure passes the parent's height
     * spec through unchanged.
     */
    private float mRatio = 0.0f;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.RatioImageView);

        // When the attribute is absent the default of 0 leaves the ratio off.
        mRatio = attributes.getFloat(R.styleable.RatioImageView_ratio, 0);
        attributes.recycle();
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(float ratio) {
        this.mRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the width spec is used, whatever its mode, so the forced height
        // follows the space the parent offers.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);//取出父容器中View的宽

        // With a ratio of 1.5 and a width of 300, the height spec becomes EXACTLY 200; the
        // division is truncated to an int before the spec is built.
        super.onMeasure(widthMeasureSpec, mRatio != 0
                ? MeasureSpec.makeMeasureSpec((int) (parentWidth / mRatio), MeasureSpec.EXACTLY)
                : heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    // mutate() keeps the filter off other views that share the same drawable
                    // state; MULTIPLY by 0xff888888 scales each colour channel down and dims the
                    // image.
                    drawable.mutate().setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like up, so the image is not left dark when a parent takes over
            // the gesture.
            case MotionEvent.ACTION_UP:
                drawable = getDrawable();
                if (drawable != null) {
                    drawable.mutate().clearColorFilter();
                }
                break;
        }
        // The parent still receives every event, so click and long-press handling keep working
        // alongside the tint.
        return super.onTouchEvent(event);
    }
}
