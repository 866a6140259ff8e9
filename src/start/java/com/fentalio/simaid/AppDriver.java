package com.fentalio.simaid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentalio.simaid.ui.CoverActivity;
import com.fentalio.simaid.ui.H5CallActivity;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.lanbemex.duosim2.SimLogger;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.card.FilmCard;
import standin.server.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric the way the system would: starts the two stand-ins on this machine, points
 * ViseHttp's base URL at the server stand-in, builds each activity the app starts and idles the main looper
 * while the stand-ins answer. Used by the start (AppStart) and by the tests.
 */
public class AppDriver {
    public final VendorServer server;
    private static ActivityController<? extends Activity> last;

    public AppDriver(String cardData, String serverData) {
        resetStatics();
        FilmCard.get().load(cardData != null ? cardData : "stubs/data/card.json");
        server = VendorServer.start(0, serverData != null ? serverData : "stubs/data/server.json");
        ViseHttp.CONFIG().baseUrl("http://127.0.0.1:" + server.getPort() + "/wx/");
    }

    /**
     * Robolectric keeps one class loader for all tests of a run, so the app's static state (the fragments it
     * keeps as singletons, the event bus, flags) is put back as a fresh process would have it.
     */
    private static void resetStatics() {
        try {
            for (String name : new String[]{"ui.mine.MineFragment", "ui.switcher.SwitchFragment",
                    "ui.fentalio.FentalioFragment", "ui.setting.SettingFragment", "AppActivityManager"}) {
                Class<?> c = Class.forName("com.fentalio.simaid." + name);
                Field f = c.getDeclaredField(name.equals("AppActivityManager") ? "instance" : "fragment");
                f.setAccessible(true);
                f.set(null, null);
            }
            Field subscribers = BusManager.Bus.class.getDeclaredField("subscribers");
            subscribers.setAccessible(true);
            ((List<?>) subscribers.get(BusManager.getBus())).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        MyApplication.get().setIsSwitch(false);
        BaseActivity.isActive = true;
        MainActivity.isClearCache = false;
        SimLogger.iccId = null;
    }

    public void stop() {
        server.stop();
    }

    /** Starts the app from its launcher, as AppStart does, and returns the main screen after 2 s of its clock. */
    public static MainActivity launch() {
        H5CallActivity launcher = Robolectric.buildActivity(H5CallActivity.class).setup().get();
        MainActivity main = awaitNext(next(launcher, CoverActivity.class), MainActivity.class);
        idle(2000);
        return main;
    }

    /** Starts the app from its launcher to CoverActivity and returns the intent it opens the next screen with; null if none within 10 s. */
    public static Intent startCover() {
        CoverActivity cover = next(Robolectric.buildActivity(H5CallActivity.class).setup().get(), CoverActivity.class);
        idleUntil(() -> shadowOf(cover).peekNextStartedActivity() != null);
        return shadowOf(cover).getNextStartedActivity();
    }

    /** Takes the phone off the network, as ConnectivityManager reports it. */
    public static void offline() {
        shadowOf((ConnectivityManager) MyApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Idles the main looper, letting background threads answer, until the condition holds (10 s at most). */
    public static boolean idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** Idles for the given time of the app's clock (real threads get a little real time too). */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** The app's log file of the day (LogcatHelper's), once it holds the given text; null if it does not within 10 s. */
    public static File awaitLog(Context context, String text) {
        File log = new File(context.getExternalFilesDir(null), "log/log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        return idleUntil(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) ? log : null;
    }

    /** Builds the activity that the given one started last, as the system would; null when it started none. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        last = controller;
        return controller.get();
    }

    /** Recreates the activity built last, as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate() {
        return (T) last.recreate().get();
    }

    /** Waits until the activity starts one of the expected class, then builds it. */
    public static <T extends Activity> T awaitNext(Activity from, Class<T> expected) {
        final Object[] found = new Object[1];
        idleUntil(() -> (found[0] = next(from, expected)) != null);
        return expected.cast(found[0]);
    }

    /** The texts a person sees in the view tree: shown TextViews (buttons included) inside the window. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the first view under root whose text contains the given text, as a person would tap it. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view with text " + text);
        }
        found.get(0).performClick();
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? visibleTexts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** Writes a PNG of the activity's window. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
