/*
 * Delivers a yes-or-no outcome together with an optional text detail.
 */
package com.lanbemex.duosim2;

public interface Callback {
    void onResult(boolean result, String extra);
}
