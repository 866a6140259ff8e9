/*
 * Confirmation dialog that binds an account, identified by a phone number, to the SIM card whose
 * identity CoverActivity cached. In "th" mode it asks for a password to replace an earlier card
 * binding; otherwise it only confirms linking. Submitting validates input, reads master id,
 * MSISDN, IMSI and ICCID from the cache and sends them with the phone to the server. A status 1
 * reply posts MainChangeEvent, clears the new-user flag and closes both this dialog and the
 * fragment tagged "verDialog". The back key and touches outside are blocked, so only the two
 * buttons close the dialog.
 */
package com.fentalio.simaid.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.api.ApiResult;
import com.fentalio.simaid.model.MainChangeEvent;
import com.fentalio.simaid.ui.base.BaseDialogFragment;
import com.fentalio.simaid.utils.NetUtil;
import com.fentalio.simaid.utils.ToastUtils;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

public class UserPWDialog extends BaseDialogFragment implements View.OnClickListener{

    /**
     * types "th" selects replace mode; initViews and bindUser call equals on it, so it must be
     * non-null before the dialog is shown.
     */
    private String phone, types;
    private TextView dialog_cancle, dialog_submit, dialog_hint;
    private EditText dialog_pw;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read back here so a dialog the framework recreates keeps its phone and
        // types.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_fragment);
        // a dialog the framework recreates gets its data back from the arguments
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            types = getArguments().getString("types");
        }
    }

    /**
     * Call before showing: values go to the fields for immediate use and to the arguments for
     * recreation.
     */
    public void setData(String phone, String types){
        this.phone = phone;
        this.types = types;
        Bundle args = new Bundle();
        args.putString("phone", phone);
        args.putString("types", types);
        setArguments(args);
    }

    @Override
    protected int setGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int attachLayoutRes() {
        return R.layout.layout_user_pw_dialog;
    }

    @Override
    protected void initViews(View view) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setWindowAnimations(R.style.user_popwindow);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so back never dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        dialog_hint = view.findViewById(R.id.dialog_hint);
        dialog_pw = view.findViewById(R.id.dialog_pw);
        dialog_cancle = view.findViewById(R.id.dialog_cancle);
        dialog_submit = view.findViewById(R.id.dialog_submit);
        if(types.equals("th")){
            dialog_pw.setVisibility(View.VISIBLE);
            dialog_hint.setText("您输入的账户已经关联过薄膜卡，是否输入密码，替换成新的薄膜卡？");
        }else{
            dialog_pw.setVisibility(View.GONE);
            dialog_hint.setText("您输入的账户未关联过薄膜卡，是否进行关联!");
        }
        dialog_cancle.setOnClickListener(this);
        dialog_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialog_cancle:
                dismiss();
                break;
            case R.id.dialog_submit:
                ToastUtils.showToast("正在绑定，请稍候操作！");
                // Submit is disabled to block a second request; each validation, network and
                // failure branch enables it again.
                dialog_submit.setClickable(false);
                bindUser();
                break;
            default:
                break;
        }
    }

    @Override
    protected int setWidth() {
        return 0;
    }

    @Override
    protected int setHeight() {
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending bind request when the dialog is destroyed.
        ViseHttp.cancelTag("HTTP_TAG_7");
    }

    private void bindUser(){
        // In non-"th" mode no password field is shown and this fixed value is sent.
        String password = "123";
        if(types.equals("th")){
            if(TextUtils.isEmpty(dialog_pw.getText().toString())){
                ToastUtils.showToast("密码不能为空！");
                dialog_submit.setClickable(true);
                return;
            }else if(dialog_pw.getText().toString().length() < 6){
                ToastUtils.showToast("密码长度不能小于六位！");
                dialog_submit.setClickable(true);
                return;
            }else{
                password = dialog_pw.getText().toString();
            }
        }

        if (!NetUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showToast("网络连接失败");
            dialog_submit.setClickable(true);
            return;
        }
        // These values come from the cache that CoverActivity fills after reading the card.
        String masterid = MyApplication.get().getSpCache().get("SP_MASTERID", null);
        String mobileno = MyApplication.get().getSpCache().get("SP_MSISDN", null);
        String imsi = MyApplication.get().getSpCache().get("SP_IMSI", null);
        String iccid = MyApplication.get().getSpCache().get("SP_ICCID", null);
        // The same rule as CoverActivity: the ICCID may be empty, the other three may not.
        if(!TextUtils.isEmpty(masterid) && !TextUtils.isEmpty(mobileno) && !TextUtils.isEmpty(imsi)){
            ViseHttp.GET("jk/zs_gluser.php?")
                    .tag("HTTP_TAG_7")
                    .addParam("phone", phone)
                    .addParam("password", password)
                    .addParam("types", types)
                    .addParam("masterid", masterid)
                    .addParam("mobileno", mobileno)
                    .addParam("imsi", imsi)
                    .addParam("iccid", iccid)
                    .readTimeOut(10)
                    .writeTimeOut(10)
                    .connectTimeOut(15)
                    .retryCount(1)
                    .retryDelayMillis(1000)
                    .request(new ACallback<ApiResult<String>>() {
                        @Override
                        public void onSuccess(ApiResult<String> result) {
                            if (result == null) {
                                return;
                            } else if (result.getStatus() == 1) {
                                ToastUtils.showToast("绑定成功！");
                                // Subscribers on the event bus learn that the binding changed.
                                BusManager.getBus().post(new MainChangeEvent());
                                // With the flag false, the next CoverActivity launch skips
                                // registration and opens MainActivity directly.
                                MyApplication.get().getSpCache().put("SP_DUOSIMNEWUSER", false);
                                // The verification dialog is looked up by tag and cast to
                                // UserVerDialog, so it closes together with this one.
                                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("verDialog");
                                if(fragment != null){
                                    UserVerDialog userVerDialog = (UserVerDialog) fragment;
                                    userVerDialog.dismiss();
                                }
                                UserPWDialog.this.dismiss();
                            } else {
                                dialog_submit.setClickable(true);
                                ToastUtils.showToast(result.getMessage());
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            dialog_submit.setClickable(true);
                            ToastUtils.showToast( "绑定失败！");
                        }
                    });
        }else {
            // Clearing the cache makes the next CoverActivity launch read the card again, since
            // its cached values no longer pass the check.
            MyApplication.get().getSpCache().clear();
            dialog_submit.setClickable(true);
            ToastUtils.showToast("获取薄膜卡信息失败，请重启应用！");
        }
    }
}
