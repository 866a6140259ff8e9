/*
 * Hosts a four-tab screen and runs the cycle of loading a card's plan list and writing pending
 * plans onto the card. checkDuoSim runs on resume from background. It reads the master ID, IMSI
 * and MSISDN through SimChannelApi into the app's preference cache. getComBoList then fetches the
 * plan list from the server, or reads the cached JSON when offline. It hands the list to the mine
 * and switch fragments and gathers the IDs of plans still to be written. After the user confirms,
 * uploadWriteComBoData downloads the write data for each pending ID into the static map. When the
 * last download arrives, a chain of handler messages writes one plan at a time, reports it with
 * sendComBoDataStats, and moves to the next until notReadID is empty. The static lists and map are
 * shared across instances and are cleared before every fetch.
 */
package com.fentalio.simaid.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.api.ApiResult;
import com.fentalio.simaid.api.DataResult;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.bean.RdMessage;
import com.fentalio.simaid.model.MainChangeEvent;
import com.fentalio.simaid.model.MineChangeEvent;
import com.fentalio.simaid.model.SwitchChangeEvent;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.ui.fentalio.FentalioFragment;
import com.fentalio.simaid.ui.mine.MineFragment;
import com.fentalio.simaid.ui.setting.SettingFragment;
import com.fentalio.simaid.ui.switcher.SwitchFragment;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.utils.NetUtil;
import com.fentalio.simaid.widget.NoScrollViewPager;
import com.fentalio.simaid.widget.SweetAlertDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanbemex.duosim3.DownloadCallback;
import com.lanbemex.duosim3.KingInfo;
import com.lanbemex.duosim3.SimChannelApi;
import com.lanbemex.duosim3.SlotInfo;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab pages, the progress dialog and the write chain all live on this activity. The pending-plan
 * lists are static, so they survive a recreated instance until bindEvent or getComBoList clears
 * them.
 */
public class MainActivity extends BaseActivity {
    /**
     * Index order here must match both icon arrays and the order fragments are added to
     * mFragments. Index 2 never shows its page; selecting it launches another app instead.
     */
    private String[] mTitles = {"我的", "切换", "星途膜卡", "设置"};
    //未选中icon
    private int[] mIconUnselectIds = {
            R.mipmap.tab_mine_normal, R.mipmap.tab_switcher_normal,
            R.mipmap.tab_dy_normal, R.mipmap.tab_setting_normal};
    //选中icon
    private int[] mIconSelectIds = {
            R.mipmap.tab_mine_focuse, R.mipmap.tab_switcher_focuse,
            R.mipmap.tab_dy_focuse, R.mipmap.tab_setting_focuse};

    /**
     * Filled once in bindEvent from the three parallel arrays and passed to the tab bar.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    /**
     * Backing list for MyPagerAdapter, so pager position equals index in this list.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    private CommonTabLayout mTabLayout;
    private NoScrollViewPager home_viewpager;

    private MineFragment mineFragment;
    private SwitchFragment switchFragment;
    private FentalioFragment fentalioFragment;
    private SettingFragment settingFragment;
    /**
     * 未写卡的套餐ID List
     */
    public static List<String> notReadID = new ArrayList<>();
    /**
     * 与已启用套餐重复的套餐ID List
     */
    public static List<String> repeatID = new ArrayList<>();
    /**
     * 下载的套餐数据
     */
    public static Map<String, String> appSDKData = new HashMap<>();
    /**
     * Assigned from getSCSupportedApi, and the isSupported callback reads it back. That call must
     * therefore return and store the API before the callback uses it.
     */
    private SimChannelApi api;
    /**
     * Card identifiers reloaded from the preference cache by getComBoList. getComBoData and
     * writeDownloadData reuse them, so those methods depend on getComBoList having run first.
     */
    private String masterid = null;
    private String mobileno = null;
    private String imsi = null;
    private String iccid = null;
    /**
     * Only read here: while true, onResume skips checkDuoSim.
     */
    public static boolean isClearCache;
    /**
     * Last tab actually shown in the pager, so a tap on tab 2 can put the highlight back where it
     * was.
     */
    private int lastIndex = 0;
    /**
     * Verification status passed to UserVerDialog, taken from the intent extra or the server
     * reply, and reset to 0 right after the dialog is shown.
     */
    private int status = 0;
    /**
     * One dialog is built in bindEvent and reused for every write batch; it is not cancelable, so
     * only code closes it.
     */
    private ProgressDialog pdialog;
    /**
     * 0: 写入下一个套餐, 1: 写卡失败后询问是否继续, 2: 更新写入进度
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (notReadID.size() > 0) {
                        // Always writes the last pending ID. A successful report removes it, so
                        // the next message picks the new last one; pending [A, B, C] are written
                        // C, then B, then A.
                        String tcid = notReadID.get(notReadID.size() - 1);
                        writeDownloadData(tcid, appSDKData.get(tcid));
                    }
                    break;
                case 1:
                    // ends the progress thread, which otherwise waits for 100 forever
                    progressStatus = 100;
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }

                    // After a failure the ID is still pending and its data still in appSDKData, so
                    // confirming sends message 0 and retries the same plan. Cancelling leaves both
                    // lists as they are until the next getComBoList clears them.
                    if (notReadID.size() > 0) {
                        new SweetAlertDialog.Builder(MainActivity.this).setMessage("是否继续写入套餐?").setCancelable(false).setPositiveButton("确认",
                                new SweetAlertDialog.OnDialogClickListener() {

                                    @Override
                                    public void onClick(Dialog dialog, int which) {
                                        handler.sendEmptyMessage(0);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("取消", new SweetAlertDialog.OnDialogClickListener() {

                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    break;
                case 2:
                    // Ticks only while the dialog is visible; messages arriving after it is
                    // dismissed change nothing.
                    if (pdialog != null && pdialog.isShowing()) {
                        progressStatus++;
                        pdialog.setProgress(progressStatus);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared between the main thread and the progress thread; 100 is the value that ends the
     * thread's loop.
     */
    private int progressStatus = 0;
    private Thread progressThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        // Views are looked up here before bindEvent uses them.
        mTabLayout = F(R.id.mTabLayout);
        home_viewpager = F(R.id.home_viewpager);
    }

    @Override
    protected void bindEvent() {
        // Fragments are created and added in tab order, since MyPagerAdapter returns mFragments by
        // pager position.
        mineFragment = MineFragment.newInstance();
        switchFragment = SwitchFragment.newInstance();
        fentalioFragment = FentalioFragment.newInstance();
        settingFragment = SettingFragment.newInstance();
        mFragments.add(mineFragment);
        mFragments.add(switchFragment);
        mFragments.add(fentalioFragment);
        mFragments.add(settingFragment);

        // Assumes mTitles and both icon arrays have the same length, four here.
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }

        //添加数据
        home_viewpager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // While a switch is running, any tap puts the tab highlight back on tab 1 and
                // leaves the pager where it is.
                if (MyApplication.get().isSwitch()) {
                    showToast("正在切换，请稍候操作！");
                    mTabLayout.setCurrentTab(1);
                } else {
                    // Tab 2 never moves the pager: the highlight returns to lastIndex and the
                    // other app is launched, so lastIndex only ever holds 0, 1 or 3.
                    if (position == 2) {
                        mTabLayout.setCurrentTab(lastIndex);
                        startFentaLio();
                    } else {
                        lastIndex = position;
                        home_viewpager.setCurrentItem(position);
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        home_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when code moves the pager, skipping page 2 whose tab
                // only launches the other app.
                if (position != 2) {
                    mTabLayout.setCurrentTab(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With four pages, a limit of 4 keeps every fragment alive off screen instead of
        // destroying it.
        home_viewpager.setOffscreenPageLimit(4);
        home_viewpager.setCurrentItem(0);

        // The static collections can still hold data from an earlier instance, so they are emptied
        // before any fetch.
        notReadID.clear();
        appSDKData.clear();
        repeatID.clear();

        pdialog = new ProgressDialog(MainActivity.this);
        pdialog.setTitle("写入套餐");
        pdialog.setMessage("任务正在执行中，请稍候...");
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setIndeterminate(false);
        pdialog.setCancelable(false);
        // Progress runs from 0 to 100; the progress thread's loop ends once progressStatus reaches
        // this maximum.
        pdialog.setMax(100);

        // Only when the channel is ready. A nonzero status extra shows the verification dialog
        // instead of loading plans. It also sets SP_DUOSIMNEWUSER, which makes onResume skip
        // checkDuoSim.
        if (MyApplication.get().getSimChannelOK()) {
            status = getIntent().getIntExtra("status", 0);
            if (status != 0) {
                MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER", true);
                UserVerDialog dialog = new UserVerDialog();
                dialog.setData(status);
                dialog.show(getSupportFragmentManager(), "verDialog");
                status = 0;
            } else {
                getComBoList();
            }
        }
    }

    @Subscribe
    public void change(MainChangeEvent event) {
        if (event != null && event instanceof MainChangeEvent) {
            if (mineFragment != null) {
                mineFragment.setData(null);
                BusManager.getBus().post(new MineChangeEvent());
            }

            if (switchFragment != null) {
                switchFragment.setData(null);
                BusManager.getBus().post(new SwitchChangeEvent());
            }

            if (MyApplication.get().getSimChannelOK()) {
                getComBoList();
            }
        }
    }

    /**
     * 获取套餐列表并刷新界面
     */
    public void getComBoList() {
        // These keys are written by checkDuoSim; the ICCID is read too but only passed on to
        // sendMasterId.
        masterid = MyApplication.get().getSpCache().get("SP_MASTERID", null);
        mobileno = MyApplication.get().getSpCache().get("SP_MSISDN", null);
        imsi = MyApplication.get().getSpCache().get("SP_IMSI", null);
        iccid = MyApplication.get().getSpCache().get("SP_ICCID", null);

        // Cleared before every fetch so showCombo rebuilds the lists without duplicate IDs from an
        // earlier load.
        notReadID.clear();
        appSDKData.clear();
        repeatID.clear();

        // ICCID is not required here; only master ID, MSISDN and IMSI must be non-empty.
        if (TextUtils.isEmpty(masterid) || TextUtils.isEmpty(mobileno) || TextUtils.isEmpty(imsi)) {
            showToast("薄膜卡信息读取失败！");
        } else {
            if (NetUtil.isNetworkAvailable(MainActivity.this)) {
                // The cache is dropped only when the server answers code 0; after a failed fetch
                // a later offline call to getComBoCache still shows the saved list.
                showLoading();
                ViseHttp.GET("jk/zs_gettclist.php?")
                        .tag("HTTP_TAG_2")
                        //添加请求参数
                        .addParam("masterid", masterid)
                        .addParam("mobileno", mobileno)
                        .addParam("imsi", imsi)
                        .readTimeOut(10)
                        .writeTimeOut(10)
                        .connectTimeOut(15)
                        .retryCount(1)
                        .retryDelayMillis(1000)
                        .request(new ACallback<DataResult<Object>>() {
                            @Override
                            public void onSuccess(DataResult<Object> dataResult) {
                                hideLoading();
                                if (dataResult == null) {
                                    return;
                                }
                                // Code 0 drops the old cache before looking at the data, so an
                                // empty reply leaves nothing cached. getData is typed Object, so
                                // it is turned back into JSON and parsed as ComBoEntity, and that
                                // same JSON is what gets cached.
                                if (dataResult.getCode() == 0) {
                                    MyApplication.get().getSpCache().remove("SP_DUOSIMDATA");
                                    if (dataResult.getData() != null && !TextUtils.isEmpty(dataResult.getData().toString())) {
                                        try {
                                            Gson gson = GsonUtil.gson();
                                            MyApplication.get().getSpCache().put("SP_DUOSIMDATA", gson.toJson(dataResult.getData()));
                                            LogUtils.e("ComBoEntity==========================--- " + gson.toJson(dataResult.getData()));
                                            Type type = new TypeToken<ComBoEntity>() {
                                            }.getType();
                                            ComBoEntity entity = gson.fromJson(gson.toJson(dataResult.getData()), type);
                                            showCombo(entity);
                                        } catch (Exception e) {
                                            showToast("解析异常！");
                                        }
                                    } else {
                                        // An empty list still reaches showCombo so both fragments
                                        // are reset; with null it stops before building any
                                        // pending list.
                                        showCombo(null);
                                    }
                                } else if (dataResult.getCode() == 11 && dataResult.getMsg().equals("无对应会员信息")) {
                                    sendMasterId(masterid, mobileno, imsi, iccid);
                                } else {
                                    showToast(dataResult.getMsg());
                                }
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                hideLoading();
                                showToast("获取套餐信息失败！");
                            }
                        });
            } else {
                hideLoading();
                getComBoCache();
            }
        }
    }

    private void getComBoCache() {
        // Runs 500 ms later on the UI thread, reading the cache at that time rather than now.
        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                String cachedJson = MyApplication.get().getSpCache().get("SP_DUOSIMDATA", "");
                // Falls to the else branch when the channel is not ready or nothing was cached;
                // both fragments then get null and refresh.
                if (MyApplication.get().getSimChannelOK() && !TextUtils.isEmpty(cachedJson)) {
                    try {
                        LogUtils.e("======================缓存数据" + cachedJson);
                        Gson gson = GsonUtil.gson();
                        Type type = new TypeToken<ComBoEntity>() {
                        }.getType();
                        ComBoEntity entity = gson.fromJson(cachedJson, type);
                        if (mineFragment != null) {
                            mineFragment.setData(entity);
                            BusManager.getBus().post(new MineChangeEvent());
                        }

                        if (switchFragment != null) {
                            switchFragment.setData(entity);
                            BusManager.getBus().post(new SwitchChangeEvent());
                        }
                    } catch (Exception e) {
                        showToast("解析异常！");
                    }
                } else {
                    if (mineFragment != null) {
                        mineFragment.setData(null);
                        BusManager.getBus().post(new MineChangeEvent());
                    }

                    if (switchFragment != null) {
                        switchFragment.setData(null);
                        BusManager.getBus().post(new SwitchChangeEvent());
                    }
                }
            }
        }, 500);
    }

    /**
     * Registers the card identifiers with the server. Status 1 marks an existing user. Statuses 2
     * and 3 mark a new user and show the verification dialog, and that flag stops onResume from
     * calling checkDuoSim. Any other status shows the server message.
     */
    private void sendMasterId(String masterid, String mobileno, String imsi, String iccid) {
        if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
            hideLoading();
            return;
        }

        showLoading();
        // Tag HTTP_TAG_1 lets onDestroy cancel this request.
        ViseHttp.GET("jk/zs_masterid.php?")
                //设置请求的Tag
                .tag("HTTP_TAG_1")
                //添加请求参数
                .addParam("masterid", masterid)
                .addParam("mobileno", mobileno)
                .addParam("imsi", imsi)
                .addParam("iccid", iccid)
                .readTimeOut(10)
                .writeTimeOut(10)
                .connectTimeOut(15)
                .retryCount(1)
                .retryDelayMillis(1000)
                .request(new ACallback<ApiResult<Object>>() {
                    @Override
                    public void onSuccess(ApiResult<Object> dataResult) {
                        hideLoading();
                        if (dataResult == null) {
                            return;
                        }
                        switch (dataResult.getStatus()) {
                            case 1:
                                MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER", false);
                                break;
                            case 2:
                            case 3:
                                MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER", true);
                                status = dataResult.getStatus();
                                UserVerDialog dialog = new UserVerDialog();
                                dialog.setData(status);
                                dialog.show(getSupportFragmentManager(), "verDialog");
                                status = 0;
                                break;
                            default:
                                showToast(dataResult.getMessage());
                                break;
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading();
                        showToast("获取账户信息失败！");
                    }
                });
    }

    /**
     * Both fragments are updated before the null check, so a null entity still clears them. For
     * example, plans A (ts_stats "1", isrepeat 1), B (ts_stats "2") and C (ts_stats "0") give
     * notReadID [A, B] and repeatID [A]. The prompt then warns that 2 plans will replace enabled
     * ones.
     */
    public void showCombo(ComBoEntity comBoEntity) {
        if (switchFragment != null) {
            switchFragment.setData(comBoEntity);
            BusManager.getBus().post(new SwitchChangeEvent());
        }

        if (mineFragment != null) {
            mineFragment.setData(comBoEntity);
            BusManager.getBus().post(new MineChangeEvent());
        }

        if (comBoEntity == null) {
            return;
        }

        List<ComBoEntity.MyNumberEntity> numberList = comBoEntity.getTclist();
        if (numberList != null) {
            for (int i = 0; i < numberList.size(); i++) {
                if (numberList.get(i).getIsrepeat() == 1) {
                    repeatID.add(numberList.get(i).getId());
                }

                if (numberList.get(i).getTs_stats().equals("1") || numberList.get(i).getTs_stats().equals("2")) {
                    notReadID.add(numberList.get(i).getId());
                }
            }
        }
        // The two prompts differ only in the warning about enabled duplicates; confirming either
        // starts the same download.
        if (notReadID.size() > 0) {
            if (repeatID.size() > 0) {
                new SweetAlertDialog.Builder(this).setMessage("您有" + notReadID.size() + "个未写卡的套餐，写卡后会清除掉已启用的同款套餐，是否继续？").setCancelable(false).setPositiveButton("确认",
                        new SweetAlertDialog.OnDialogClickListener() {

                            @Override
                            public void onClick(Dialog dialog, int which) {
                                uploadWriteComBoData();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new SweetAlertDialog.OnDialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            } else {
                new SweetAlertDialog.Builder(this).setMessage("您有" + notReadID.size() + "个未写卡的套餐，是否写卡？").setCancelable(false).setPositiveButton("确认",
                        new SweetAlertDialog.OnDialogClickListener() {

                            @Override
                            public void onClick(Dialog dialog, int which) {
                                uploadWriteComBoData();
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new SweetAlertDialog.OnDialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * 下载所有未写卡套餐的数据
     */
    public void uploadWriteComBoData() {
        // Fires one download per pending ID at the same time. Writing starts inside getComBoData's
        // callback once the last of them has been stored.
        if (notReadID != null) {
            showLoading();
            for (String tcID : notReadID) {
                getComBoData(tcID);
            }
        }
    }

    /**
     * Adds comBoId to the pending list if absent, then downloads every pending ID again. With an
     * empty list and ID X, one request for X is sent.
     */
    public void uploadWriteComBoData(String comBoId) {
        if (notReadID != null) {
            showLoading();

            if (!notReadID.contains(comBoId)) {
                notReadID.add(comBoId);
            }

            for (String tcID : notReadID) {
                getComBoData(tcID);
            }
        }
    }

    /**
     * 下载套餐写卡数据
     *
     * @param tcid 套餐ID
     */
    private void getComBoData(String tcid) {
        // Uses the identifiers loaded by getComBoList, so an empty field here means the list was
        // never loaded or the card data was missing.
        if (TextUtils.isEmpty(masterid) || TextUtils.isEmpty(mobileno) || TextUtils.isEmpty(imsi) || TextUtils.isEmpty(tcid)) {
            showToast("薄膜卡信息读取失败！");
            hideLoading();
        } else {
            if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
                hideLoading();
                return;
            }

            // Tag HTTP_TAG_3 lets onDestroy cancel pending downloads.
            ViseHttp.GET("jk/zs_setmeal.php?")
                    //设置请求的Tag
                    .tag("HTTP_TAG_3")
                    .addParam("masterid", masterid)
                    .addParam("mobileno", mobileno)
                    .addParam("imsi", imsi)
                    .addParam("tcid", tcid)
                    .readTimeOut(10)
                    .writeTimeOut(10)
                    .connectTimeOut(15)
                    .retryCount(1)
                    .retryDelayMillis(1000)
                    .request(new ACallback<DataResult<RdMessage>>() {
                        @Override
                        public void onSuccess(DataResult<RdMessage> dataResult) {
                            hideLoading();
                            if (dataResult == null) {
                                return;
                            }
                            if (dataResult.getCode() == 0) {
                                if (dataResult.getData() != null) {
                                    // Only the first RdMessageOut's data is kept, stored under its
                                    // plan ID.
                                    String appSDKData = dataResult.getData().getRdMessageOuts().get(0).getAppSDKData();
                                    MainActivity.appSDKData.put(tcid, appSDKData);

                                    // Writing starts when the map holds one entry per pending ID;
                                    // with 3 pending IDs, the third successful reply makes 3 == 3.
                                    // If any download fails or returns a nonzero code, the counts
                                    // never match and this batch is not written.
                                    if (notReadID.size() == MainActivity.appSDKData.size()) {
                                        progressStatus = 0;
                                        // Message 0 is queued before the dialog shows and runs
                                        // after this callback returns, still on the main thread.
                                        handler.sendEmptyMessage(0);
                                        pdialog.show();
                                        progressThread = new Thread() {
                                            @Override
                                            public void run() {
                                                while (progressStatus < 100) {
                                                    // The tick cap is 100 / (pending + 1) with integer
                                                    // division. With 3 pending it is 25, so progress
                                                    // rises about one point every 100 ms to 25, then the
                                                    // loop spins without ticking. Each written plan
                                                    // shrinks the list, so with 2 left the cap rises to
                                                    // 33.
                                                    if (progressStatus < (100 / (notReadID.size() + 1))) {
                                                        handler.sendEmptyMessage(2);
                                                        try {
                                                            sleep(100);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                // Reached only after progressStatus is set to 100 by
                                                // message 1 or by the final successful report.
                                                if (progressStatus >= 100) {
                                                    if (pdialog != null && pdialog.isShowing()) {
                                                        pdialog.dismiss();
                                                    }
                                                }
                                            }
                                        };
                                        progressThread.start();
                                    }
                                }
                            } else {
                                showToast(dataResult.getMsg());
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            hideLoading();
                            showToast("下载套餐数据失败！");
                        }
                    });
        }
    }

    /**
     * 写入套餐下载数据
     * function: 先判断SIM卡是否可用，读取数据写入卡内
     *
     * @param tcid         套餐ID
     * @param downloadData 写入数据
     */
    public void writeDownloadData(String tcid, String downloadData) {
        // Checks that the card channel is usable, then sends the APDUs parsed from the plan data.
        // A successful write is reported to the server, which continues the chain. A failure at
        // either step sends message 1 to stop progress and ask about retrying.
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(boolean isOK) {
                if (isOK) {
                    api.sendDownloadData(parsingDownloadData(downloadData), true, new DownloadCallback() {
                        @Override
                        public void downloadCallback(boolean result, String reason) {
                            if (result) {
                                LogUtils.e("writeDownloadData--- " + "\n" + reason + "\n");
                                if (!TextUtils.isEmpty(masterid) || !TextUtils.isEmpty(mobileno) || !TextUtils.isEmpty(imsi)) {
                                    // 写卡结果的最后两位作为写卡状态上报
                                    String res = reason.substring(reason.length() - 2, reason.length());
                                    sendComBoDataStats(masterid, mobileno, imsi, res, tcid);
                                }
                            } else {
                                showToast("写卡失败，未获取到薄膜卡相关信息，请清除数据后重试！");
                                handler.sendEmptyMessage(1);
                            }
                        }
                    });
                } else {
                    showToast("薄膜卡检查失败！");
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * 上传已写入完成的套餐数据标记
     *
     * @param MasterId  主SIM卡序列号
     * @param MsisdnNo  主SIM卡手机号
     * @param IMSI      主SIM卡IMSI
     * @param Stats     写卡的套餐状态
     * @param comBoId   套餐ID
     */
    public void sendComBoDataStats(String MasterId, String MsisdnNo, String IMSI, String Stats, String comBoId) {
        // Without a network, or when the report fails, case 1 closes the progress dialog and asks
        // whether to continue; the ID stays pending.
        if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
            hideLoading();
            handler.sendEmptyMessage(1);
            return;
        }

        // Tag HTTP_TAG_4 lets onDestroy cancel this report.
        ViseHttp.GET("jk/zs_writeover.php?")
                //设置请求的Tag
                .tag("HTTP_TAG_4")
                .addParam("masterid", MasterId)
                .addParam("mobileno", MsisdnNo)
                .addParam("imsi", IMSI)
                .addParam("stats", Stats)
                .addParam("tcid", comBoId)
                .readTimeOut(10)
                .writeTimeOut(10)
                .connectTimeOut(15)
                .retryCount(1)
                .retryDelayMillis(1000)
                .request(new ACallback<DataResult>() {
                    @Override
                    public void onSuccess(DataResult dataResult) {
                        hideLoading();
                        if (dataResult == null) {
                            return;
                        }
                        // Only code 0 with data removes the plan from both the map and the pending
                        // list and moves on. A nonzero code or a failed request leaves the plan
                        // pending and sends message 1.
                        if (dataResult.getCode() == 0) {
                            if (dataResult.getData() != null) {
                                appSDKData.remove(comBoId);
                                notReadID.remove(comBoId);
                                if (notReadID.size() > 0) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    // lets the progress thread end and close the progress dialog
                                    progressStatus = 100;
                                    showToast("套餐写入成功！");
                                    // Reloads the list so the fragments show the newly written
                                    // plans and the pending lists are rebuilt from the server.
                                    getComBoList();
                                }
                            }
                        } else {
                            showToast(dataResult.getMsg());
                            handler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading();
                        showToast("套餐写入失败！");
                        handler.sendEmptyMessage(1);
                    }
                });
    }


    /**
     * Launches the other app by package name when it is installed, otherwise only shows a toast.
     */
    private void startFentaLio() {
        if (isPkgInstalled("io.dcloud.H548D15B7")) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("io.dcloud.H548D15B7");
            startActivity(intent);
        } else {
            showToast("检查到您手机没有安装星途膜卡，请安装后使用该功能！");
        }
    }


    private boolean isPkgInstalled(String pkgName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, leaving
            // packageInfo null and the method returning false.
            packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //已安装返回true
        return packageInfo != null;
    }

    /**
     * Reads the card state through the SIM channel and stores the identifiers getComBoList needs.
     * getComBoList runs in every branch and works from whatever identifiers the cache holds at
     * that point.
     */
    protected void checkDuoSim() {
        showLoading();
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(boolean isOK) {
                if (isOK) {
                    api.getKingInfo(new SimChannelApi.KingInfoCallback() {
                        @Override
                        public void OnKingInfoCallback(KingInfo kingInfo) {
                            hideLoading();

                            // The slot in use is kept on the application object for other screens
                            // to read.
                            int usedSlot = kingInfo.getCardInfo().getCurrentUsedSlot();
                            MyApplication.get().setCurrentUsedSlot(usedSlot);
                            SlotInfo lastSlotInfo = kingInfo.getLastSlotInfo();
                            if (lastSlotInfo != null) {
                                String mMsisdn = lastSlotInfo.getMSISDN();
                                if (TextUtils.isEmpty(mMsisdn) && !TextUtils.isEmpty(lastSlotInfo.getIMSI())) {
                                    // With no MSISDN but an IMSI present, the IMSI reversed
                                    // character by character is stored instead; "12345" becomes
                                    // "54321".
                                    mMsisdn = new StringBuffer(lastSlotInfo.getIMSI()).reverse().toString();
                                }
                                MyApplication.get().getSpCache().put("SP_MASTERID", kingInfo.getMasterId());
                                MyApplication.get().getSpCache().put("SP_IMSI", lastSlotInfo.getIMSI());
                                MyApplication.get().getSpCache().put("SP_MSISDN", mMsisdn);

                                // If any of the three values is empty, the whole preference cache
                                // is cleared, including cached plans and the new-user flag, and
                                // the channel is marked not ready. getComBoList then finds empty
                                // identifiers and only shows its toast.
                                if (TextUtils.isEmpty(kingInfo.getMasterId()) || TextUtils.isEmpty(mMsisdn) || TextUtils.isEmpty(lastSlotInfo.getIMSI())) {
                                    MyApplication.get().getSpCache().clear();
                                    showToast("未获取到薄膜卡信息，请检查是否正确安装.....");
                                    MyApplication.get().setSimChannelOK(false);
                                }
                            } else {
                                showToast("未获取到薄膜卡信息，请检查是否正确安装.....");
                                MyApplication.get().setSimChannelOK(false);
                            }
                            getComBoList();
                        }
                    });
                } else {
                    MyApplication.get().setSimChannelOK(false);
                    showToast("未获取到薄膜卡信息，请检查是否正确安装.....");
                    getComBoList();
                }
            }
        });
    }

    /**
     * 解析套餐下载数据中的APDU指令
     */
    protected List<byte[]> parsingDownloadData(String json) {
        List<byte[]> results = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray sms = jsonObject.getJSONArray("sms");
            if (null != sms) {
                for (int n = 0; n < sms.length(); n++) {
                    JSONObject smsJsonObject = sms.getJSONObject(n);
                    if (null != smsJsonObject) {
                        JSONArray content = smsJsonObject.getJSONArray("content");
                        if (null != content) {
                            for (int m = 0; m < content.length(); m++) {
                                JSONObject contentJsonObject = content.getJSONObject(m);
                                if (null != contentJsonObject) {
                                    String apdu = contentJsonObject.optString("apdu");
                                    byte[] bytes = Base64.decode(apdu, Base64.DEFAULT);
                                    LogUtils.e("========Msg====" + bytes);
                                    results.add(bytes);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    @Override
    protected void processClick(View v) {

    }

    /**
     * Pages and titles come straight from mFragments and mTitles, so both must keep the same
     * length and order.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    protected void onResume() {
        // Runs checkDuoSim only when the app comes back after onStop marked it inactive. It is
        // skipped during a switch, while isClearCache is set, and while the new-user flag is set.
        if (!isActive) {
            isActive = true;
            if (!MyApplication.get().isSwitch() && !isClearCache && !MyApplication.get().getSpCache().get("SP_DUOSIMNEWUSER", false)) {
                checkDuoSim();
            }
            LogUtils.e("程序从后台唤醒");
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Marks the activity inactive only when the whole app has left the foreground, so moving
        // between this app's own screens does not re-run checkDuoSim on return.
        if (!isAppOnForeground()) {
            isActive = false;
            LogUtils.e("程序进入后台");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each tag belongs to one endpoint (member lookup, plan list, plan data, write report), so
        // every request still in flight is cancelled before the channel is closed.
        ViseHttp.cancelTag("HTTP_TAG_1");
        ViseHttp.cancelTag("HTTP_TAG_2");
        ViseHttp.cancelTag("HTTP_TAG_3");
        ViseHttp.cancelTag("HTTP_TAG_4");
        MyApplication.get().closeChannel();
    }
}
