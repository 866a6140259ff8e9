/*
 * Robolectric tests of the settings tab, which setUp opens after launch by clicking the fourth
 * child of mTabLayout. open clicks a settings row and checks which activity its intent names. It
 * then builds that activity with Robolectric from the same intent, so the tests drive the number
 * editors, help, customer-service and web pages directly. Edits in a number editor are checked on
 * the settings rows, the dial tab's labels and the SpCache keys once the editors close. The last
 * test follows the refresh row through its confirm dialog, the cleared cache and a fresh card
 * read, then back on the first tab.
 */
package com.fentalio.simaid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.ui.setting.CustomerActivity;
import com.fentalio.simaid.ui.setting.MyNumberActivity;
import com.fentalio.simaid.ui.setting.MyOtherNumberActivity;
import com.fentalio.simaid.ui.setting.OnlineCustomerActivity;
import com.fentalio.simaid.ui.setting.OtherHelpActivity;
import com.fentalio.simaid.widget.PlayPictureDialog;
import com.vise.xsnow.cache.SpCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static com.fentalio.simaid.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppDriver driver;
    private MainActivity main;

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
        // Every test begins on the settings tab of a freshly launched MainActivity.
        main = AppDriver.launch();
        ((ViewGroup) main.findViewById(R.id.mTabLayout)).getChildAt(3).performClick();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void numberEditorsSaveOnLeaving() {
        // open asserts that the row starts MyNumberActivity and returns its controller, already
        // taken through setup.
        ActivityController<MyNumberActivity> mine = open(R.id.setting_list_1, MyNumberActivity.class);
        edit(mine.get(), "主号", "13800000001");
        mine.pause().stop();
        // Right after the editor stops, the row still shows its old name, 原卡号; the new name is
        // checked only after the second editor closes.
        assertEquals("原卡号", text(main, R.id.setting_list_1));
        mine.destroy();
        ActivityController<MyOtherNumberActivity> other = open(R.id.setting_list_2, MyOtherNumberActivity.class);
        assertEquals("薄膜卡", text(other.get(), R.id.my_number_name));
        // An empty name: the settings row and the dial label still read 薄膜卡 afterwards, as the
        // checks below show.
        edit(other.get(), "", "85260000018");
        other.pause().stop().destroy();

        assertEquals("主号", text(main, R.id.setting_list_1));
        assertEquals("薄膜卡", text(main, R.id.setting_list_2));
        ViewGroup dial = main.findViewById(R.id.switch_dial);
        // Children 0 and 2 of switch_dial are the dial tab's two number labels, and both follow
        // the names edited here.
        assertEquals("主号", ((TextView) dial.getChildAt(0)).getText().toString());
        assertEquals("薄膜卡", ((TextView) dial.getChildAt(2)).getText().toString());
        SpCache sp = MyApplication.get().getSpCache();
        assertEquals("13800000001", sp.get("SP_SIMNUMBER", null));
        assertEquals("85260000018", sp.get("SP_DUOSIMNUMBER", null));
        // A newly opened editor shows the name saved earlier.
        assertEquals("主号", text(open(R.id.setting_list_1, MyNumberActivity.class).get(), R.id.my_number_name));
    }

    @Test
    public void helpShowsThreePicturesPerGuide() {
        OtherHelpActivity help = open(R.id.setting_list_3, OtherHelpActivity.class).get();
        // Each pair holds a help button id and the drawable that the dialog's first page must
        // carry as its tag.
        int[][] guides = {{R.id.help_install, R.drawable.install1}, {R.id.help_operation, R.drawable.operation1}};
        for (int[] guide : guides) {
            help.findViewById(guide[0]).performClick();
            // Idling lets the dialog come up before ShadowDialog reads the latest one.
            AppDriver.idle(300);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof PlayPictureDialog && dialog.isShowing());
            ViewPager pager = dialog.findViewById(R.id.dialog_picture_vp);
            assertEquals(3, pager.getAdapter().getCount());
            // The first page's tag equals the guide's first drawable id, which tells the two
            // guides' pictures apart.
            assertEquals(guide[1], pager.getChildAt(0).getTag());
            dialog.findViewById(R.id.dialog_picture_close).performClick();
            // The close button dismisses the dialog, so the next loop round reads a new one.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void serviceRowsCallAndOpenTheWebPage() {
        assertEquals("Ver：1.0", text(main, R.id.setting_list_6));
        // CALL_PHONE is granted up front, so the number rows start ACTION_CALL at once instead of
        // requesting the permission.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        CustomerActivity customer = open(R.id.setting_list_4, CustomerActivity.class).get();
        customer.findViewById(R.id.customer_number).performClick();
        assertEquals("tel:+861000000000", started(customer, Intent.ACTION_CALL));
        customer.findViewById(R.id.customer_number1).performClick();
        // The two number rows dial different tel: strings, one with a leading plus and one
        // without.
        assertEquals("tel:861000000000", started(customer, Intent.ACTION_CALL));

        OnlineCustomerActivity online = open(R.id.setting_list_5, OnlineCustomerActivity.class).get();
        online.findViewById(R.id.online_url).performClick();
        assertEquals("http://www.company.example", started(online, Intent.ACTION_VIEW));
    }

    @Test
    public void refreshClearsTheCacheAndReadsTheCardAgain() {
        SpCache sp = MyApplication.get().getSpCache();
        // A cached name that the refresh must wipe.
        sp.put("SP_SIMSNAME", "主号");
        main.findViewById(R.id.setting_list_7).performClick();
        AppDriver.idle(200);
        assertTrue(AppDriver.dialogTexts().contains("数据将会重新获取，是否更新？"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        // Confirming clears cached keys and sets the static MainActivity.isClearCache, which stays
        // true until the card has been read again.
        assertNull(sp.get("SP_SIMSNAME", null));
        assertNull(sp.get("SP_MASTERID", null));
        assertTrue(MainActivity.isClearCache);

        // SP_DUOSIMDATA reappearing marks the reload as done; by then the card read has refilled
        // the ICCID and master id, and the flag is false again.
        assertTrue(AppDriver.idleUntil(() -> sp.get("SP_DUOSIMDATA", null) != null));
        assertEquals("89860000000000000011", sp.get("SP_ICCID", null));
        assertEquals("1000000000000001", sp.get("SP_MASTERID", null));
        assertFalse(MainActivity.isClearCache);
        ((ViewGroup) main.findViewById(R.id.mTabLayout)).getChildAt(0).performClick();
        AppDriver.idle(300);
        assertTrue(AppDriver.visibleTexts(main.getWindow().getDecorView()).contains("香港7天畅游"));
    }

    private <T extends Activity> ActivityController<T> open(int row, Class<T> type) {
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands the new activity whatever extras the row click
        // put in.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Sets both fields of a number editor; the tests only check the values after the editor stops.
     */
    private static void edit(Activity editor, String name, String number) {
        ((TextView) editor.findViewById(R.id.my_number_name)).setText(name);
        ((TextView) editor.findViewById(R.id.my_number)).setText(number);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call checks the next activity
     * that was started.
     */
    private static String started(Activity from, String action) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }
}
