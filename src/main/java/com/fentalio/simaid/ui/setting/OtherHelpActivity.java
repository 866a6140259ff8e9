/*
 * Offers two help topics, installation and operation. Tapping either opens a picture dialog that
 * steps through three drawables for that topic. Each tap builds a fresh dialog, so no dialog state
 * is shared between taps.
 */
package com.fentalio.simaid.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.widget.PlayPictureDialog;
import com.fentalio.simaid.widget.TitleHeadLayout;

/**
 * @Description 其他协助
 */

public class OtherHelpActivity extends BaseActivity {
    private TitleHeadLayout titleHeadLayout;
    private TextView help_install, help_operation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_help);
    }

    @Override
    protected void initView() {
        titleHeadLayout = F(R.id.titlebar);
        // Both help rows are looked up here; processClick tells them apart by view id.
        help_install = F(R.id.help_install);
        help_operation = F(R.id.help_operation);
    }

    @Override
    protected void bindEvent() {
        titleHeadLayout.setTitleTvShow();
        titleHeadLayout.setLeftIconShow();
        titleHeadLayout.setTitle("其他协助");
        titleHeadLayout.setLeftCilckListener(new TitleHeadLayout.OnLiftClickListener() {
            @Override
            public void onLiftClick() {
                finish();
            }
        });
        C(help_install);
        C(help_operation);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            // The braces give each case its own scope, which lets both cases declare a local named
            // dialog.
            case R.id.help_install: {
                PlayPictureDialog dialog = new PlayPictureDialog(this);
                // The dialog is shown first and given its pictures afterwards; both topics keep
                // this order.
                dialog.show();
                dialog.setPictures(new int[]{R.drawable.install1, R.drawable.install2, R.drawable.install3});
                break;
            }
            case R.id.help_operation: {
                // Same steps as the install case, with the three operation drawables.
                PlayPictureDialog dialog = new PlayPictureDialog(this);
                dialog.show();
                dialog.setPictures(new int[]{R.drawable.operation1, R.drawable.operation2, R.drawable.operation3});
                break;
            }
        }
    }
}
