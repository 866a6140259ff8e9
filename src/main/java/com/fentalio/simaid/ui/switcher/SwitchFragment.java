/*
 * A dial-pad screen that builds a phone number from its own nine-key pad and switches the active
 * SIM slot through SimChannelApi. Digit keys insert at the cursor, the delete icon removes one
 * character and a long press clears everything, while the dial button passes the number to
 * MainActivity.startCallPhone. The left and right number labels lead to slotSwitch, which asks
 * MyApplication for a supported API, switches the slot, stores it and repaints the labels. setData
 * must run before the right label is tapped, because the selector is built from the filtered
 * entity it stores. A SwitchChangeEvent on the bus repaints the labels.
 */
package com.fentalio.simaid.ui.switcher;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.model.MineChangeEvent;
import com.fentalio.simaid.model.SwitchChangeEvent;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.base.BaseFragment;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.widget.DialView;
import com.fentalio.simaid.widget.NineKeyBord;
import com.fentalio.simaid.widget.PlayPictureDialog;
import com.fentalio.simaid.widget.SelectNumberFrag;
import com.fentalio.simaid.widget.SweetAlertDialog;
import com.fentalio.simaid.widget.TitleHeadLayout;
import com.lanbemex.duosim3.SimChannelApi;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SwitchFragment extends BaseFragment implements NineKeyBord.OnKeyClickListener, View.OnLongClickListener, DialView.OnDialClickListener, DialView.OnLeftNumberClickListener, DialView.OnRightNumberClickListener {


    /**
     * Shared instance read by newInstance, set again in onCreate and cleared in onDestroy, so the
     * next newInstance after a destroy builds a fresh fragment.
     */
    protected static SwitchFragment fragment;
    private TitleHeadLayout titleHeadLayout;
    private EditText switch_edit;
    private ImageView switch_delete;
    private NineKeyBord switch_ninekey;
    private DialView switch_dial;
    private SimChannelApi api;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * The callbacks inside slotSwitch read the slot parameter, which shadows this field, not the
     * field itself.
     */
    private int slot;

    /**
     * Null after setData(null); onRightNumberClick then shows a toast instead of the selector.
     */
    private ComBoEntity comBoEntity = new ComBoEntity();

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_switch;
    }


    @Override
    public boolean isRegisterEvent() {
        return true;
    }


    /**
     * Returns the shared instance, creating it only on the first call or after onDestroy has
     * cleared it.
     */
    public static SwitchFragment newInstance() {
        if (fragment == null) {
            synchronized (SwitchFragment.class) {
                if (fragment == null) {
                    fragment = new SwitchFragment();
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
    protected void initView(View view) {
        titleHeadLayout = F(R.id.titlebar);
        switch_edit = F(R.id.switch_edit);
        switch_delete = F(R.id.switch_delete);
        switch_ninekey = F(R.id.switch_ninekey);
        switch_dial = F(R.id.switch_dial);

    }


    @Override
    protected void bindEvent() {
        titleHeadLayout.setHeadHide();
        switch_edit.addTextChangedListener(watcher);
        switch_ninekey.setOnKeyClickListener(this);
        switch_delete.setOnLongClickListener(this);
        C(switch_delete);
        switch_dial.setOnDialClickListener(this);
        switch_dial.setOnLeftNumberClickListener(this);
        switch_dial.setOnRightNumberClickListener(this);
        // Suppresses the soft keyboard so text only arrives through the nine-key pad and the
        // delete icon.
        disableShowInput();
        // Paints the label names and colours once at start; later changes arrive through change().
        changeSwitch_dial();

    }

    @Subscribe
    public void change(SwitchChangeEvent event) {
        if (event != null && event instanceof SwitchChangeEvent) {
            changeSwitch_dial();
        }
    }

    /**
     * Copies tclist so removals don't touch the caller's list, then keeps only entries whose
     * ts_stats equals "3". For stats ["3","1","1","3"], index 1 is removed and i steps back, so
     * the "1" that shifted into index 1 is also checked and removed, leaving two entries. An
     * existing comBoEntity object is reused rather than replaced.
     */
    public void setData(ComBoEntity data) {
        if (data != null) {
            List<ComBoEntity.MyNumberEntity> list = new ArrayList<>();
            list.addAll(data.getTclist());
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).getTs_stats().equals("3")) {
                    list.remove(list.get(i));
                    // Without this step the element that moved into index i would be skipped.
                    i--;
                }
            }
            if (comBoEntity == null) {
                comBoEntity = new ComBoEntity();
            }
            comBoEntity.setNum(data.getNum());
            comBoEntity.setTclist(list);
        } else {
            comBoEntity = null;
        }
    }

    @Override
    protected void processClick(View v) {
        if(v.getId()==R.id.switch_delete){
            deleteText(switch_edit);
        }
    }

    @Override
    protected void loadData() {

    }


    /**
     * Clearing the text fires the watcher, which hides the delete icon.
     */
    @Override
    public boolean onLongClick(View view) {
        switch_edit.setText("");
        return true;
    }


    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the delete icon only while there is text; when the field empties it also drops
            // focus.
            if (switch_edit.getText().toString().length() > 0) {
                switch_delete.setVisibility(View.VISIBLE);
            } else {
                switch_delete.setVisibility(View.GONE);
                switch_edit.clearFocus();
            }
        }
    };

    @Override
    public void onKeyClick(int key) {
        // The key value is turned into its decimal text and inserted at the cursor.
        insertText(switch_edit, Integer.toString(key));
    }

    @Override
    public void onDialClick() {
        // Nothing happens on an empty field; the cast requires the host activity to be
        // MainActivity.
        if (!TextUtils.isEmpty(switch_edit.getText().toString()))
            ((MainActivity) mContext).startCallPhone(switch_edit.getText().toString());
    }

    private void changeSwitch_dial() {
        if (switch_dial != null) {
            // Names come from the preference cache, with the given defaults when nothing is
            // stored.
            String name = MyApplication.get().getSpCache().get("SP_SIMSNAME", "原卡号");
            String duoSimName = MyApplication.get().getSpCache().get("SP_DUOSIMNAME", "薄膜卡");
            switch_dial.setMyNumberName(name);
            switch_dial.setOtherNumberName(duoSimName);
            // Slot 255 highlights the left label with colorPhone; any other slot highlights the
            // right label.
            if (MyApplication.get().getCurrentUsedSlot() == 255) {
                switch_dial.changeNumberColor(R.color.colorPhone, R.color.gray_1);
            } else {
                switch_dial.changeNumberColor(R.color.gray_1, R.color.colorPhone);
            }
        }
    }

    @Override
    public void onLeftNumberClick() {
        // Skips the switch when slot 255 is already active.
        if (MyApplication.get().getCurrentUsedSlot() != 255)
            slotSwitch(255);
    }

    @Override
    public void onRightNumberClick() {
        // Row 0 of the selector maps to slot 18, and row n above 0 maps to the slot text of tclist
        // entry n-1, so row 2 uses tclist.get(1).
        if (comBoEntity != null && comBoEntity.getNum() != null) {
            FragmentManager fm = getFragmentManager();
            SelectNumberFrag frag = new SelectNumberFrag(new SelectNumberFrag.OnItemClickListener() {
                @Override
                public void onItemClick(boolean isCancel, int position) {
                    if (!isCancel)
                        if (position == 0) {
                            if (MyApplication.get().getCurrentUsedSlot() != 18)
                                slotSwitch(18);
                        } else {
                            if (comBoEntity != null && comBoEntity.getTclist() != null) {
                                int slot;
                                try {
                                    // Slot values are stored as text, so a non-numeric entry ends
                                    // the choice with a toast and no switch.
                                    slot = Integer.parseInt(comBoEntity.getTclist().get(position - 1).getSlot());
                                } catch (NumberFormatException e) {
                                    showToast("数据异常！");
                                    return;
                                }
                                LogUtils.e("=============切换===slot=" + slot);
                                if (MyApplication.get().getCurrentUsedSlot() != slot)
                                    slotSwitch(slot);
                            }
                        }
                }
            });
            frag.show(fm, null);
            // Picks the row to highlight: row 0 for slot 255 or 18, otherwise i+1 for the tclist
            // entry whose slot matches the current one, so a current slot matching index 1 selects
            // row 2.
            if (MyApplication.get().getCurrentUsedSlot() == 255 || MyApplication.get().getCurrentUsedSlot() == 18)
                frag.setData(comBoEntity, 0);
            else {
                if (comBoEntity.getTclist() != null)
                    for (int i = 0; i < comBoEntity.getTclist().size(); i++) {
                        if (Integer.parseInt(comBoEntity.getTclist().get(i).getSlot()) == MyApplication.get().getCurrentUsedSlot())
                            frag.setData(comBoEntity, i + 1);
                    }
                else frag.setData(comBoEntity, 0);
            }
        } else showToast("薄膜卡号码为空！");
    }

    /**
     * Marks the UI as loading and MyApplication as switching before the asynchronous work; every
     * callback path resets both flags.
     */
    private void slotSwitch(int slot) {
        this.slot = slot;
        switch_dial.isLoading(true);
        MyApplication.get().setIsSwitch(true);
        // The returned instance is kept in api, and the supported branch calls SwitchSlot on it.
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(boolean bSupported) {
                if (bSupported) {
                    LogUtils.e("Supported Smart Card API");
                    MyApplication.get().setSimChannelOK(true);
                    api.SwitchSlot(slot, new SimChannelApi.SwitchCallback() {
                        @Override
                        public void OnSwitchCallback(boolean bSuccess) {
                            switch_dial.isLoading(false);
                            MyApplication.get().setIsSwitch(false);
                            if (bSuccess) {
                                showToast("切换成功！");
                                // Stored before the repaint, because changeSwitch_dial reads the
                                // current slot from MyApplication.
                                MyApplication.get().setCurrentUsedSlot(slot);
                                changeSwitch_dial();
                                // Lets other screens subscribed on the bus refresh after a
                                // successful switch.
                                BusManager.getBus().post(new MineChangeEvent());
                                if (slot == 255 || slot == 18)//默认卡切换
                                    return;
                                // Reached only for slots other than 255 and 18.
                                showApnHelper();
                            } else {
                                showToast("切换失败！");
                            }
                        }
                    });
                } else {
                    switch_dial.isLoading(false);
                    MyApplication.get().setIsSwitch(false);
                    MyApplication.get().setSimChannelOK(false);
                    showToast("Can't support.....");
                    LogUtils.e("Can't support.....");
                }
            }
        });
    }

    /**
     * Returns true only for SIM_STATE_READY; every other state, listed or not, falls through to
     * false.
     */
    private boolean simIsReady() {
        boolean simIsReady;
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                simIsReady = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            default:
                simIsReady = false;
        }
        return simIsReady;
    }

    /**
     * 禁止编辑框弹出输入法
     */
    public void disableShowInput() {
        // API 10 and below use TYPE_NULL; newer versions call the hidden setters by reflection
        // instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            switch_edit.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method method;
            // Each method name is tried in its own try block, so a missing first name doesn't stop
            // the second attempt; failures are ignored.
            try {
                method = cls.getMethod("setShowSoftInputOnFocus",
                        boolean.class);
                method.setAccessible(true);
                method.invoke(switch_edit, false);
            } catch (Exception e) {
            }
            try {
                method = cls.getMethod("setSoftInputShownOnFocus",
                        boolean.class);
                method.setAccessible(true);
                method.invoke(switch_edit, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 插入字符
     */
    private void insertText(EditText editText, String text) {
        // Inserts at the selection start, so a selected range is kept and the text goes before it.
        editText.getText().insert(getEditTextCursor(editText), text);
    }

    /**
     * 删除字符
     */
    private void deleteText(EditText editText) {
        // Removes the character just before the cursor; an empty field or a cursor at position 0
        // leaves the text unchanged.
        if (!TextUtils.isEmpty(editText.getText().toString()))
            if (getEditTextCursor(editText) != 0)
                editText.getText().delete(getEditTextCursor(editText) - 1, getEditTextCursor(editText));
    }

    /**
     * 获取光标位置
     */
    private int getEditTextCursor(EditText editText) {
        return editText.getSelectionStart();
    }


    private void showApnHelper() {
        sweetAlertDialog = null;
        // The dialog can't be cancelled, so it closes only through one of its two buttons.
        sweetAlertDialog = new SweetAlertDialog.Builder(getContext()).setTitle("立刻设置APN接入点？").setMessage("当号码成功切换为在线，请记得设置[chkt]为您的APN接入点！").setCancelable(false).setPositiveButton("确定", new SweetAlertDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("查看协助", new SweetAlertDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                final int[] pictures = {R.drawable.remind_image};

                // The help picture dialog opens before the APN dialog is dismissed, with its
                // single image set after show.
                PlayPictureDialog pictureDialog = new PlayPictureDialog(mContext);
                pictureDialog.show();
                pictureDialog.setPictures(pictures);
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static field stops newInstance from handing out the destroyed fragment.
        fragment = null;
    }
}
