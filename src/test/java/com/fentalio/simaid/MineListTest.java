/*
 * Robolectric tests of the package list on the main screen, read from the mine_recycler
 * RecyclerView. Each test starts an AppDriver with the mine-two.json server script and checks each
 * row's visible texts. Some tests first seed the SpCache with card data and a cached package list.
 * They then either go offline or point ViseHttp at a local HttpServer, so the list comes from the
 * cache or from a reply the test chooses. row and texts look rows up by adapter position, and
 * switchRow ties a click on a row to the slot the card reports afterwards.
 */
package com.fentalio.simaid;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fentalio.simaid.ui.MainActivity;
import com.fentalio.simaid.widget.PlayPictureDialog;
import com.sun.net.httpserver.HttpServer;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.card.FilmCard;

import static com.fentalio.simaid.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The package list of MineFragment and switching from its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MineListTest {
    private AppDriver driver;
    private MainActivity main;

    @Before
    public void setUp() {
        // The second argument is the server script every test here starts from; tests that need
        // another reply seed the cache or replace the base URL instead.
        driver = new AppDriver(null, "src/test/resources/mine-two.json");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void listShowsOwnCardAndOneRowPerPackageByTsStats() {
        main = AppDriver.launch();
        // Waiting for position 5 waits for the whole list: the phone's own row, the film-card row
        // and four package rows, A to D.
        assertTrue(AppDriver.idleUntil(() -> row(5) != null));
        assertEquals(Arrays.asList("原卡号", "本机号码", "使用中"), texts(0));
        assertEquals(Arrays.asList("薄膜卡号码", "启用"), texts(1));
        // The last text in each package row is its action button, and it differs per package: 启用,
        // 下载套餐 or 写卡.
        assertEquals(Arrays.asList("A", "香港 85260000101", "下载日期：2026-12-02", "有效期：7天", "启用"), texts(2));
        assertEquals(Arrays.asList("B", "澳门 85360000102", "购买日期：2026-12-10", "建议客户出境前下载", "下载套餐"), texts(3));
        assertEquals(Arrays.asList("C", "台湾 88600000103", "下载日期：2026-12-12", "有效期：3天", "写卡"), texts(4));
        assertEquals(Arrays.asList("D", "日本", "购买日期：2026-12-13", "建议客户出境前下载", "下载套餐"), texts(5));
        // Loading the list also stores the film card's number under SP_DUOSIMNUMBER.
        assertEquals("85260000018", sp().get("SP_DUOSIMNUMBER", null));
    }

    @Test
    public void offlineShowsTheCachedList() {
        cacheCard("1000000000000001");
        // A package list in the num plus tclist form, which the offline start below shows in place
        // of a server reply.
        sp().put("SP_DUOSIMDATA", "{\"num\":\"1\",\"tclist\":[{\"id\":\"9\",\"ts_stats\":\"0\",\"name\":\"缓存\",\"quyuname\":\"X\",\"addtime\":\"D\"}]}");
        AppDriver.offline();
        main = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> texts(2).contains("缓存")));
        // A package with ts_stats 0 shows its addtime after the 购买日期 label and offers the 下载套餐
        // button.
        assertEquals(Arrays.asList("缓存", "X", "购买日期：D", "建议客户出境前下载", "下载套餐"), texts(2));
    }

    @Test
    public void aSlotThatIsNotANumberSwitchesNothing() {
        cacheCard("1000000000000001");
        // The package's slot is the string x, which the click below can't turn into a slot number.
        sp().put("SP_DUOSIMDATA", "{\"num\":\"1\",\"tclist\":[{\"id\":\"9\",\"ts_stats\":\"3\",\"slot\":\"x\"}]}");
        AppDriver.offline();
        main = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> row(2) != null));
        click(row(2), "启用");
        assertEquals("数据异常！", ShadowToast.getTextOfLatestToast());
        // isSwitch stays false after the 数据异常！ toast, so no switch was started.
        assertFalse(MyApplication.get().isSwitch());
    }

    /** A server that answers code 0 without data: no failure, and the list shows only the phone's own row. */
    @Test
    public void successWithoutDataShowsNoPackages() throws Exception {
        cacheCard("1000000000000001");
        // A one-element array lets the handler lambda set a flag that the test thread then polls.
        boolean[] served = {false};
        // Port 0 lets the system pick a free port; getAddress reads it back to build the base URL.
        HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noData.createContext("/wx/", ex -> {
            served[0] = true;
            byte[] body = "{\"code\":0,\"msg\":\"成功\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noData.start();
        ViseHttp.CONFIG().baseUrl("http://127.0.0.1:" + noData.getAddress().getPort() + "/wx/");
        try {
            main = AppDriver.launch();
            assertTrue(AppDriver.idleUntil(() -> served[0]));
            // Idling past the request gives a failure toast time to appear before the test checks
            // that it didn't.
            AppDriver.idle(300);
            assertFalse(ShadowToast.showedToast("获取套餐信息失败！"));
            // Only row 0 exists: with no data, not even the film-card row is listed.
            assertTrue(row(0) != null && row(1) == null);
        } finally {
            noData.stop(0);
        }
    }

    @Test
    public void code11ReRegistersTheCard() {
        // With this master id, the start ends in the 绑定手机号码 dialog and SP_DUOSIMNEWUSER is set
        // back to true.
        cacheCard("1000000000000009");
        main = AppDriver.launch();
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialogTexts().contains("绑定手机号码")));
        assertTrue(sp().get("SP_DUOSIMNEWUSER", false));
    }

    @Test
    public void switchingFromTheListMarksTheRowInUse() {
        main = AppDriver.launch();
        // The launch leaves a dialog open; 取消 dismisses it so the row clicks reach the list.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        switchRow(1, 0x12);
        // After each switch, the row that was in use shows 启用 again at its button position.
        assertEquals("启用", texts(0).get(2));
        assertFalse(AppDriver.dialogTexts().contains("立刻设置APN接入点？"));
        switchRow(2, 1);
        assertEquals("启用", texts(1).get(1));
        assertTrue(AppDriver.dialogTexts().contains("立刻设置APN接入点？"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看协助");
        AppDriver.idle(200);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlayPictureDialog && ShadowDialog.getLatestDialog().isShowing());
        switchRow(0, 0xFF);
        assertEquals("启用", texts(2).get(4));
    }

    /** Clicks the row's "启用", waits for "切换成功！" and "使用中", and checks the card's current slot. */
    private void switchRow(int pos, int slot) {
        ShadowToast.reset();
        click(row(pos), "启用");
        assertTrue(AppDriver.idleUntil(() -> "切换成功！".equals(ShadowToast.getTextOfLatestToast()) && texts(pos).contains("使用中")));
        // The second byte of the card's reply to this fixed command is read unsigned, so 0xFF
        // compares as 255, not -1.
        assertEquals(slot, FilmCard.get().process(new byte[]{(byte) 0xB1, (byte) 0xF6, 8, 0, 6})[1] & 0xFF);
    }

    /** The card data a first start left in the cache, so the next start skips the card read. */
    private static void cacheCard(String masterId) {
        sp().put("SP_MASTERID", masterId);
        sp().put("SP_MSISDN", "13800000001");
        sp().put("SP_IMSI", "460001234567890");
        sp().put("SP_DUOSIMNEWUSER", false);
        // Marks the card channel usable, as a real card read on a first start would.
        MyApplication.get().setSimChannelOK(true);
    }

    private static SpCache sp() {
        return MyApplication.get().getSpCache();
    }

    private View row(int pos) {
        // findViewByPosition gives null for a position with no laid-out view, so callers poll
        // until a row appears.
        return ((RecyclerView) main.findViewById(R.id.mine_recycler)).getLayoutManager().findViewByPosition(pos);
    }

    private List<String> texts(int pos) {
        View v = row(pos);
        // An absent row gives an empty list, so contains checks inside idleUntil fail instead of
        // throwing.
        return v == null ? Collections.<String>emptyList() : AppDriver.visibleTexts(v);
    }
}
