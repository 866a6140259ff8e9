/*
 * Same edit-and-save flow as the original-card screen, but for the second card, using the
 * SP_DUOSIM* keys and the default name 薄膜卡. The stored name also becomes the title, and onDestroy
 * posts two change events instead of three, leaving out MineChangeEvent.
 */
package com.fentalio.simaid.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.model.SettingChangeEvent;
import com.fentalio.simaid.model.SwitchChangeEvent;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.widget.TitleHeadLayout;
import com.vise.xsnow.event.BusManager;

/**
 * @Description 我的号码
 */

public class MyOtherNumberActivity extends BaseActivity {
    private TitleHeadLayout titleHeadLayout;
    private EditText my_number_name, my_number;
    private Switch my_switch;

    private String number;
    private boolean state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_other_number);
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
        String name = MyApplication.get().getSpCache().get("SP_DUOSIMNAME",
                "薄膜卡");
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setLeftIconShow();
        // The title is the stored (or default) name at open time; renaming in the field does not
        // change it until the screen is opened again.
        titleHeadLayout.setTitle(name);
        titleHeadLayout.setLeftCilckListener(new TitleHeadLayout.OnLiftClickListener() {
            @Override
            public void onLiftClick() {
                finish();
            }
        });
        my_number_name.setText(name);
        // An unset number loads as an empty string, so the field starts blank.
        number = MyApplication.get().getSpCache().get("SP_DUOSIMNUMBER", "");
        my_number.setText(number);
        state = MyApplication.get().getSpCache().get("SP_DUOSIMSTATE", false);
    }

    @Override
    protected void processClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Blank names are skipped so the stored one is kept; clearing the field and leaving shows
        // 薄膜卡 or the earlier name next time.
        if (!TextUtils.isEmpty(my_number_name.getText().toString())) {
            MyApplication.get().getSpCache().put("SP_DUOSIMNAME", my_number_name.getText().toString());
        }
        MyApplication.get().getSpCache().put("SP_DUOSIMNUMBER", my_number.getText().toString());

        // SettingChangeEvent lets SettingFragment refresh its setting_list_2 label with the new
        // name.
        BusManager.getBus().post(new SwitchChangeEvent());
        BusManager.getBus().post(new SettingChangeEvent());
    }
}
