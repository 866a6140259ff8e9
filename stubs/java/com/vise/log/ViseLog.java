// Stand-in for ViseLog: global log switch/config and the planted output trees (see inner.LogcatTree).
package com.vise.log;

import com.vise.log.inner.Tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ViseLog {
    private static final LogConfig CONFIG = new LogConfig();
    private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

    private ViseLog() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void plant(Tree tree) {
        if (tree != null && !TREES.contains(tree)) TREES.add(tree);
    }

    public static final class LogConfig {
        private volatile boolean allowLog = true, showBorders;

        public LogConfig configAllowLog(boolean allow) { allowLog = allow; return this; }
        public LogConfig configShowBorders(boolean show) { showBorders = show; return this; }
        public boolean isAllowLog() { return allowLog; }
        public boolean isShowBorders() { return showBorders; }
    }
}
