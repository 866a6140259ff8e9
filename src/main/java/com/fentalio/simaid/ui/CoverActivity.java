/*
 * Decides at startup whether the SIM card's identity must be read and registered before
 * MainActivity opens. bindEvent first tries the master id, MSISDN, IMSI and ICCID cached by an
 * earlier run. If the cache lacks any of the first three, it clears the cache and reads the card
 * in two stages: the duosim2 channel supplies the ICCID, then the duosim3 channel reports support
 * and supplies the master id and last slot's IMSI and MSISDN. The values are sent to the server
 * through sendMasterId while the user still counts as new. The branches end by opening
 * MainActivity with a "status" extra: 0 through gotoActivity, or the server's 2 or 3.
 */
package com.fentalio.simaid.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.api.ApiResult;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.utils.LogUtils;
import com.fentalio.simaid.utils.NetUtil;
import com.lanbemex.duosim2.KingInfo;
import com.lanbemex.duosim3.SimChannelApi;
import com.lanbemex.duosim3.SlotInfo;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

public class CoverActivity extends BaseActivity {

    private final int REQUEST_CODE_PERMISSIONS = 100010;
    /**
     * duosim2 channel, used only to read the ICCID; it is closed before the duosim3 stage starts
     * and again in onDestroy.
     */
    private com.lanbemex.duosim2.SimChannelApi api2;
    /**
     * duosim3 channel returned by MyApplication in checkSim1 and used by showDuoSimInfo to read
     * the card info.
     */
    private SimChannelApi api;
    /**
     * Identity values loaded from the cache or read from the card; sendMasterId receives them as
     * arguments.
     */
    private String masterid, mobileno, imsi, iccid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag only exists from KitKat on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cover);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    protected void bindEvent() {
        // These keys are written by showDuoSimInfo and checkSim on an earlier run, so a fresh
        // install takes the else branch and reads the card.
        masterid = MyApplication.get().getSpCache().get("SP_MASTERID", null);
        mobileno = MyApplication.get().getSpCache().get("SP_MSISDN", null);
        imsi = MyApplication.get().getSpCache().get("SP_IMSI", null);
        iccid = MyApplication.get().getSpCache().get("SP_ICCID", null);
        // The ICCID is not required here; only master id, MSISDN and IMSI must be non-empty to
        // trust the cache.
        if(!TextUtils.isEmpty(masterid) && !TextUtils.isEmpty(mobileno) && !TextUtils.isEmpty(imsi)){
            // Defaults to true, so a missing flag counts as a new user; it becomes false only
            // after the server answers status 1, here or in UserPWDialog.
            Boolean IS_NEWUSER =  MyApplication.get().getSpCache().get("SP_DUOSIMNEWUSER",true);
            if(IS_NEWUSER){
                sendMasterId(masterid, mobileno, imsi, iccid);
            }else{
                gotoActivity();
            }
        }else{
            // clear() wipes the whole cache, including the new-user flag, so a partly filled cache
            // never mixes with freshly read values.
            MyApplication.get().getSpCache().clear();
            // An exception thrown while checkSim runs still sends the user on to MainActivity with
            // status 0 after a toast.
            try {
                checkSim();
            }catch (Exception e){
                showToast("薄膜卡检查失败！");
                gotoActivity();
            }
        }
    }


    private void checkSim(){
        showLoading();
        showToast("正在检查薄膜卡......");
        // Closes any earlier duosim2 instance so only one is open and its callbacks cannot fire
        // twice.
        if(api2 != null){
            api2.close();
            api2 = null;
        }

        api2 = new com.lanbemex.duosim2.SimChannelApi(this);
        api2.setOnSimReady(new com.lanbemex.duosim2.SimChannelApi.SimReady() {
            @Override
            public void simReady(boolean ready) {
                if(ready){
                    api2.getKingInfo(new com.lanbemex.duosim2.SimChannelApi.KingInfoResponse() {
                        @Override
                        public void kingInfoResponse(KingInfo kingInfo) {
                            // A null KingInfo is treated the same as a card that never became
                            // ready: the channel is marked unusable and status 0 is used.
                            if(kingInfo != null){
                                iccid = kingInfo.getICCID();
                                LogUtils.e("====================iccid....."+iccid);
                                // The ICCID is cached right away so UserPWDialog can send it
                                // later.
                                MyApplication.get().getSpCache().put("SP_ICCID", iccid);
                                checkSim1();
                            }else{
                                hideLoading();
                                MyApplication.get().setSimChannelOK(false);
                                showToast("Can't support.....");
                                gotoActivity();
                            }
                        }
                    });
                }else{
                    hideLoading();
                    MyApplication.get().setSimChannelOK(false);
                    showToast("Can't support.....");
                    gotoActivity();
                }
            }
        });
        // Starts the check; the outcome arrives later through simReady.
        api2.checkDuoSim();
    }

    private void checkSim1(){
        // The duosim2 channel is closed before the duosim3 channel is requested, so the two are
        // never open together.
        if(api2 != null){
            api2.close();
            api2 = null;
        }
        showLoading();
        // The returned api is only used once isSupported reports true, by showDuoSimInfo.
        api = MyApplication.get().getSCSupportedApi(new SimChannelApi.SCSupported() {
            @Override
            public void isSupported(boolean isOK) {
                hideLoading();
                if(isOK){
                    LogUtils.e("Supported Smart Card API");
                    MyApplication.get().setSimChannelOK(true);
                    showDuoSimInfo();
                }else{
                    MyApplication.get().setSimChannelOK(false);
                    showToast("Can't support.....");
                    gotoActivity();
                    LogUtils.e("Can't support.....");
                }
            }
        });

    }

    private void showDuoSimInfo(){
        showLoading();
        api.getKingInfo(new SimChannelApi.KingInfoCallback(){
            @Override
            public void OnKingInfoCallback(com.lanbemex.duosim3.KingInfo kingInfo) {
                hideLoading();
                LogUtils.e("CardInfo===============" + kingInfo.getCardInfo() + "\n");
                LogUtils.e("LastSlotInfo==================" + kingInfo.getLastSlotInfo() +"\n");
                LogUtils.e("MasterId=====================" + kingInfo.getMasterId() +"\n");
                // The slot currently in use is stored on the application object, while the
                // identity below comes from the last slot info.
                MyApplication.get().setCurrentUsedSlot(kingInfo.getCardInfo().getCurrentUsedSlot());
                masterid = kingInfo.getMasterId();
                LogUtils.e( "Current King IMSI:==================" + kingInfo.getCurrentImsi() + "\n");
                SlotInfo slotInfo = kingInfo.getLastSlotInfo();
                if(slotInfo != null){
                    LogUtils.e("slotInfo===============" + slotInfo.toString() + "\n");
                    LogUtils.e("Last Slot IMSI:===============" + slotInfo.getIMSI() + "\n");
                    LogUtils.e( "Last Slot MSISDN:===================" + slotInfo.getMSISDN() + "\n");
                    mobileno = slotInfo.getMSISDN();
                    imsi = slotInfo.getIMSI();
                    // no MSISDN on the slot: use the reversed IMSI instead
                    if(TextUtils.isEmpty(mobileno) && !TextUtils.isEmpty(imsi)){
                        // For example an IMSI of "123456" with no MSISDN gives a mobileno of
                        // "654321".
                        mobileno = new StringBuffer(imsi).reverse().toString();
                    }
                    // The values are cached before the emptiness check; if any is empty the else
                    // branch clears the cache again.
                    MyApplication.get().getSpCache().put("SP_MASTERID", masterid);
                    MyApplication.get().getSpCache().put("SP_MSISDN", mobileno);
                    MyApplication.get().getSpCache().put("SP_IMSI", imsi);
                    if(!TextUtils.isEmpty(masterid) && !TextUtils.isEmpty(mobileno) && !TextUtils.isEmpty(imsi)){
                        sendMasterId(masterid, mobileno, imsi, iccid);
                    }else{
                        MyApplication.get().getSpCache().clear();
                        showToast("slotInfo is null.....");
                        MyApplication.get().setSimChannelOK(false);
                        gotoActivity();
                    }
                }else{
                    showToast("slotInfo is null.....");
                    MyApplication.get().setSimChannelOK(false);
                    gotoActivity();
                }
            }
        });
    }

    private void sendMasterId(String masterid, String mobileno, String imsi, String iccid){
        // Without a network the registration is skipped and the new-user flag stays true, so the
        // next launch tries again.
        if (!NetUtil.isNetworkAvailable(this)) {
            hideLoading();
            gotoActivity();
            return;
        }
        showLoading();
        // The request is tagged so onDestroy can cancel it; it retries once after 1000 ms, with 10
        // s read and write and 15 s connect timeouts.
        ViseHttp.GET("jk/zs_masterid.php?")
                .tag("HTTP_TAG_1")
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
                    public void onSuccess(ApiResult<Object> result) {
                        hideLoading();
                        // Status 1 marks the user as registered and opens status 0; 2 or 3 are
                        // passed to MainActivity; any other status shows the server message and
                        // opens status 0.
                        if (result == null) {
                            gotoActivity();
                            return;
                        } else if (result.getStatus() == 1) {
                            MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER", false);
                            gotoActivity();
                        } else if(result.getStatus() == 2 || result.getStatus() == 3){
                            // Unlike gotoActivity this opens MainActivity immediately, without the
                            // 500 ms delay.
                            Bundle bundle = new Bundle();
                            bundle.putInt("status", result.getStatus());
                            Intent intent = new Intent(CoverActivity.this, MainActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            showToast(result.getMessage());
                            gotoActivity();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading();
                        showToast("连接服务器失败！");
                        gotoActivity();
                    }
                });
    }

    private void gotoActivity(){
        // Starts MainActivity with status 0 after 500 ms on the UI thread and then finishes this
        // activity, so it is dropped from the back stack.
        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("status", 0);
                Intent intent = new Intent(CoverActivity.this, MainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                CoverActivity.this.finish();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the duosim2 channel if the activity dies mid-check and cancels any pending
        // registration request.
        if(api2 != null){
            api2.close();
            api2 = null;
        }
        ViseHttp.cancelTag("HTTP_TAG_1");
    }
}
