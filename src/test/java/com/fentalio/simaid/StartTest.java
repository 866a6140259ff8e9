/*
 * Robolectric tests of the app's start. A first launch reads the card that FilmCard serves,
 * registers, and fills the SpCache. A later start through CoverActivity can skip the card when the
 * cache holds a master id, an MSISDN and an IMSI. FilmCard.get().load swaps in another card script
 * from RES to make the card missing or give it no MSISDN. start asserts that CoverActivity opens
 * MainActivity and returns that intent, so the tests can read its status extra.
 */
package com.fentalio.simaid;

import android.content.Intent;

import com.fentalio.simaid.ui.MainActivity;
import com.vise.xsnow.cache.SpCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.card.FilmCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String RES = "src/test/resources/";
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private static SpCache sp() {
        return MyApplication.get().getSpCache();
    }

    /** Starts the app from its launcher and returns the intent CoverActivity opens MainActivity with. */
    private static Intent start() {
        Intent intent = AppDriver.startCover();
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startReadsCardRegistersAndOpensMainThenCachedStartSkipsCard() {
        MainActivity main = AppDriver.launch();
        assertNotNull(main);
        assertEquals("1000000000000001", sp().get("SP_MASTERID", null));
        assertEquals("13800000001", sp().get("SP_MSISDN", null));
        assertEquals("460001234567890", sp().get("SP_IMSI", null));
        assertEquals("89860000000000000011", sp().get("SP_ICCID", null));
        assertFalse(sp().get("SP_DUOSIMNEWUSER", true));
        assertTrue(MyApplication.get().getSimChannelOK());
        // No verDialog fragment is added on this start.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("verDialog"));

        // second start: the card is gone, but the cached data opens MainActivity without reading it
        FilmCard.get().load(RES + "nocard.json");
        ShadowToast.reset();
        assertEquals(0, start().getIntExtra("status", -1));
        // Status 0 and no toast: the cached keys alone carried the start, even though the card
        // can't be used now.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("1000000000000001", sp().get("SP_MASTERID", null));
    }

    @Test
    public void noUsableCardToastsAndStillOpensMain() {
        FilmCard.get().load(RES + "nocard.json");
        MainActivity main = AppDriver.launch();
        assertNotNull(main);
        // Without a usable card, the start still opens MainActivity, but with this toast,
        // SimChannelOK false and no master id cached.
        assertEquals("Can't support.....", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.get().getSimChannelOK());
        assertNull(sp().get("SP_MASTERID", null));
    }

    @Test
    public void cachedStartNeedsMasterIdMsisdnAndImsi() {
        FilmCard.get().load(RES + "nocard.json");
        // Each round fills all three keys and then removes one, so every single missing key is
        // tried once.
        String[] keys = {"SP_MASTERID", "SP_MSISDN", "SP_IMSI"};
        for (String missing : keys) {
            for (String key : keys) {
                sp().put(key, "1");
            }
            sp().put("SP_DUOSIMNEWUSER", false);
            sp().remove(missing);
            ShadowToast.reset();
            start();
            // The missing key is the assertion message, naming the round that failed.
            assertEquals(missing, "Can't support.....", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cachedStartOfANewUserWithoutNetworkOpensMain() {
        // SP_DUOSIMNEWUSER is not set here, unlike the loop above, and the offline start still
        // opens MainActivity with status 0.
        for (String key : new String[]{"SP_MASTERID", "SP_MSISDN", "SP_IMSI"}) {
            sp().put(key, "1");
        }
        AppDriver.offline();
        assertEquals(0, start().getIntExtra("status", -1));
    }

    @Test
    public void phoneSimWithoutMsisdnUsesReversedImsi() {
        FilmCard.get().load(RES + "start-nomsisdn.json");
        AppDriver.launch();
        // The MSISDN is the IMSI 460001234567890 with its digits reversed, giving 098765432100064.
        assertEquals("098765432100064", sp().get("SP_MSISDN", null));
        assertFalse(sp().get("SP_DUOSIMNEWUSER", true));
    }
}
