/*
 * Keeps one process-wide, lazily created stack of live activities so they can all be finished
 * together. Null and duplicate adds are ignored, removal matches the activity object, and every
 * stack access holds the instance lock.
 */
package com.fentalio.simaid;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Activity 栈管理
 */
public class AppActivityManager {

    private static AppActivityManager instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private AppActivityManager() {
    }

    public static synchronized AppActivityManager getInstance() {
        if (instance == null) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    /**
     * 添加Activity到栈
     */
    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 从栈中移除Activity
     */
    public synchronized void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * 结束所有Activity，退出应用（不结束进程）
     */
    public void exitSystem(Context context) {
        Activity[] activities;
        synchronized (this) {
            activities = activityStack.toArray(new Activity[0]);
            activityStack.clear();
        }
        // Walks the snapshot from the top of the stack down, so the most recently added activity
        // finishes first. The finishing runs on the copied array outside the lock, and activities
        // already finishing are skipped.
        for (int i = activities.length - 1; i >= 0; i--) {
            if (!activities[i].isFinishing()) {
                activities[i].finish();
            }
        }
    }
}
