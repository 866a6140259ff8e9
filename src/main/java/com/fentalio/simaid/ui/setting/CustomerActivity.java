/*
 * Shows a support screen with a title bar and two tappable number labels. Tapping either label
 * hands its own fixed number string to startCallPhone, and the back icon closes the screen.
 */
package com.fentalio.simaid.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.widget.TitleHeadLayout;

/**
 * @Description 客服活动
 */

public class CustomerActivity extends BaseActivity {
    private TitleHeadLayout titleHeadLayout;
    private TextView customer_number, customer_number1;

    private int REQUEST_CODE_ASK_CALL_PHONE = 100;//requestCode 唯一值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
    }

    @Override
    protected void initView() {
        // Looks up the views; bindEvent and processClick both use these fields, so they must be
        // assigned first.
        titleHeadLayout = F(R.id.titlebar);
        customer_number = F(R.id.customer_number);
        customer_number1 = F(R.id.customer_number1);
    }

    @Override
    protected void bindEvent() {
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setLeftIconShow();
        titleHeadLayout.setTitle("客服");
        // The title bar's left icon simply finishes this activity.
        titleHeadLayout.setLeftCilckListener(new TitleHeadLayout.OnLiftClickListener() {
            @Override
            public void onLiftClick() {
                finish();
            }
        });

        C(customer_number);
        C(customer_number1);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            // Each label maps to its own literal; the second differs from the first only by
            // lacking the leading plus sign.
            case R.id.customer_number:
                startCallPhone("+861000000000");
                break;
            case R.id.customer_number1:
                startCallPhone("861000000000");
                break;
        }
    }
}
