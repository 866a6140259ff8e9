/*
 * Sets up process-wide state at start-up. onCreate stores the instance that get() returns,
 * measures the screen, and configures logging and ViseHttp. getResources forces a non-default font
 * scale back to default. Persisted flags go through one lazily created SpCache. At most one
 * SimChannelApi is held, and it is closed before a new one connects.
 */
package com.fentalio.simaid;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.fentalio.simaid.api.BaseApi;
import com.fentalio.simaid.utils.LogcatHelper;
import com.lanbemex.duosim3.SimChannelApi;
import com.lanbemex.duosim3.SmartCardUtils;
import com.vise.log.ViseLog;
import com.vise.log.inner.LogcatTree;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.interceptor.HttpLogInterceptor;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyApplication extends Application {

    private static int displayHeight;
    private static int displayWidth;
    private static float scalX;
    private static float scalY;
    private static boolean isSwitch = false;
    private static MyApplication instance;
    private SpCache spCache;
    private SimChannelApi api;

    private static final long cacheSize = 1024 * 1024 * 20;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init steps so that anything they reach can already use get().
        instance = this;
        this.initDisplay();
        this.initLog();
        this.initNet();
    }

    private void initLog() {
        LogcatHelper.getInstance(this).start();
        ViseLog.getLogConfig().configAllowLog(false).configShowBorders(false);
        ViseLog.plant(new LogcatTree());
    }

    private void initNet() {
        ViseHttp.init(this);
        // Endpoint paths from BaseApi are resolved against Base_URL. A failed request is retried
        // up to 3 times, 1000 ms apart, and the BODY level logs full request and response bodies.
        ViseHttp.CONFIG()
                //配置请求主url
                .baseUrl(BaseApi.Base_URL)
                //配置全局请求cookie
                .setCookie(true)
                .readTimeout(10)
                .writeTimeout(10)
                .connectTimeout(10)
                //配置请求失败重试次数
                .retryCount(3)
                //配置请求失败重试间隔时间
                .retryDelayMillis(1000)
                //配置Retrofit Json解析方式
                .converterFactory(GsonConverterFactory.create())
                .callAdapterFactory(RxJava2CallAdapterFactory.create())
                //配置OkHttp拦截器　
                .interceptor(new HttpLogInterceptor()
                        .setLevel(HttpLogInterceptor.Level.BODY));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void initDisplay() {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // The longer side becomes the height, so 1920x1080 landscape and 1080x1920 portrait both
        // give height 1920 and width 1080.
        this.displayHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        this.displayWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Scale factors against a 720x1280 reference use float division: for 1080x1920, scalX =
        // 1080/720 = 1.5 and scalY = 1920/1280 = 1.5. They are computed only once, in onCreate.
        this.scalX = displayWidth / 720f;
        this.scalY = displayHeight / 1280f;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {//非默认值
            // Called only for its side effect of resetting the font scale before super sees the
            // change.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any scale other than exactly 1, say 1.3, is replaced by a default configuration, so text
        // sizes ignore the system font-size setting.
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public float getScalX() {
        return scalX;
    }

    public float getScalY() {
        return scalY;
    }

    public static MyApplication get() {
        return instance;
    }

    public SpCache getSpCache() {
        // Created on first use and reused, so every stored flag below goes through this one cache.
        if (spCache == null) {
            spCache = new SpCache(this);
        }
        return spCache;
    }



    public SimChannelApi getSCSupportedApi(SimChannelApi.SCSupported scSupported) {
        // The earlier channel is closed first, and the static usage flags are set before Connect
        // is called.
        closeChannel();
        api = new SimChannelApi(this);
        SimChannelApi.setOpenMobileUsed(true);
        SimChannelApi.setCarrierSerivceUsed(true);
        SimChannelApi.setSmsUsed(true);
        SimChannelApi.setAdnUsed(true);
        // The SE AID bytes from SmartCardUtils are passed to Connect as a hex string, with an
        // empty second argument.
        String seAID = SmartCardUtils.ByteArrayToHexString(SmartCardUtils.getSEAID());
        api.Connect(seAID, "", scSupported);
        return api;
    }


    public SimChannelApi getApi() {
        // Created without Connect or the usage flags, unlike getSCSupportedApi.
        if (api == null) {
            api = new SimChannelApi(this);
        }

        return api;
    }

    public void closeChannel() {
        if (api != null) {
            api.close();
            // Cleared so that the next getApi or getSCSupportedApi builds a fresh instance.
            api = null;
        }
    }

    public void setSimChannelOK(boolean isOK) {
        getSpCache().put(MyConstants.simChannelOK, isOK);
    }

    public boolean getSimChannelOK() {
        return getSpCache().get(MyConstants.simChannelOK, false);
    }

    /* 获取当前使用的卡槽数 */
    public int getCurrentUsedSlot() {
        // 255 is returned when no slot has been stored yet.
        return getSpCache().getInt(MyConstants.CURRENTUSEDSLOT, 255);
    }

    public void setCurrentUsedSlot(int val) {
        getSpCache().putInt(MyConstants.CURRENTUSEDSLOT, val);
    }

    public void setIsSwitch(boolean isSwitch) {
        // Kept only in a static field, not in SpCache, so the value is lost when the process
        // restarts.
        this.isSwitch = isSwitch;
    }

    public boolean isSwitch() {
        return isSwitch;
    }
}
