/*
 * Shows a modal dialog that binds a phone number to identifiers held in the app's shared cache, in
 * two steps. The send button requests a verification code over HTTP and starts a 60-step countdown
 * on that button. The submit button compares the typed code with the code kept from that reply,
 * then sends the bind request. The reply stored in verCodeBean gates bindUser, so a send must
 * succeed before a submit can go through. Bind status 1 posts MainChangeEvent, clears the new-user
 * flag and closes the dialog; status 2 or 3 opens UserPWDialog with a different mode string.
 */
package com.fentalio.simaid.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.api.ApiResult;
import com.fentalio.simaid.bean.VerCodeBean;
import com.fentalio.simaid.model.MainChangeEvent;
import com.fentalio.simaid.ui.base.BaseDialogFragment;
import com.fentalio.simaid.utils.NetUtil;
import com.fentalio.simaid.utils.RxHelper;
import com.fentalio.simaid.utils.ToastUtils;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import io.reactivex.subscribers.DisposableSubscriber;

public class UserVerDialog extends BaseDialogFragment implements View.OnClickListener {

    private EditText dialog_phone;
    private EditText dialog_ver;
    private TextView dialog_ver_send;
    private TextView dialog_submit;

    /**
     * Countdown subscription for the send button; it is replaced on each successful send and
     * disposed in onDestroy so that ticks stop writing to the button after the dialog is
     * destroyed.
     */
    private DisposableSubscriber disposableSubscriber;

    /**
     * Last successful code reply, holding both the code and the phone it was sent to; it stays
     * null until a send succeeds, and bindUser treats null as not yet verified.
     */
    private VerCodeBean verCodeBean;

    /**
     * Sent unchanged as the "status" query parameter of the bind request; it stays 0 unless
     * setData is called before the user submits.
     */
    private int status = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NORMAL,R.style.dialog_fragment);
    }

    public void setData(int status) {
        this.status = status;
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.layout_user_dialog;
    }

    @Override
    protected void initViews(View rootView) {
        // Makes the window background transparent so only the inflated layout's own background
        // shows around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setWindowAnimations(R.style.user_popwindow);
        // Consuming the back key means back cannot close the dialog; with outside touches also
        // disabled, this class closes it only through dismiss after a successful bind.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog_phone = rootView.findViewById(R.id.dialog_phone);
        dialog_ver = rootView.findViewById(R.id.dialog_ver);
        dialog_ver_send = rootView.findViewById(R.id.dialog_ver_send);
        dialog_submit = rootView.findViewById(R.id.dialog_submit);
        // Both buttons route to onClick, which switches on the view id.
        dialog_ver_send.setOnClickListener(this);
        dialog_submit.setOnClickListener(this);
    }

    @Override
    protected int setGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int setWidth() {
        // Returning 0 for both width and height makes BaseDialogFragment skip setLayout, so the
        // size set in the layout applies.
        return 0;
    }

    @Override
    protected int setHeight() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_ver_send:
                // Only emptiness is checked here; the number's format is not checked before the
                // request is sent.
                if (TextUtils.isEmpty(dialog_phone.getText().toString())) {
                    ToastUtils.showToast("手机号码不能为空！");
                } else {
                    sendVerCode();
                }
                break;
            case R.id.dialog_submit:
                // This notice is shown first, and bindUser may then show its own rejection toast
                // if one of its checks fails.
                ToastUtils.showToast("正在绑定，请稍候操作！");
                bindUser();
                break;
        }
    }

    private void sendVerCode() {
        if (!NetUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showToast("网络连接失败");
            return;
        }
        // Requests the code with the phone as a query parameter: 10 s read and write timeouts, 15
        // s connect timeout, and one retry after 1000 ms; the HTTP_TAG_5 tag lets onDestroy cancel
        // it.
        ViseHttp.GET("jk/reg_yzm.php?")
                .tag("HTTP_TAG_5")
                .addParam("phone",dialog_phone.getText().toString())
                .readTimeOut(10)
                .writeTimeOut(10)
                .connectTimeOut(15)
                .retryCount(1)
                .retryDelayMillis(1000)
                .request(new ACallback<ApiResult<VerCodeBean>>() {
                    @Override
                    public void onSuccess(ApiResult<VerCodeBean> data) {
                        // A null reply is ignored silently: there is no toast, and no countdown
                        // starts.
                        if (data==null){
                            return;
                        }
                        // Only status 1 counts as sent; any other status, or a transport failure,
                        // shows the same failure toast and leaves any earlier verCodeBean in
                        // place.
                        if (data.getStatus()==1){//请求成功
                            verCodeBean = data.getData();
                            ToastUtils.showToast("验证码发送成功！");
                            // The countdown writes to dialog_ver_send, so it starts only if
                            // initViews has bound that view.
                            if (dialog_ver_send!=null){
                                secondCode();
                            }
                        }else{
                            ToastUtils.showToast("验证码发送失败！");
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ToastUtils.showToast("验证码发送失败！");
                    }
                });
    }

    private void bindUser() {
        // The checks run in this order: a code was received, a code was typed, the typed code
        // equals the received one, and the network is up. The first failure shows a toast and
        // returns before the submit button is disabled.
        if (verCodeBean == null) {
            ToastUtils.showToast("验证码未验证！");
            return;
        }
        if (TextUtils.isEmpty(dialog_ver.getText().toString())) {
            ToastUtils.showToast("验证码不能为空！");
            return;
        }
        if (!dialog_ver.getText().toString().equals(verCodeBean.getYzmcode())) {
            ToastUtils.showToast("验证码错误，请重新获取！");
            return;
        }
        if (!NetUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showToast("网络连接失败");
            return;
        }

        // Submit stays disabled while the request runs; every path below that ends the attempt
        // re-enables it, except status 1, which dismisses the dialog.
        dialog_submit.setClickable(false);
        // masterid, msisdn and imsi are required below, while iccid is read the same way but is
        // sent even when it is null or empty.
        String masterid = MyApplication.get().getSpCache().get("SP_MASTERID",null);
        String msisdn = MyApplication.get().getSpCache().get("SP_MSISDN",null);
        String imsi = MyApplication.get().getSpCache().get("SP_IMSI",null);
        String iccid = MyApplication.get().getSpCache().get("SP_ICCID",null);
        if (TextUtils.isEmpty(masterid) || TextUtils.isEmpty(msisdn) || TextUtils.isEmpty(imsi)) {
            // If any required identifier is missing, the whole cache is cleared, not just these
            // keys, and the user is asked to restart.
            MyApplication.get().getSpCache().clear();
            dialog_submit.setClickable(true);
            ToastUtils.showToast("获取薄膜卡信息失败，请重启应用！");
        } else {
            // The phone field must still match the phone the code was sent to. For example, a code
            // sent to one number followed by editing the field to another number is rejected with
            // the code-error toast.
            if (verCodeBean != null && verCodeBean.getPhone().equals(dialog_phone.getText().toString())) {
                // The bind request carries the phone, status as a decimal string and the card
                // identifiers, with the same timeouts and retry as the send request; it is tagged
                // HTTP_TAG_6 for cancellation.
                ViseHttp.GET("jk/zs_creatuser.php?").tag("HTTP_TAG_6")
                        .addParam("phone",dialog_phone.getText().toString())
                        .addParam("status",status+"")
                        .addParam("masterid",masterid)
                        .addParam("mobileno",msisdn)
                        .addParam("imsi",imsi)
                        .addParam("iccid",iccid)
                        .readTimeOut(10)
                        .writeTimeOut(10)
                        .connectTimeOut(15)
                        .retryCount(1)
                        .retryDelayMillis(1000)
                        .request(new ACallback<ApiResult<String>>() {
                            @Override
                            public void onSuccess(ApiResult<String> data) {
                                if (data==null){
                                    return;
                                }
                                // On success, subscribers to MainChangeEvent are notified and the
                                // cache flag is set to false before the dialog closes.
                                if (data.getStatus()==1){//绑定成功
                                    ToastUtils.showToast("绑定成功！");
                                    BusManager.getBus().post(new MainChangeEvent());
                                    MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER",false);
                                    dismiss();
                                }else if (data.getStatus()==2){//返回设置密码界面
                                    dialog_submit.setClickable(true);
                                    UserPWDialog userPWDialog = new UserPWDialog();
                                    userPWDialog.setData(dialog_phone.getText().toString(),"gl");
                                    userPWDialog.show(getActivity().getSupportFragmentManager(),"pwDialog");
                                }else if (data.getStatus()==3){//返回设置密码界面
                                    dialog_submit.setClickable(true);
                                    UserPWDialog userPWDialog = new UserPWDialog();
                                    userPWDialog.setData(dialog_phone.getText().toString(),"th");
                                    userPWDialog.show(getActivity().getSupportFragmentManager(),"pwDialog");
                                }else{
                                    dialog_submit.setClickable(true);
                                    // Any other status shows the message text taken from the
                                    // reply.
                                    ToastUtils.showToast(data.getMessage());
                                }
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                dialog_submit.setClickable(true);
                                ToastUtils.showToast("绑定失败！");
                            }
                        });
            } else {
                dialog_submit.setClickable(true);
                ToastUtils.showToast("验证码错误，请重新获取！");
            }
        }
    }

    private void secondCode() {
        // Any running countdown is disposed first, so two timers never write the button text at
        // the same time.
        if (disposableSubscriber != null && !disposableSubscriber.isDisposed()) {
            disposableSubscriber.dispose();
        }
        disposableSubscriber = null;
        // Each tick disables the button and shows the value with an "s" suffix, for example 42
        // becomes "42s". Completion or an error restores the text "发送" and makes the button
        // clickable again.
        disposableSubscriber = RxHelper.countdown(60).subscribeWith(new DisposableSubscriber<Integer>() {
            @Override
            public void onComplete() {
                dialog_ver_send.setClickable(true);
                dialog_ver_send.setText("发送");
            }

            @Override
            public void onError(Throwable throwable) {
                dialog_ver_send.setClickable(true);
                dialog_ver_send.setText("发送");
            }

            @Override
            public void onNext(Integer seconds) {
                dialog_ver_send.setClickable(false);
                dialog_ver_send.setText(seconds + "s");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the countdown and cancelling both request tags stops pending work from calling
        // back into this dialog after it is destroyed.
        if (disposableSubscriber != null && !disposableSubscriber.isDisposed()) {
            disposableSubscriber.dispose();
        }

        ViseHttp.cancelTag("HTTP_TAG_5");
        ViseHttp.cancelTag("HTTP_TAG_6");

    }
}
