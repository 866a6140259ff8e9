/*
 * Shows a bottom-anchored dialog that lists a main number and then the number of each tclist entry
 * on a wheel, and reports the chosen wheel position to a listener. setData must be called before
 * the fragment is attached, because onAttach builds the list and the view only once and caches the
 * view in rootView. onCreateView then returns that cached view. The wheel's selection callback
 * keeps index current, and the switch buttons pass it to the listener before dismissing.
 */
package com.fentalio.simaid.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fentalio.simaid.R;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.widget.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework recreates fragments through the no-argument constructor; such a fragment has no
 * listener, so its buttons only close it.
 */
@SuppressLint("ValidFragment")
public class SelectNumberFrag extends DialogFragment implements View.OnClickListener, WheelView.OnItemSelectedListener {

    private TextView dialog_switch_transition;
    private TextView dialog_switch;
    private TextView dialog_cancle;
    private WheelView dialog_wheel;
    private OnItemClickListener onItemCilckListener;
    private View rootView;
    private List<String> list = new ArrayList<>();
    /**
     * This default entity gives onAttach something to read when setData was never called.
     */
    private ComBoEntity comBoEntity = new ComBoEntity();
    /**
     * Holds the wheel position: at first the initial selection from setData, later the last
     * position the wheel reported.
     */
    private int index;


    public SelectNumberFrag() {
    }

    public SelectNumberFrag(OnItemClickListener onItemCilckListener) {
        setOnItemClickListener(onItemCilckListener);

    }


    public void setData(ComBoEntity comBoEntity, int index) {
        this.comBoEntity = comBoEntity;
        this.index = index;
    }

    @Override
    public void setStyle(int style, int theme) {
        // Whatever style the caller passes is replaced by this resource constant; only theme is
        // passed through.
        super.setStyle(R.style.selectNumberFrag, theme);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A non-null rootView means the view was already built, so a second attach keeps the old
        // list and does not re-read comBoEntity.
        if (rootView == null) {

            rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_frg, null, false);
            dialog_wheel = (WheelView) rootView.findViewById(R.id.dialog_wheel);
            dialog_switch_transition = (TextView) rootView.findViewById(R.id.dialog_switch_transition);
            dialog_switch = (TextView) rootView.findViewById(R.id.dialog_switch);
            dialog_cancle = (TextView) rootView.findViewById(R.id.dialog_cancle);
            dialog_switch.setOnClickListener(this);
            dialog_switch_transition.setOnClickListener(this);
            dialog_cancle.setOnClickListener(this);
            dialog_wheel.setOnItemSelectedListener(this);
            list.clear();
            // The transfer button is hidden, so in this view only the switch and cancel buttons
            // can be tapped.
            dialog_switch_transition.setVisibility(View.GONE);
            // Position 0 is always the main number, and each tclist entry follows in order. For
            // example, two entries give three rows, and the first entry is position 1.
            list.add("副卡号码 " + comBoEntity.getNum());
            if (comBoEntity.getTclist() != null) {
                for (ComBoEntity.MyNumberEntity entity : comBoEntity.getTclist()) {
                    list.add(entity.getQuyuname() + " " + entity.getMsisdn());
                }
            }
            dialog_wheel.setItems(list, index);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(true);  //这个是窗口的点击事件
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is the full display width in pixels and height wraps the content, so with bottom
        // gravity the dialog sits along the bottom edge.
        window.setLayout(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ImagePopDialog);
        window.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.color.transparent));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be dropped here, before the dialog receives its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_switch_transition:  //切换。呼叫转移
                LogUtils.e("====================切换.呼叫转移....");
                // The listener gets true here and false in the switch case, with the same index in
                // both.
                if (onItemCilckListener != null) onItemCilckListener.onItemClick(true, index);
                this.dismiss();
                break;

            case R.id.dialog_switch:  //切换
                LogUtils.e("====================切换.....");
                if (onItemCilckListener != null) onItemCilckListener.onItemClick(false, index);
                this.dismiss();
                break;

            case R.id.dialog_cancle:
                this.dismiss();
                break;
        }

    }

    @Override
    public void onItemSelected(int index, String item) {
        this.index = index;
    }

    public void setOnItemClickListener(OnItemClickListener onItemCilckListener) {
        this.onItemCilckListener = onItemCilckListener;
    }

    public interface OnItemClickListener {
        void onItemClick(boolean isTransfer, int index);
    }
}
