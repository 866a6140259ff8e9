/*
 * Lets the user view and edit a display name and number for the original card, kept in the app's
 * shared cache under the SP_SIM* keys. bindEvent fills the two fields from the cache, and
 * onDestroy writes them back and posts change events so other screens, SettingFragment among them,
 * can refresh. Edits reach the cache only when the activity is destroyed, not while it is open.
 */
package com.fentalio.simaid.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.model.MineChangeEvent;
import com.fentalio.simaid.model.SettingChangeEvent;
import com.fentalio.simaid.model.SwitchChangeEvent;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.widget.TitleHeadLayout;
import com.lanbemex.duosim2.SimChannelApi;
import com.vise.xsnow.event.BusManager;

/**
 * @Description 我的号码
 */

public class MyNumberActivity extends BaseActivity {
    private TitleHeadLayout titleHeadLayout;
    private EditText my_number_name, my_number;
    private Switch my_switch;

    private String number;
    private boolean state;

    private SimChannelApi scApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_number);
    }

    @Override
    protected void initView() {
        titleHeadLayout = F(R.id.titlebar);
        my_number = F(R.id.my_number);
        my_number_name = F(R.id.my_number_name);
        my_switch = F(R.id.my_switch);
    }

    @Override
    protected void bindEvent() {
        // Falls back to the same default name SettingFragment shows for setting_list_1, so both
        // screens agree before anything is saved.
        String name = MyApplication.get().getSpCache().get("SP_SIMSNAME",
                "原卡号");
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setLeftIconShow();
        // Unlike the other-card screen, the title here stays fixed rather than following the
        // stored name.
        titleHeadLayout.setTitle("原卡号");
        titleHeadLayout.setLeftCilckListener(new TitleHeadLayout.OnLiftClickListener() {
            @Override
            public void onLiftClick() {
                finish();
            }
        });
        my_number_name.setText(name);
        number = MyApplication.get().getSpCache().get("SP_SIMNUMBER", "");
        my_number.setText(number);
        state = MyApplication.get().getSpCache().get("SP_SIMSTATE", false);
    }

    @Override
    protected void processClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An emptied name field is not written, so the previously stored name (or the default)
        // survives; the number below is written even when empty.
        if (!TextUtils.isEmpty(my_number_name.getText().toString())) {
            MyApplication.get().getSpCache().put("SP_SIMSNAME", my_number_name.getText().toString());

        }

        MyApplication.get().getSpCache().put("SP_SIMNUMBER", my_number.getText().toString());

        // The SettingChangeEvent posted here is what makes SettingFragment.change() reload the
        // card names.
        BusManager.getBus().post(new MineChangeEvent());
        BusManager.getBus().post(new SwitchChangeEvent());
        BusManager.getBus().post(new SettingChangeEvent());
    }
}
