/*
 * Base for fragments that build their screen through a fixed template. onCreateView inflates the
 * layout from getLayoutID, then calls initView, bindEvent and loadData in that order, and only
 * after that joins the event bus if isRegisterEvent says so. Clicks on views wired with C all land
 * in processClick. Loading and toast calls go to the host when it is a BaseActivity and are
 * ignored otherwise, including when the fragment is detached.
 */
package com.fentalio.simaid.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vise.xsnow.event.BusManager;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected Context mContext;

    // 根视图
    private View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false lets the container supply layout params while the
        // fragment manager does the attaching. mRootView must be set before initView runs, because
        // F reads it and would fail on null.
        mRootView = inflater.inflate(getLayoutID(), container, false);

        initView(mRootView);

        bindEvent();

        loadData();

        if (isRegisterEvent()) {
            BusManager.getBus().register(this);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // This unregisters under the same flag used to register, so isRegisterEvent must return
        // the same value for the whole life of the view.
        if (isRegisterEvent()) {
            BusManager.getBus().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    protected <E extends View> E F(@IdRes int id) {
        return mRootView.findViewById(id);
    }

    protected <E extends View> void C(@NonNull E v) {
        v.setOnClickListener(this);
    }

    public boolean isRegisterEvent() {
        return false;
    }

    public void showLoading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading();
        }
    }

    public void hideLoading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoading();
        }
    }

    public void showToast(String tip) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showToast(tip);
        }
    }

    @LayoutRes
    protected abstract int getLayoutID();

    protected abstract void initView(View view);

    protected abstract void bindEvent();

    protected abstract void loadData();

    protected abstract void processClick(View v);
}
