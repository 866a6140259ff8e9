/*
 * Shows the fentalio layout as a fragment that wires no views, events or data. newInstance keeps
 * one shared instance in the static field; onCreate points that field at the live fragment, and
 * onDestroy clears it so the next call builds a new one.
 */
package com.fentalio.simaid.ui.fentalio;

import android.os.Bundle;
import android.view.View;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseFragment;

public class FentalioFragment extends BaseFragment {
    protected static FentalioFragment fragment;

    /**
     * Double-checked locking: once the instance exists, the outer null check skips the lock
     * entirely.
     */
    public static FentalioFragment newInstance() {
        if (null == fragment) {
            synchronized (FentalioFragment.class) {
                if (null == fragment) {
                    fragment = new FentalioFragment();
                }
            }
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation newInstance hands on the fragment the framework restored.
        fragment = this;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_fentalio;
    }


    @Override
    protected void initView(View view) {

    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void processClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragment = null;
    }
}
