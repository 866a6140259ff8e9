/*
 * Sets up a transparent, edge-to-edge status bar and registers each instance with
 * AppActivityManager for the common base of the app's activities. The setContentView override is
 * the setup hook: after inflating the layout it creates the loading dialog, initializes
 * ToastUtils, runs the subclass's initView and then bindEvent, and registers on the event bus when
 * isRegisterEvent returns true. onDestroy undoes the dialog, bus and manager steps. Clicks are
 * routed from onClick to the abstract processClick. The class also provides fragment switching, a
 * double-back exit on MainActivity, a permission-gated phone call, and activity transitions with
 * animations turned off.
 */
package com.fentalio.simaid.ui.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fentalio.simaid.AppActivityManager;
import com.fentalio.simaid.R;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.utils.AndroidWorkaround;
import com.fentalio.simaid.utils.StatusBarUtil;
import com.fentalio.simaid.utils.ToastUtils;
import com.fentalio.simaid.widget.CustomDialog;
import com.fentalio.simaid.widget.DialogUtils;
import com.fentalio.simaid.widget.SweetAlertDialog;
import com.vise.xsnow.event.BusManager;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Public static flag that starts as true; nothing in this class changes it.
     */
    public static boolean isActive = true;// 程序在前台运行

    /**
     * Holds the number between startCallPhone and the permission callback, because the grant
     * arrives later and callPhone needs the number at that point.
     */
    private String phoneNuber = "10086";

    public  static final int CLICK_TIME = 500;//点击事件间距，单位为毫秒
    /**
     * Time of the last accepted click; it starts at 0, so the first click always passes.
     */
    private long lastClickTime;
    /**
     * Time of the first back press in MainActivity's two-second exit window; it starts at 0, so
     * the first press always shows the hint.
     */
    private long exitTime = 0;

    public  static final int REQUEST_CALL_PERMISSION = 10111;

    // 内容最外层视图
    private ViewGroup contentView;

    /**
     * Loading dialog created in init, shown by showLoading, and closed in onDestroy.
     */
    public CustomDialog dialog;

    /**
     * Fragment most recently shown by smartFragmentReplace; it is hidden on the next switch.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the subclass sets its content view, so the status-bar placeholder is added
        // to android.R.id.content first.
        immersiveStatusBar();
        StatusBarUtil.setStatusBarTextColor(this, true);

        // Registered here and removed in onDestroy, which keeps the manager's list in step with
        // living activities.
        AppActivityManager.getInstance().addActivity(this);

    }

    @Override
    public void setContentView(@LayoutRes int layout) {
        // init runs after the layout is inflated so that initView can find the views; only this
        // layout-id overload triggers it.
        super.setContentView(layout);
        init();
    }

    private void init() {

        dialog = new CustomDialog(this);

        ToastUtils.init(this);

        initView();

        bindEvent();

        // onDestroy unregisters under the same test, so an override of isRegisterEvent must keep
        // returning the same value.
        if (isRegisterEvent()) {
            BusManager.getBus().register(this);
        }

    }

    /**
     * 沉浸式状态栏
     */
    private void immersiveStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, an empty transparent view as tall as the status bar is added to
            // the content root to reserve that space.
            ViewGroup systemContent = findViewById(android.R.id.content);
            //添加statusBarView占位，防止状态栏内容被挡住
            View statusBar = new View(this);
            //获取手机状态栏高度
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StatusBarUtil.getStatusBarHeight(this));

            statusBar.setBackgroundColor(Color.parseColor("#00000000"));
            systemContent.addView(statusBar, lp);

            //透明状态栏
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the translucent flags are cleared again. The layout flags let
            // content draw under the bars, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the
            // transparent status colour and the black navigation colour take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.BLACK);
        }

        contentView = findViewById(android.R.id.content);
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            // 为视图设置观察者，以便调整布局，仅用在存在虚拟按键时
            AndroidWorkaround.assistActivity(contentView);
        }
    }

    /***
     * 关闭软键盘
     */
    public void closeInputMethod(){
        // peekDecorView returns null before the decor view exists; in that case nothing is hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /***
     * 显示软键盘
     */
    public void showKeyBoard(View view){
        InputMethodManager inputManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputManager){
            view.requestFocus();
            inputManager.showSoftInput(view,0);
        }
    }
    /**
     * 验证点击间隔
     *
     * @return true--间隔时间大于CLICK_TIME，false--小于等于
     */
    public boolean verifyClickTime() {
        // Clicks within 500 ms (inclusive) of the last accepted click are rejected without
        // updating lastClickTime. For example, with an accept at 1000, a click at 1400 is rejected
        // and a click at 1501 is accepted.
        if (System.currentTimeMillis() - lastClickTime <= CLICK_TIME) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    /*
     * 获取当前最前端的Activity的名字
     */
    private String getTopActivity() {
        // Asks for the single top running task and returns its top activity's component as a
        // string, or null when the list is null.
        ActivityManager am = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                .getRunningTasks(1);
        if (runningTaskInfos != null) {
            return runningTaskInfos.get(0).topActivity.toString();
        } else {
            return null;
        }
    }

    public int getDimension(int id) {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        return (int) getResources().getDimension(id);
    }

    public String getStringMethod(int id) {
        return getResources().getString(id);
    }

    /**
     * 显示fragment
     *
     * @param displayId  显示的id
     * @param fragment   要显示的fragment
     * @param isAddStack 是否加入到回退栈
     */
    public void fragmentReplace(int displayId, Fragment fragment, boolean isAddStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The tag is the fragment's class simple name, so one fragment per class is tracked. If a
        // fragment with that tag already exists, nothing happens, and it is not shown again.
        String fragTag = fragment.getClass().getSimpleName();
        Fragment getFragment = fm.findFragmentByTag(fragTag);
        if (getFragment == null) {
            transaction.replace(displayId, fragment, fragTag);
            if (isAddStack) {
                transaction.addToBackStack(fragTag);
            }
            transaction.commit();
        }
    }

    public void smartFragmentReplace(int displayId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Hides the previous fragment, then shows the passed instance if its class tag is already
        // present, or otherwise adds it under that tag.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        String fragTag = fragment.getClass().getSimpleName();
        Fragment getFragment = fm.findFragmentByTag(fragTag);
        if (getFragment != null) {
            transaction.show(fragment);
        } else {
            transaction.add(displayId, fragment, fragTag);
        }
        transaction.commit();
        // Recorded so that the next call hides it.
        currentFragment = fragment;
    }

    /**
     * 双击返回键退出程序
     * 限定对特定的activty （主页）
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This is an exact class comparison, so subclasses of MainActivity do not get the
        // double-back behaviour.
        if (this.getClass() == MainActivity.class) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // A press more than 2000 ms after the last recorded press shows the hint and
                // restarts the window; a press within it exits. For example, presses at 0 and then
                // 1500 exit, but a second press at 2500 only shows the hint again.
                if (System.currentTimeMillis() - exitTime > 2000) {//2秒
                    ToastUtils.showToast(getResources().getString(R.string
                            .app_exit));
                    exitTime = System.currentTimeMillis();
                } else {
                    ToastUtils.hideToast();
                    // As the task root, the activity is sent to the background instead of
                    // finishing; otherwise the whole app is shut down through AppActivityManager.
                    if (this.isTaskRoot()) {
                        this.moveTaskToBack(false);
                    } else {
                        //退出应用系统
                        AppActivityManager.getInstance().exitSystem(getApplication());
                    }
                }
                // Back is consumed in both branches, so the default back handling never runs on
                // MainActivity.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void showLoading() {
        if (null != dialog) {
            DialogUtils.showDialog(dialog);
        }
    }

    public void hideLoading() {
        if (null != dialog) {
            DialogUtils.closeDialog(dialog);
        }
    }

    /**
     * 显示Toast消息
     */
    public void showToast(String tip) {
        ToastUtils.showToast(tip);
    }

    /**
     * 显示错误消息
     */
    public void showError(String errorMessage){
        // The dialog cannot be cancelled, and its single confirm button only dismisses it.
        new SweetAlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("确认", new SweetAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Passing 0 for both animations turns off the transition; startActivityForResult and
        // finish do the same.
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    protected <E extends View> E F(@IdRes int id) {
        // The result is cast to the caller's inferred type, so a wrong type fails with
        // ClassCastException at the assignment.
        return super.findViewById(id);
    }

    protected <E extends View> E F(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    protected <E extends View> void C(@NonNull E v) {
        // Sets this activity as the listener, so clicks reach processClick.
        v.setOnClickListener(this);
    }

    protected abstract void processClick(View v);

    protected abstract void initView();

    protected abstract void bindEvent();

    /**
     * 如果获取拨打电话权限
     */
    public void startCallPhone(String phoneNumber) {
        phoneNuber = phoneNumber;
        // On M and later, the permission is requested at runtime if not granted, and
        // onRequestPermissionsResult dials the stored number once it is granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //判断是否有相应权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                //申请CALL_PHONE权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
            } else {
                callPhone(phoneNumber);
            }
        } else {//调用原来的方法
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Below M, when a rationale should be shown, the user is sent to this app's
                // settings page instead of a permission prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                    ToastUtils.showToast("请授权");
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
                }

            }else {
                callPhone(phoneNumber);
            }

        }

    }

    private void callPhone(String phoneNumber) {
        // ACTION_CALL places the call directly and needs CALL_PHONE; for example, "12345" becomes
        // the URI "tel:12345".
        Intent intent = new Intent();
         /* 拨打电话的Action */
        intent.setAction(Intent.ACTION_CALL);
         /* 用intent启动拨打电话  */
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CALL_PERMISSION) {
            // Only the first result is checked because one permission was requested; an empty
            // result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone(phoneNuber);
            } else {
                ToastUtils.showToast("授权失败！");
            }
        }
    }

    /**
     * 判断程序是否在前台运行
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        // A null process list counts as background; otherwise it returns true only if a process
        // named like this package has IMPORTANCE_FOREGROUND.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    public boolean isRegisterEvent() {
        // Defaults to false; subclasses return true to be registered on the bus in init and
        // unregistered in onDestroy.
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the loading dialog so it does not outlive the activity's window.
        if (dialog != null) {
            DialogUtils.closeDialog(dialog);
        }

        if (isRegisterEvent()) {
            BusManager.getBus().unregister(this);
        }

        AppActivityManager.getInstance().removeActivity(this);

    }
}
