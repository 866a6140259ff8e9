/*
 * ViewPager that catches IllegalArgumentException and ArrayIndexOutOfBoundsException thrown by the
 * superclass while intercepting multi-touch events. It logs the event and returns false, so the
 * gesture goes on to the children and the app does not crash.
 */
package com.fentalio.simaid.widget.imageplay;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * <pre>
 * desc:ViewPager,用于解决多点触摸异常问题
 * </pre>
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.i("TAG", "onInterceptTouchEvent: 多点触摸系统Bug");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.i("TAG", "onInterceptTouchEvent: 多点触摸系统Bug");
        }
        return false;
    }
}
