/*
 * Builds a countdown in seconds on top of Flowable.interval.
 */
package com.fentalio.simaid.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

/**
 * Rx 工具
 */
public class RxHelper {

    /**
     * 倒计时：依次发出 time, time-1 ... 0，每秒一次（第一个立即发出），在主线程接收
     */
    public static Flowable<Integer> countdown(final int time) {
        // Negative input is clamped to 0, and take(count + 1) limits the output. For example, time
        // 3 gives ticks 0..3 mapped to 3, 2, 1, 0, and time -5 gives a single 0.
        final int count = time < 0 ? 0 : time;
        return Flowable.interval(0, 1, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .take(count + 1)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long tick) throws Exception {
                        return count - tick.intValue();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }
}
