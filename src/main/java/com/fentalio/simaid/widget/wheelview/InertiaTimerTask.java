/*
 * Runs one step of a fling on a WheelView each time the timer fires: it moves the shared
 * totalScrollY by an amount derived from the current velocity, then slows the velocity by 20 and
 * asks the wheel's handler to redraw with message 1000. The first run caps the starting velocity
 * at ±2000. Once the speed is 20 or less, it cancels the task through cancelFuture and sends
 * message 2000. A wheel that does not loop is clamped at its first and last items.
 */
package com.fentalio.simaid.widget.wheelview;

import java.util.TimerTask;

/**
 * 惯性滚动线程
 * <p/>
 * Inertia scroll thread
 */
final class InertiaTimerTask extends TimerTask {

    final float velocityY;
    final WheelView wheelView;
    /**
     * Integer.MAX_VALUE marks that the starting velocity has not yet been taken from velocityY.
     */
    float currentVelocity;

    InertiaTimerTask(WheelView wheelView, float velocity) {
        super();
        this.wheelView = wheelView;
        this.velocityY = velocity;
        this.currentVelocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        // The first run caps the fling speed, so a fling of 5000 starts at 2000 and one of -3000
        // starts at -2000.
        if (this.currentVelocity == Integer.MAX_VALUE) {
            if (Math.abs(this.velocityY) > 2000F) {
                if (this.velocityY > 0.0F) {
                    this.currentVelocity = 2000F;
                } else {
                    this.currentVelocity = -2000F;
                }
            } else {
                this.currentVelocity = this.velocityY;
            }
        }
        // The first test always holds, so in practice the fling ends once |currentVelocity| is 20
        // or less.
        if (Math.abs(this.currentVelocity) >= 0.0F && Math.abs(this.currentVelocity) <= 20F) {
            this.wheelView.cancelFuture();
            this.wheelView.handler.sendEmptyMessage(2000);
            return;
        }
        // At a velocity of 2000 each tick moves 20 pixels; speeds below 100 give a step of 0 after
        // truncation, but the velocity still decays.
        int dy = (int) ((this.currentVelocity * 10F) / 1000F);
        this.wheelView.totalScrollY -= dy;
        if (!this.wheelView.isLoop) {
            float itemHeight = wheelView.itemHeightOuter;
            // The scroll limits are measured from the initial item: top is where item 0 sits and
            // bottom is where the last item sits.
            float top = -this.wheelView.initPosition * itemHeight;
            float bottom = (this.wheelView.items.size() - 1 - this.wheelView.initPosition) * itemHeight;
            if (this.wheelView.totalScrollY <= (int) top) {
                // At the top edge the velocity is set to 40, and the decay below drops it to 20,
                // so the next run stops the fling there; the bottom edge does the same with -40.
                this.currentVelocity = 40F;
                this.wheelView.totalScrollY = (int) top;
            } else if (this.wheelView.totalScrollY >= (int) bottom) {
                this.wheelView.totalScrollY = (int) bottom;
                this.currentVelocity = -40F;
            }
        }
        if (this.currentVelocity < 0.0F) {
            // The decay moves the velocity toward zero by 20 per tick whatever its sign.
            this.currentVelocity += 20F;
        } else {
            this.currentVelocity -= 20F;
        }
        this.wheelView.handler.sendEmptyMessage(1000);
    }
}
