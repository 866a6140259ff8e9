/*
 * Configures the dialog window from the subclass's answers in onCreateView, then inflates the
 * subclass layout. Gravity is applied first and outside-touch cancel is turned off. An explicit
 * size is set only when the width or height is nonzero, and the title feature is removed before
 * inflating. initViews then receives the root view, which is also what onCreateView returns.
 */
package com.fentalio.simaid.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public abstract class BaseDialogFragment  extends DialogFragment {

    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(setGravity());//设置Dialog显示的位置
        getDialog().setCanceledOnTouchOutside(false);//是否点击空白处取消Dialog
        if (setWidth() != 0 || setHeight() != 0) {//如果宽高设置0不生效，就会使用预览中设置的宽高
            getDialog().getWindow().setLayout(setWidth(), setHeight());//设置Dialog宽高
        }
        //取消标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflating with a null parent drops the layout_ attributes of the layout's root view.
        mRootView = inflater.inflate(attachLayoutRes(), null);

        initViews(mRootView);

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * layout布局填充
     */
    @LayoutRes
    protected abstract int attachLayoutRes();

    /**
     * 初始化视图
     */
    protected abstract void initViews(View mRootView);

    /**
     * Dialog显示的位置
     */
    protected abstract int setGravity();

    /**
     * Dialog宽高
     */
    protected abstract int setWidth();

    /**
     * Width and height go straight to Window.setLayout, so they are pixels or the MATCH_PARENT and
     * WRAP_CONTENT constants; 0 for both keeps the layout's own size.
     */
    protected abstract int setHeight();

}
