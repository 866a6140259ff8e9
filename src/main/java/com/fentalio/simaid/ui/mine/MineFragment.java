/*
 * Shows the current-number screen: a title bar over a list holding the device's own number, the
 * multi-card entry and each purchased package, and turns button taps into downloads, card writes
 * or SIM slot switches. Package data arrives through setData but reaches the list only when a
 * MineChangeEvent is received, so callers set the data first and post the event after. A slot
 * switch goes through the application's smart card API, records the new slot in MyApplication,
 * redraws the list and posts a SwitchChangeEvent.
 */
package com.fentalio.simaid.ui.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.model.MineChangeEvent;
import com.fentalio.simaid.model.SwitchChangeEvent;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.base.BaseFragment;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.widget.PlayPictureDialog;
import com.fentalio.simaid.widget.SweetAlertDialog;
import com.fentalio.simaid.widget.TitleHeadLayout;
import com.lanbemex.duosim3.SimChannelApi;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;

public class MineFragment extends BaseFragment implements MinePhoneListAdapter.OnItemClickListener {

    private RecyclerView mine_recycler;
    private LinearLayoutManager layoutManager;
    private MinePhoneListAdapter mAdapter;
    private TitleHeadLayout titleHeadLayout;
    protected static MineFragment fragment;
    /**
     * Package data read by onItemClick and pushed to the adapter by refreshAdapter; setData may
     * replace it with null.
     */
    private ComBoEntity comBoEntity = new ComBoEntity();
    private SimChannelApi api;
    private int slot;
    private SweetAlertDialog sweetAlertDialog;

    public static MineFragment newInstance() {
        if (null == fragment) {
            synchronized (MineFragment.class) {
                if (null == fragment) {
                    fragment = new MineFragment();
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
        return R.layout.fragment_mine;
    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    @Override
    protected void initView(View view) {
        titleHeadLayout = F(R.id.titlebar);
        mine_recycler = F(R.id.mine_recycler);
    }

    @Override
    protected void bindEvent() {
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setTitle("当前号码");
        // initView must run first, because initAdapter attaches the adapter to the mine_recycler
        // found there.
        initAdapter();
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void processClick(View v) {

    }


    /**
     * Builds a fresh adapter with this fragment as its click listener and shows it as a vertical
     * list; the adapter draws its own empty entity until refreshAdapter pushes comBoEntity into
     * it.
     */
    private void initAdapter() {
        //适配器设置
        mAdapter = new MinePhoneListAdapter(getContext());
        mAdapter.setOnItemClickListener(this);
        //电话列表设置
        layoutManager = new LinearLayoutManager(getContext());//存储管理器并制定其显示方式为线性显示
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);//设置为垂直显示
        layoutManager.setSmoothScrollbarEnabled(true);//平滑滚动
        layoutManager.setAutoMeasureEnabled(true);//自动测量
        mine_recycler.setLayoutManager(layoutManager);//为View设置布局管理器
        mine_recycler.setAdapter(mAdapter);//为View设置适配器

    }

    /**
     * Positions follow the adapter's rows: 0 is the own number, 1 is the multi-card entry, and
     * from 2 on each row is the package at index position - 2, so position 5 reads tclist entry 3.
     * The package's ts_stats picks the action: "0" or "1" downloads it, asking for confirmation
     * first when isrepeat is 1, "2" writes it to the card, and "3" switches to its slot.
     */
    @Override
    public void onItemClick(int position) {
        if (position == 0) {
            // 0xFF is the value the adapter compares the current slot with to mark row 0 as in
            // use.
            slotSwitch(0xFF);
        } else {
            // A null entity stops every tap except one on row 0, including a tap on the multi-card
            // row.
            if (comBoEntity == null) {
                return;
            }
            if (position == 1) {
                // 0x12 is the value the adapter compares the current slot with to mark row 1 as in
                // use.
                slotSwitch(0x12);//多卡切换
            } else {
                int index = position - 2;

                if (comBoEntity.getTclist() != null) {
                    //套餐
                    if (comBoEntity.getTclist().get(index).getTs_stats().equals("0") || comBoEntity.getTclist().get(index).getTs_stats().equals("1")) {
                        if (comBoEntity.getTclist().get(index).getIsrepeat() == 1) {
                            // Only the confirm button sends the download request to MainActivity;
                            // cancel just closes the dialog.
                            new SweetAlertDialog.Builder(getActivity())
                                    .setMessage("套餐下载后，会清除掉已启用的同款套餐，并开始写入新套餐，是否继续？")
                                    .setCancelable(false)
                                    .setPositiveButton("确认", new SweetAlertDialog.OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, int which) {
                                            ((MainActivity) getActivity()).uploadWriteComBoData(comBoEntity.getTclist().get(index).getId());
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("取消", new SweetAlertDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            ((MainActivity) getActivity()).uploadWriteComBoData(comBoEntity.getTclist().get(index).getId());
                        }

                    }
                    //写卡
                    if (comBoEntity.getTclist().get(index).getTs_stats().equals("2")) {
                        ((MainActivity) getActivity()).uploadWriteComBoData(comBoEntity.getTclist().get(index).getId());
                    }
                    //套餐切换
                    if (comBoEntity.getTclist().get(index).getTs_stats().equals("3")) {
                        // A slot text that is not a decimal number shows the same toast as the
                        // adapter gives when it draws the row, and switches nothing.
                        int slot;
                        try {
                            slot = Integer.parseInt(comBoEntity.getTclist().get(index).getSlot());
                        } catch (NumberFormatException e) {
                            showToast("数据异常！");
                            return;
                        }
                        LogUtils.e("切换===slot=" + slot);
                        // The parsed value is passed unchanged, so a package slot equal to 0xFF or
                        // 0x12 would also skip the APN prompt after a successful switch.
                        slotSwitch(slot);
                    }
                }
            }
        }

    }

    /**
     * Only stores the entity; the list is redrawn only when a MineChangeEvent arrives or a slot
     * switch succeeds.
     */
    public void setData(ComBoEntity comBoEntity) {
        this.comBoEntity = comBoEntity;
    }


    @Subscribe
    public void change(MineChangeEvent event) {
        if (event == null || !(event instanceof MineChangeEvent)) {
            return;
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The adapter exists only after bindEvent has run, so an event that arrives earlier
        // changes nothing on screen.
        if (mAdapter != null) {
            mAdapter.setData(comBoEntity);
        }
    }

    /**
     * Stores the slot, shows loading and sets the application's switching flag, then asks
     * MyApplication for the smart card API. Its SCSupported callback either calls SwitchSlot or,
     * when the API is unsupported, hides the loading and clears the flag. Both results of
     * SwitchSlot also hide the loading and clear the flag.
     */
    private void slotSwitch(int slot) {
        this.slot = slot;
        showLoading();
        MyApplication.get().setIsSwitch(true);
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(final boolean supported) {
                if (supported) {
                    LogUtils.e("Supported Smart Card API");
                    MyApplication.get().setSimChannelOK(true);
                    api.SwitchSlot(slot, new SimChannelApi.SwitchCallback() {
                        @Override
                        public void OnSwitchCallback(boolean result) {
                            hideLoading();
                            MyApplication.get().setIsSwitch(false);
                            if (result) {
                                showToast("切换成功！");
                                // The slot must be stored before refreshAdapter runs, because the
                                // adapter reads it to decide which row shows as in use.
                                MyApplication.get().setCurrentUsedSlot(slot);//当前slot
                                refreshAdapter();
                                //同步状态
                                BusManager.getBus().post(new SwitchChangeEvent());
                                // Only a package slot prompts for the APN setting; the own-number
                                // and multi-card switches do not.
                                if (slot != 0xFF && slot != 0x12) {
                                    showApnHelper();
                                }
                            } else {
                                showToast("切换失败！");
                            }
                        }
                    });
                } else {
                    hideLoading();
                    MyApplication.get().setIsSwitch(false);
                    MyApplication.get().setSimChannelOK(false);
                    showToast("Can't support.....");
                    LogUtils.e("Can't support.....");//不支持
                }
            }
        });
    }

    /**
     * Asks the user to set the APN named in the message; the help button closes this dialog and
     * opens a picture dialog holding a single reminder image.
     */
    private void showApnHelper() {
        sweetAlertDialog = null;
        sweetAlertDialog = new SweetAlertDialog.Builder(getContext())
                .setTitle("立刻设置APN接入点？")
                .setMessage("当号码成功切换为在线，请记得设置[chkt]为您的APN接入点！")
                .setCancelable(false)
                .setPositiveButton("确定", new SweetAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("查看协助", new SweetAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        int[] pictures = new int[]{R.drawable.remind_image};
                        PlayPictureDialog pictureDialog = new PlayPictureDialog(mContext);
                        pictureDialog.show();
                        pictureDialog.setPictures(pictures);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static instance lets the next newInstance create a fresh fragment instead
        // of returning a destroyed one.
        fragment = null;
    }


}
