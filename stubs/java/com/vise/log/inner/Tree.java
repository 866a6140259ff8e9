// Stand-in for ViseLog's Tree: an output that log lines are handed to.
package com.vise.log.inner;

public abstract class Tree {
    public abstract void log(int priority, String tag, String message);
}
