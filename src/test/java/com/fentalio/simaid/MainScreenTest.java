/*
 * Checks the main screen's tab bar, back key, return from the background and log file. Each test
 * starts from a fresh AppDriver on the default card and server data. Most tests call launch, which
 * runs the app from its launcher to MainActivity and keeps its CommonTabLayout. tab clicks a tab
 * by index, and onPage asserts that the bar and the ViewPager agree on the current page. The
 * background test builds MainActivity through its own controller, so it can pause, stop and
 * restart it.
 */
package com.fentalio.simaid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentalio.simaid.ui.CoverActivity;
import com.fentalio.simaid.ui.H5CallActivity;
import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.base.BaseActivity;
import com.fentalio.simaid.utils.LogUtils;
import com.flyco.tablayout.CommonTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;


import standin.card.FilmCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Package of the other app that tab 2 opens; the first half of the test relies on it not being
     * installed.
     */
    private static final String APP = "io.dcloud.H548D15B7";
    private AppDriver driver;
    private MainActivity main;
    private CommonTabLayout tabs;

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void thirdTabStartsTheOtherAppWhenInstalled() {
        launch();
        // Tab 3 is selected first, so it can be seen that the tab 2 click does not change the
        // page.
        tab(3);
        tab(2);
        assertEquals("检查到您手机没有安装星途膜卡，请安装后使用该功能！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        onPage(3);

        // Registers the package and a launcher entry for it, so a launcher lookup for that package
        // now resolves to PandoraEntry.
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.installPackage(info);
        ResolveInfo entry = new ResolveInfo();
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = APP;
        entry.activityInfo.name = "io.dcloud.PandoraEntry";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP), entry);
        tab(2);
        assertEquals("io.dcloud.PandoraEntry", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Starting the other app leaves the pager on page 3.
        onPage(3);
    }

    @Test
    public void tabsWaitWhileASwitchRuns() {
        launch();
        tab(1);
        ((ViewGroup) main.findViewById(R.id.switch_dial)).getChildAt(2).performClick();
        AppDriver.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch).performClick();
        // While the switch runs, a tab click is refused with a toast and the page stays 1.
        tab(3);
        assertEquals("正在切换，请稍候操作！", ShadowToast.getTextOfLatestToast());
        onPage(1);

        // Waits until the switch finishes and clears the flag; only then may the tab change.
        assertTrue(AppDriver.idleUntil(() -> !MyApplication.get().isSwitch()));
        tab(3);
        onPage(3);
    }

    @Test
    public void backTwiceLeavesTheMainScreen() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back press only shows the exit hint. The task moves back only on the second
        // press.
        assertEquals(main.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.dispatchKeyEvent(back);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void comingBackFromTheBackgroundReadsTheCardAgain() {
        // Built through its own controller rather than AppDriver.launch, so the test can pause,
        // stop and restart this exact activity.
        CoverActivity cover = AppDriver.next(Robolectric.buildActivity(H5CallActivity.class).setup().get(), CoverActivity.class);
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(cover).getNextStartedActivity()) != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = controller.get();
        AppDriver.idle(2000);
        TextView right = (TextView) ((ViewGroup) main.findViewById(R.id.switch_dial)).getChildAt(2);
        int lit = ContextCompat.getColor(main, R.color.colorPhone);

        controller.pause().stop();
        // Marks the app as backgrounded, then switches the card directly with the same APDU that
        // SwitchSlot sends for slot 0x12, which is 18.
        BaseActivity.isActive = false;
        FilmCard.get().process(new byte[]{(byte) 0xB1, (byte) 0xF6, 5, 0x12, 0});
        AppDriver.idle(500);
        // While in the background the app does not react: its slot is still 255 and the right
        // button is not lit.
        assertEquals(255, MyApplication.get().getCurrentUsedSlot());
        assertTrue(lit != right.getCurrentTextColor());
        // Bringing the activity back makes the app read the card again, which shows slot 18 and
        // lights the button.
        controller.restart().resume();
        assertTrue(AppDriver.idleUntil(() -> MyApplication.get().getCurrentUsedSlot() == 18));
        assertTrue(AppDriver.idleUntil(() -> lit == right.getCurrentTextColor()));
        assertTrue(BaseActivity.isActive);
    }

    @Test
    public void theAppLogIsWrittenToAFile() throws Exception {
        launch();
        // nanoTime makes the line unique, so a match in the file can only come from this call.
        String line = "a line of the test's own " + System.nanoTime();
        LogUtils.e(line);
        assertNotNull(AppDriver.awaitLog(RuntimeEnvironment.getApplication(), line));
    }

    private void launch() {
        main = AppDriver.launch();
        tabs = main.findViewById(R.id.mTabLayout);
    }

    private void tab(int i) {
        tabs.getChildAt(i).performClick();
    }

    private void onPage(int i) {
        assertEquals(i, tabs.getCurrentTab());
        assertEquals(i, ((ViewPager) main.findViewById(R.id.home_viewpager)).getCurrentItem());
    }
}
