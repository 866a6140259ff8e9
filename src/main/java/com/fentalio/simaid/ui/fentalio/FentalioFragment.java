package com.fentalio.simaid.ui.fentalio;

import android.view.View;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseFragment;

public class FentalioFragment extends BaseFragment {
    protected static FentalioFragment fragment;

    /**
     * Returns one shared instance, created on first call. The second null check inside the lock
     * stops two threads that both saw null from each creating one.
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
}
