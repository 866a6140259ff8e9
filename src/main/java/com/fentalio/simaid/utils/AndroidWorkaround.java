/*
 * Keeps the content's first child sized to the window's visible area. assistActivity attaches a
 * global layout listener that recomputes the usable height after every layout pass and writes it
 * into the child's layout params when it changes. The listener holds the only reference to the
 * instance, so the instance lives as long as the view tree observer does. A separate static check
 * reports whether the device shows an on-screen navigation bar.
 */
package com.fentalio.simaid.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

/**
 * 虚拟按键适配：按可见区域调整内容高度，避免被导航栏遮挡
 */
public class AndroidWorkaround {

    private final ViewGroup mContent;
    private int usableHeightPrevious;

    private AndroidWorkaround(View content) {
        mContent = (ViewGroup) content;
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    /**
     * 为内容视图添加布局监听
     */
    public static void assistActivity(View content) {
        if (content instanceof ViewGroup) {
            new AndroidWorkaround(content);
        }
    }

    private void possiblyResizeChildOfContent() {
        // 每次取当前的第一个子视图，setContentView 后会被替换
        View child = mContent.getChildAt(0);
        if (child == null || child.getLayoutParams() == null) {
            return;
        }
        int usableHeightNow = computeUsableHeight(child);
        // Comparing with the previous height stops an endless loop: requestLayout triggers another
        // global layout, which would resize again. usableHeightPrevious starts at 0, so the first
        // pass always sets the height. For example, a visible bottom of 1800 sets the height to
        // 1800 once, and later passes see no change.
        if (usableHeightNow != usableHeightPrevious) {
            child.getLayoutParams().height = usableHeightNow;
            child.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // 沉浸式布局从屏幕顶部开始，可用高度取可见区域底部
        return r.bottom;
    }

    /**
     * 判断是否存在虚拟按键（导航栏）
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        try {
            Resources rs = context.getResources();
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            // qemu.hw.mainkeys 可覆盖上面的配置
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method m = systemProperties.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            // 无法判断时保持已得到的结果
        }
        return hasNavigationBar;
    }
}
