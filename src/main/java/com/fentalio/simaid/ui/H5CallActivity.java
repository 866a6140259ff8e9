/*
 * Full-screen entry point that shows its layout, immediately starts CoverActivity and finishes
 * itself, so the card check and registration flow always begins from CoverActivity.
 */
package com.fentalio.simaid.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.base.BaseActivity;

public class H5CallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_first);
        // Calling finish() right after starting CoverActivity keeps this activity out of the back
        // stack.
        startActivity(new Intent(this, CoverActivity.class));
        finish();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    protected void bindEvent() {

    }
}
