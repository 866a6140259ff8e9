/*
 * Hands each vertical fling's velocity to WheelView.scrollBy, which starts the wheel's inertia
 * scroll.
 */
package com.fentalio.simaid.widget.wheelview;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class WheelViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final WheelView wheelView;

    WheelViewGestureListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    /**
     * Only velocityY is passed on, and returning true marks the fling as consumed.
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.wheelView.scrollBy(velocityY);
        return true;
    }
}
