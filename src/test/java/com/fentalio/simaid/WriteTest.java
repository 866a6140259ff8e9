/*
 * Robolectric tests of writing downloaded packages to the card. They run against AppDriver server
 * scripts, mine-two.json by default or another one set by use, with FilmCard serving the card. A
 * write starts either from the pending-packages dialog shown at launch or from a row's 下载套餐
 * button. The tests wait on toasts, dialog texts and row texts, then read the card's slot records
 * through card. The last test calls MainActivity's private parsingDownloadData by reflection to
 * check how a download reply becomes a list of APDUs.
 */
package com.fentalio.simaid;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fentalio.simaid.ui.MainActivity;
import com.lanbemex.duosim2.SimLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import standin.card.FilmCard;

import static com.fentalio.simaid.AppDriver.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing downloaded packages to the card, from the pending prompt and from a row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class WriteTest {
    private AppDriver driver;
    private MainActivity main;

    @Before
    public void setUp() {
        driver = new AppDriver(null, "src/test/resources/mine-two.json");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void pendingPackagesAreWrittenOneAfterAnotherAndTheListReloaded() {
        main = AppDriver.launch();
        // With two pending packages, the launch asks once for both.
        assertTrue(AppDriver.dialogTexts().contains("您有2个未写卡的套餐，是否写卡？"));
        dialogClick("确认");
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.showedToast("套餐写入成功！")
                && texts(3).contains("启用") && texts(4).contains("启用")));
        assertTrue(texts(5).contains("下载套餐"));
        assertTrue(card(2).contains("9455000000000102"));
        assertTrue(card(3).contains("9466000000000103"));
    }

    /** The last pending package (slot 18, which the card refuses) is written first, so the other stays off the card. */
    @Test
    public void failedWriteOfTheLastPendingAsksToContinue() {
        use("mine-fail.json");
        main = AppDriver.launch();
        // This script's prompt adds the warning that an enabled package of the same kind will be
        // cleared.
        assertTrue(AppDriver.dialogTexts().contains("您有2个未写卡的套餐，写卡后会清除掉已启用的同款套餐，是否继续？"));
        dialogClick("确认");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialogTexts().contains("是否继续写入套餐?")));
        // Slot 2 reads back only the status word 6A83, so no package record reached it.
        assertEquals("6A83", card(2));
    }

    /** The server goes away once both downloads are in: the failed report closes the progress and asks to continue. */
    @Test
    public void failedReportAsksToContinue() {
        main = AppDriver.launch();
        dialogClick("确认");
        long end = System.currentTimeMillis() + 10000;
        // Main-looper tasks run one at a time, for at most ten seconds, until
        // MainActivity.appSDKData holds both downloads; stopping the server right then makes the
        // report after the write fail.
        while (MainActivity.appSDKData.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        driver.server.stop();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialogTexts().contains("是否继续写入套餐?")));
    }

    @Test
    public void rowDownloadOfARepeatAsksThenWritesAndIsSwitchedTo() {
        use("mine-row.json");
        main = AppDriver.launch();
        // Under mine-row.json, row 3 offers 下载套餐.
        assertTrue(AppDriver.idleUntil(() -> texts(3).contains("下载套餐")));
        click(row(3), "下载套餐");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialogTexts().contains("套餐下载后，会清除掉已启用的同款套餐，并开始写入新套餐，是否继续？")));
        dialogClick("确认");
        // the enabled package of the same name (slot 1) is cleared: the new one takes its slot, the old leaves the list
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.showedToast("套餐写入成功！") && row(3) == null
                && texts(2).contains("香港 85260000103") && texts(2).contains("启用")));
        assertTrue(card(1).contains("9454000000000103"));
        // Slot 2 stays empty because the new package took slot 1 from the package it replaced.
        assertEquals("6A83", card(2));
        click(row(2), "启用");
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.showedToast("切换成功！") && texts(2).contains("使用中")));
        // Enabling the new row switches the app to slot 1.
        assertEquals(1, MyApplication.get().getCurrentUsedSlot());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void parsingDownloadDataDecodesEveryApduInOrder() throws Exception {
        Method parse = MainActivity.class.getDeclaredMethod("parsingDownloadData", String.class);
        parse.setAccessible(true);
        // The activity is only built, not created, which is enough for this call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Each apdu is Base64: AQI= gives bytes 1,2, AwQF gives 3,4,5 and Bg== gives 6. The APDUs
        // of all sms entries come out in one flat list, in order.
        List<byte[]> apdus = (List<byte[]>) parse.invoke(activity, "{\"resultCode\":0,\"sms\":[{\"content\":"
                + "[{\"apdu\":\"AQI=\"},{\"apdu\":\"AwQF\"}]},{\"content\":[{\"apdu\":\"Bg==\"}]}]}");
        assertEquals(3, apdus.size());
        assertArrayEquals(new byte[]{1, 2}, apdus.get(0));
        assertArrayEquals(new byte[]{3, 4, 5}, apdus.get(1));
        assertArrayEquals(new byte[]{6}, apdus.get(2));
        // Truncated JSON gives an empty list rather than an exception.
        assertTrue(((List<?>) parse.invoke(activity, "{\"sms\":[{\"content\":")).isEmpty());
    }

    private void use(String file) {
        driver.stop();
        // Replaces the driver set up in setUp so that the test runs against another script.
        driver = new AppDriver(null, "src/test/resources/" + file);
    }

    /** The slot's record as the app reads it from the card (hex, status word last). */
    private static String card(int slot) {
        // Sends a fixed five-byte read command with the slot as its third byte and returns the
        // whole reply as hex.
        return SimLogger.toHex(FilmCard.get().process(new byte[]{(byte) 0x91, (byte) 0xB0, (byte) slot, 3, 0x15}));
    }

    private View row(int pos) {
        // Returns null for a position with no laid-out view, which the idleUntil checks rely on.
        return ((RecyclerView) main.findViewById(R.id.mine_recycler)).getLayoutManager().findViewByPosition(pos);
    }

    private List<String> texts(int pos) {
        View v = row(pos);
        return v == null ? Collections.<String>emptyList() : AppDriver.visibleTexts(v);
    }

    private static void dialogClick(String text) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }
}
