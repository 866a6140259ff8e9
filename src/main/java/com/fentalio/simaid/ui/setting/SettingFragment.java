/*
 * Provides the settings tab: its rows open the card, help, support and online-support screens,
 * show the app version, or re-read card data from the SIM. Card names come from the shared cache
 * and are reloaded whenever a SettingChangeEvent arrives, which the two number screens post when
 * closed. The refresh row clears the whole cache and runs a chain of asynchronous steps, checkSim,
 * then checkSim1, then showDuoSimInfo, each started from the previous step's callback. Every path
 * that ends that chain sets MainActivity.isClearCache back to false and posts MainChangeEvent.
 */
package com.fentalio.simaid.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.model.MainChangeEvent;
import com.fentalio.simaid.model.SettingChangeEvent;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.base.BaseFragment;
import com.fentalio.simaid.utils.APKVersionCodeUtils;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.widget.SweetAlertDialog;
import com.fentalio.simaid.widget.TitleHeadLayout;
import com.lanbemex.duosim2.KingInfo;
import com.lanbemex.duosim3.SimChannelApi;
import com.lanbemex.duosim3.SlotInfo;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;

/**
 * @Description 设置信息
 */

public class SettingFragment extends BaseFragment {
    /**
     * Single shared instance handed out by newInstance; onCreate replaces it with the live
     * fragment and onDestroy clears it so a destroyed fragment is not handed out.
     */
    protected static SettingFragment fragment;
    private TitleHeadLayout titleHeadLayout;
    private TextView setting_list_1;
    private TextView setting_list_2;
    private TextView setting_list_3;
    private TextView setting_list_4;
    private TextView setting_list_5;
    private TextView setting_list_6;
    private TextView setting_list_7;
    private LinearLayout setting_ll;

    private String iccid;
    private String masterid;
    private String imsi;
    private String mobileno;
    /**
     * Two channel objects from different library packages: api2 is used only to read the ICCID,
     * api for the support check and slot data.
     */
    private SimChannelApi api;
    private com.lanbemex.duosim2.SimChannelApi api2;

    public static SettingFragment newInstance() {
        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads from each creating one.
        if (fragment == null) {
            synchronized (SettingFragment.class) {
                if (fragment == null) {
                    fragment = new SettingFragment();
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
        return R.layout.fragment_setting;
    }

    @Override
    protected void initView(View view) {
        titleHeadLayout = view.findViewById(R.id.titlebar);
        setting_ll = view.findViewById(R.id.setting_ll);
        setting_list_1 = view.findViewById(R.id.setting_list_1);
        setting_list_2 = view.findViewById(R.id.setting_list_2);
        setting_list_3 = view.findViewById(R.id.setting_list_3);
        setting_list_4 = view.findViewById(R.id.setting_list_4);
        setting_list_5 = view.findViewById(R.id.setting_list_5);
        setting_list_6 = view.findViewById(R.id.setting_list_6);
        setting_list_7 = view.findViewById(R.id.setting_list_7);
    }

    @Override
    protected void bindEvent() {
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setTitle("设置");
        C(setting_list_1);
        C(setting_list_2);
        C(setting_list_3);
        C(setting_list_4);
        C(setting_list_5);
        C(setting_list_7);

        // Fills the two card-name rows right away instead of waiting for the first
        // SettingChangeEvent.
        changeName();
        getVersion(setting_list_6);
    }

    /**
     * 获取版本信息
     */
    private void getVersion(TextView setting_list_6) {
        // The label is the fixed prefix followed by the version name APKVersionCodeUtils reports
        // for this context.
        setting_list_6.setText("Ver：" + APKVersionCodeUtils.getVersionName(getContext()));
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.setting_list_1:
                // Rows 1 and 2 open the editors whose onDestroy posts the SettingChangeEvent
                // handled by change() below.
                getContext().startActivity(new Intent(getContext(), MyNumberActivity.class));
                break;
            case R.id.setting_list_2:
                getContext().startActivity(new Intent(getContext(), MyOtherNumberActivity.class));
                break;
            case R.id.setting_list_3:
                getContext().startActivity(new Intent(getContext(), OtherHelpActivity.class));
                break;
            case R.id.setting_list_4:
                getContext().startActivity(new Intent(getContext(), CustomerActivity.class));
                break;
            case R.id.setting_list_5:
                getContext().startActivity(new Intent(getContext(), OnlineCustomerActivity.class));
                break;
            case R.id.setting_list_7:
                new SweetAlertDialog.Builder(this.getContext())
                        .setTitle("提示")
                        .setMessage("数据将会重新获取，是否更新？")
                        .setCancelable(false)
                        .setPositiveButton("确认", new SweetAlertDialog.OnDialogClickListener() {

                            @Override
                            public void onClick(Dialog dialog,
                                                int which) {
                                // The cache is wiped and the flag raised before checkSim starts,
                                // so the callbacks later write fresh ICCID and slot values into an
                                // empty cache.
                                MyApplication.get().getSpCache().clear();
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.isClearCache = true;
                                checkSim();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new SweetAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    /**
     * Reports that this fragment takes part in event delivery, which the handler change() relies
     * on.
     */
    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    /**
     * Runs when a SettingChangeEvent is posted, for example after MyNumberActivity closes, and
     * reloads the row names.
     */
    @Subscribe
    public void change(SettingChangeEvent event) {
        if (event != null && event instanceof SettingChangeEvent)
            changeName();
    }

    private void changeName() {
        // Guards against an event arriving before initView has assigned the rows; nothing is
        // updated then.
        if (setting_list_1 != null && setting_list_2 != null) {
            // The defaults match those of the editor screens, so a cleared cache shows the same
            // names everywhere.
            String simName = MyApplication.get().getSpCache().get("SP_SIMSNAME",
                    "原卡号");
            String duoSimName = MyApplication.get().getSpCache().get("SP_DUOSIMNAME",
                    "薄膜卡");
            setting_list_1.setText(simName);
            setting_list_2.setText(duoSimName);
        }
    }

    private void checkSim() {
        // First step: shows progress, then releases the app-wide channel and any earlier api2
        // before opening a new one, so a repeated refresh does not leave an old api2 open.
        showLoading();
        showToast("正在检查薄膜卡......");
        MyApplication.get().closeChannel();
        if (api2 != null) {
            api2.close();
            api2 = null;
        }

        api2 = new com.lanbemex.duosim2.SimChannelApi(getActivity());
        // Registered before checkDuoSim is called; the rest of the chain runs only from inside
        // this callback.
        api2.setOnSimReady(new com.lanbemex.duosim2.SimChannelApi.SimReady() {

            @Override
            public void simReady(boolean isOK) {
                if (isOK) {
                    api2.getKingInfo(new com.lanbemex.duosim2.SimChannelApi.KingInfoResponse() {
                        @Override
                        public void kingInfoResponse(KingInfo kingInfo) {
                            // A non-null KingInfo yields the ICCID, cached under SP_ICCID before
                            // checkSim1 continues; a null one ends the chain as a failure.
                            if (kingInfo != null) {
                                iccid = kingInfo.getICCID();
                                MyApplication.get().getSpCache().put("SP_ICCID", iccid);
                                checkSim1();
                            } else {
                                // Failure ending: hides progress, marks the channel unusable,
                                // clears isClearCache and posts MainChangeEvent; the same steps,
                                // sometimes with a toast, recur at each failure point below.
                                hideLoading();
                                MyApplication.get().setSimChannelOK(false);
                                ((MainActivity) getActivity()).isClearCache = false;
                                BusManager.getBus().post(new MainChangeEvent());
                            }
                        }
                    });
                } else {
                    hideLoading();
                    MyApplication.get().setSimChannelOK(false);
                    ((MainActivity) getActivity()).isClearCache = false;
                    BusManager.getBus().post(new MainChangeEvent());
                }
            }
        });
        api2.checkDuoSim();
    }

    private void checkSim1() {
        // Second step: api2 is closed once the ICCID has been read, then the app's support check
        // decides whether the channel is usable.
        if (api2 != null) {
            api2.close();
            api2 = null;
        }

        showLoading();
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(boolean isOK) {
                hideLoading();
                if (isOK) {
                    LogUtils.e("Supported Smart Card API");
                    MyApplication.get().setSimChannelOK(true);
                    showDuoSimInfo();
                } else {
                    MyApplication.get().setSimChannelOK(false);
                    ((MainActivity) getActivity()).isClearCache = false;
                    BusManager.getBus().post(new MainChangeEvent());
                }
            }
        });
    }

    private void showDuoSimInfo() {
        showLoading();
        api.getKingInfo(new SimChannelApi.KingInfoCallback() {
            @Override
            public void OnKingInfoCallback(com.lanbemex.duosim3.KingInfo kingInfo) {
                hideLoading();
                // The slot in use is recorded before the slot fields are read, even when the last
                // slot info turns out to be missing.
                MyApplication
                        .get()
                        .setCurrentUsedSlot(
                                kingInfo.getCardInfo().getCurrentUsedSlot());
                masterid = kingInfo.getMasterId();
                SlotInfo slotInfo = kingInfo.getLastSlotInfo();
                if (slotInfo != null) {
                    mobileno = slotInfo.getMSISDN();
                    imsi = slotInfo.getIMSI();
                    // 没有号码时用倒序的 IMSI 代替
                    if (TextUtils.isEmpty(mobileno)) {
                        // Example: with no MSISDN and IMSI "12345", the stored number becomes
                        // "54321"; with an empty IMSI the number stays empty.
                        if (!TextUtils.isEmpty(imsi)) {
                            StringBuffer sb = new StringBuffer(imsi);
                            mobileno = sb.reverse().toString();
                        }
                    }
                    // Values are cached first and checked afterwards; if any of master id, number
                    // or IMSI is empty, the whole cache is cleared again and the channel is marked
                    // unusable.
                    MyApplication.get().getSpCache().put("SP_MASTERID", masterid);
                    MyApplication.get().getSpCache().put("SP_MSISDN", mobileno);
                    MyApplication.get().getSpCache().put("SP_IMSI", imsi);
                    if (TextUtils.isEmpty(masterid) || TextUtils.isEmpty(mobileno) || TextUtils.isEmpty(imsi)) {
                        MyApplication.get().getSpCache().clear();
                        showToast("slotInfo is null.....");
                        MyApplication.get().setSimChannelOK(false);
                    }
                    ((MainActivity) getActivity()).isClearCache = false;
                    // Reached after both outcomes above, so MainChangeEvent is posted even after a
                    // partial result.
                    BusManager.getBus().post(new MainChangeEvent());
                } else {
                    showToast("slotInfo is null.....");
                    MyApplication.get().setSimChannelOK(false);
                    ((MainActivity) getActivity()).isClearCache = false;
                    BusManager.getBus().post(new MainChangeEvent());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared instance so the next newInstance call builds a new fragment.
        fragment = null;
    }
}
