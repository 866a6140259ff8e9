/*
 * Shows an online-support screen whose row opens a fixed web address in whichever app handles
 * ACTION_VIEW for it; the back icon closes the screen.
 */
package com.fentalio.simaid.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.widget.TitleHeadLayout;

/**
 * @Description 在线客服
 */

public class OnlineCustomerActivity extends BaseActivity {
    private TitleHeadLayout titleHeadLayout;
    private LinearLayout online_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_customer);
    }

    @Override
    protected void initView() {
        titleHeadLayout = F(R.id.titlebar);
        online_url = F(R.id.online_url);
    }

    @Override
    protected void bindEvent() {
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setLeftIconShow();
        titleHeadLayout.setTitle("在线客服");
        // Sets the title text colour from a colour resource; the other screens here keep the title
        // bar's default.
        titleHeadLayout.setTitleColor(R.color.white);
        titleHeadLayout.setLeftCilckListener(new TitleHeadLayout.OnLiftClickListener() {
            @Override
            public void onLiftClick() {
                finish();
            }
        });
        C(online_url);
    }

    /**
     * The clicked view's id is not checked, so any view routed here opens the page.
     */
    @Override
    protected void processClick(View v) {
        Uri uri = Uri.parse("http://www.company.example");
        // The implicit intent lets the system pick the app that shows the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
