/*
 * Robolectric tests for SimChannelApi working against a simulated FilmCard that AppDriver
 * provides. They cover connecting and waiting for the ready callback, reading card and slot data,
 * sending APDUs, switching the card between its queen and king sides with or without a
 * call-forward number, reconnect and retry timing, and closing. They also cover opening a
 * carrier-privilege channel through a shadowed TelephonyManager and the SIM-data channel through a
 * fake telephony content provider. connect() wraps the API so every APDU passing through
 * sendAPDUOnly is recorded as hex in sent. SimChannelManager's static enable flags are shared by
 * all tests and restored in tearDown.
 */
package com.lanbemex.duosim2;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.fentalio.simaid.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.card.FilmCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DuoSim2Test {
    /**
     * The APDU sent to read the card's version; its reply is the version text followed by a
     * two-byte status word.
     */
    private static final byte[] VERSION = SimLogger.hexToBytes("91B0000000");
    private AppDriver driver;
    private SimChannelApi api;
    /**
     * Null means no ready callback has arrived yet; otherwise it holds the last result the API
     * reported.
     */
    private Boolean ready;
    /**
     * JUnit creates a new test instance for every test, so this list starts empty in each one.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        driver = new AppDriver(null, null);
    }

    @After
    public void tearDown() {
        driver.stop();
        // The flags are static and outlive the test instance, so any flag a test switched off
        // would otherwise stay off for the tests that follow.
        SimChannelManager.basicEnabled = SimChannelManager.carrierEnabled = SimChannelManager.smsEnabled = true;
        SimChannelManager.contactsEnabled = SimChannelManager.simDataEnabled = true;
    }

    /** Connects as the app does and waits for SimReady; records what goes out through sendAPDUOnly. */
    private void connect() {
        // Building the API starts connecting on its own; the result arrives later through this
        // callback, which is why awaitReady follows.
        api = new SimChannelApi(RuntimeEnvironment.getApplication(), b -> ready = b) {
            @Override
            public void sendAPDUOnly(byte[] apdu) {
                sent.add(SimLogger.toHex(apdu));
                super.sendAPDUOnly(apdu);
            }
        };
        awaitReady();
    }

    private void awaitReady() {
        // Clearing first keeps an earlier answer from passing for this one; idleUntil returns true
        // once a callback has set a value.
        ready = null;
        assertTrue(AppDriver.idleUntil(() -> ready != null));
    }

    @Test
    public void readsTheCardAfterSimReady() {
        connect();
        assertTrue(ready);
        SimStatus status = api.getCardInfo();
        assertTrue(status.isActivated() && status.isSetQueen());
        // The card reports one used slot out of eight, and it sits on the queen side after
        // connecting.
        assertEquals(1, status.getUsedSlot());
        assertEquals(8, status.getTotalSlot());
        assertEquals(SimChannelApi.QUEENSIM, api.getSimPosition());
        KingInfo slot = api.getSlotInfo(1);
        assertEquals("454000000000101", slot.getIMSI());
        assertEquals("85260000101", slot.getMSISDN());
        assertFalse(slot.isInUsed());
        assertTrue(api.getSlotInfo(255).isInUsed());
        // Slot 5 gives null, so callers must check the result before using it.
        assertNull(api.getSlotInfo(5));

        // The callback forms answer later, so their results are gathered here and the test idles
        // until all three are in.
        Object[] got = new Object[3];
        api.getKingInfo(k -> got[0] = k);
        api.getCardInfo(s -> got[1] = s);
        api.getSimPosition(i -> got[2] = i);
        assertTrue(AppDriver.idleUntil(() -> got[0] != null && got[1] != null && got[2] != null));
        KingInfo king = (KingInfo) got[0];
        assertEquals("454000000000018", king.getIMSI());
        assertEquals("85260000018", king.getMSISDN());
        assertEquals("89860000000000000011", king.getICCID());
        // While the queen side is active the current used slot reads -1; after switching to king
        // it reads 18.
        assertEquals(-1, ((SimStatus) got[1]).getCurrentUsedSlot());
        assertEquals(SimChannelApi.QUEENSIM, got[2]);
    }

    @Test
    public void sendsApdusOnlyWhileConnected() {
        connect();
        byte[] version = api.sendAPDU(VERSION);
        // The last two bytes are the status word, so dropping them leaves the version text.
        assertEquals("FILMCARD-DUO-2.1.0", new String(version, 0, version.length - 2));
        assertTrue(SimLogger.isStatusOk(version));
        // This is the same command that switchSim(TOKING) sends, so the card moves to the king
        // side at once.
        api.sendAPDUOnly(SimLogger.hexToBytes("B1F6020000"));
        assertEquals(SimChannelApi.KINGSIM, api.getSimPosition());
        assertEquals(18, api.getCardInfo().getCurrentUsedSlot());

        api.close();
        // After close() the synchronous calls answer null instead of throwing.
        assertNull(api.sendAPDU(VERSION));
        assertNull(api.getCardInfo());
        // The slot starts non-null, so the check passes only if the callback ran at once, without
        // idling, with a null reply.
        byte[][] async = {VERSION};
        api.sendAPDU(VERSION, r -> async[0] = r);
        assertNull(async[0]);
    }

    /**
     * Closing twice is harmless, and checkDuoSim opens a new connection that works for switching.
     */
    @Test
    public void reconnectsAfterCloseTwiceAndCheckAgain() {
        connect();
        api.close();
        api.close();
        api.checkDuoSim();
        awaitReady();
        Boolean[] done = {null};
        api.switchSim(SimChannelApi.TOKING, null, b -> done[0] = b);
        assertTrue(AppDriver.idleUntil(() -> done[0] != null));
        assertTrue(done[0]);
    }

    @Test
    public void closeStopsPendingRetriesAndConnects() {
        connect();
        ready = null;
        // A reconnect is pending when close() runs; after 5 s of idling no ready callback has come
        // and nothing is still reconnecting.
        api.doReConnect();
        api.close();
        AppDriver.idle(5000);
        assertNull(ready);
        assertFalse(api.isReConnecting());
        // An API closed straight after construction never reports ready and is not supported.
        api = new SimChannelApi(RuntimeEnvironment.getApplication(), b -> ready = b);
        api.close();
        AppDriver.idle(5000);
        assertNull(ready);
        assertFalse(api.isSupported());
    }

    @Test
    public void switchesAndReconnectsAfterTheSimReloads() {
        connect();
        // The bare value 2 sends no APDU at all.
        api.switchSim(2);
        assertTrue(sent.isEmpty());
        Boolean[] done = {null};
        api.switchSim(SimChannelApi.TOKING, null, b -> done[0] = b);
        assertTrue(AppDriver.idleUntil(() -> done[0] != null));
        assertTrue(done[0]);
        assertEquals(SimChannelApi.KINGSIM, api.getSimPosition());
        assertEquals(18, api.getCardInfo().getCurrentUsedSlot());

        // Switching without a callback drops the channel while the SIM reloads, so an APDU sent
        // right away gets null until the ready callback of the reconnect.
        api.switchSim(SimChannelApi.TOQUEEN);
        assertNull(api.sendAPDU(VERSION));
        awaitReady();
        assertTrue(ready);
        assertEquals(SimChannelApi.QUEENSIM, api.getSimPosition());
        // Only the two switch commands went through sendAPDUOnly; reading card and slot data did
        // not use it.
        assertEquals(Arrays.asList("B1F6020000", "B1F6010000"), sent);
    }

    @Test
    public void switchRetriesThenGivesUpWhenTheCardStaysAway() {
        connect();
        Boolean[] done = {null};
        // An empty call-forward number still starts the switch, unlike the malformed ones in
        // badCallForwardNumberAnswersTheSwitch.
        api.switchSim(SimChannelApi.TOQUEEN, "", b -> done[0] = b);
        assertTrue(AppDriver.idleUntil(api::isReConnecting));
        // Loading the no-card file into the shared FilmCard makes the card disappear while the API
        // is retrying.
        FilmCard.get().load("src/test/resources/nocard.json");
        // After 45 s of simulated time the API is still retrying and has not answered; within the
        // next 18 s it gives up and reports false.
        AppDriver.idle(45000);
        assertNull(done[0]);
        assertTrue(api.isReConnecting());
        AppDriver.idle(18000);
        assertTrue(AppDriver.idleUntil(() -> done[0] != null));
        assertFalse(done[0]);
        assertFalse(api.isReConnecting());
    }

    @Test
    public void switchWithoutAChannelFails() {
        connect();
        api.close();
        // Once the channel is closed, a switch without a callback does nothing, and switches with
        // a callback answer false whether or not a number is given.
        api.switchSim(SimChannelApi.TOQUEEN);
        Boolean[] done = {null, null};
        api.switchSim(SimChannelApi.TOKING, null, b -> done[0] = b);
        assertTrue(AppDriver.idleUntil(() -> done[0] != null));
        api.switchSim(SimChannelApi.TOKING, "12345", b -> done[1] = b);
        assertTrue(AppDriver.idleUntil(() -> done[1] != null));
        assertFalse(done[0] || done[1]);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void packsTheCallForwardNumber() {
        connect();
        // Dashes and spaces are removed, leaving 12345; the digits are packed two per byte with an
        // F pad for the odd count, giving 12 34 5F at the end of the data.
        api.switchSimWithCFNumber(SimChannelApi.TOKING, "123-4 5");
        assertEquals(Arrays.asList("B1F6040005000312345F"), sent);
        // A switch with a number gets no callback, so checkDuoSim reconnects and awaitReady waits
        // for the card on its new side.
        api.checkDuoSim();
        awaitReady();
        assertEquals(SimChannelApi.KINGSIM, api.getSimPosition());

        // A number containing a letter, or one with no digits, sends nothing and leaves the side
        // unchanged.
        api.switchSimWithCFNumber(SimChannelApi.TOQUEEN, "12a45");
        api.switchSimWithCFNumber(SimChannelApi.TOQUEEN, " - ");
        assertEquals(1, sent.size());
        assertEquals(SimChannelApi.KINGSIM, api.getSimPosition());
    }

    @Test
    public void badCallForwardNumberAnswersTheSwitch() {
        connect();
        Boolean[] done = {null, null};
        // The same malformed numbers given through the callback form answer false instead of
        // staying silent.
        api.switchSim(SimChannelApi.TOQUEEN, "12a45", b -> done[0] = b);
        assertTrue(AppDriver.idleUntil(() -> done[0] != null));
        api.switchSim(SimChannelApi.TOQUEEN, " - ", b -> done[1] = b);
        assertTrue(AppDriver.idleUntil(() -> done[1] != null));
        assertFalse(done[0] || done[1]);
        assertTrue(sent.isEmpty());
        assertEquals(SimChannelApi.QUEENSIM, api.getSimPosition());
    }

    @Test
    public void noCardReportsNotReady() {
        driver.stop();
        // The driver is rebuilt on the no-card file before connecting, so the API reports false
        // and its getters give null or UNKNOWSIM.
        driver = new AppDriver("src/test/resources/nocard.json", null);
        connect();
        assertFalse(ready);
        assertNull(api.getCardInfo());
        assertNull(api.getSlotInfo(1));
        assertEquals(SimChannelApi.UNKNOWSIM, api.getSimPosition());
    }

    @Test
    @Config(shadows = CarrierTelephony.class)
    public void opensTheCarrierChannel() {
        connect();
        assertTrue(ready);
        // With carrier privileges granted by the shadow, the API picks the TYPE_EXTRA channel.
        assertEquals(SimChannelManager.TYPE_EXTRA, api.getOtiType());
        assertEquals(SimChannelApi.QUEENSIM, api.getSimPosition());
    }

    @Test
    public void simDataChannelFollowsItsOwnFlag() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The provider is registered under the "telephony" authority and created, so content calls
        // to that authority reach SimInfo.
        ProviderInfo info = new ProviderInfo();
        info.authority = "telephony";
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = SimInfo.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(SimInfo.class).create(info);
        // With the basic, carrier, SMS and SIM-data channels off, only the contacts flag remains
        // on, and the connection reports false.
        SimChannelManager.basicEnabled = SimChannelManager.carrierEnabled = SimChannelManager.smsEnabled = false;
        SimChannelManager.simDataEnabled = false;
        connect();
        assertFalse(ready);
        // Turning SIM data on and contacts off lets the reconnect succeed through the provider, on
        // channel type 3.
        SimChannelManager.simDataEnabled = true;
        SimChannelManager.contactsEnabled = false;
        api.checkDuoSim();
        awaitReady();
        assertTrue(ready);
        assertEquals(3, api.getOtiType());
    }

    @Test
    public void parsesCardResponses() {
        // The only difference from the next reply is the fourth byte, FF here and 03 there, and
        // that byte decides isSetQueen.
        SimStatus queen = SimChannelApi.proCardInfoResponse(SimLogger.hexToBytes("010208FF009000"));
        assertTrue(queen.isSetQueen());
        assertEquals(2, queen.getUsedSlot());
        assertFalse(SimChannelApi.proCardInfoResponse(SimLogger.hexToBytes("01020803009000")).isSetQueen());
        // A reply too short for the fields, or one whose status word is not OK, parses to null.
        assertNull(SimChannelApi.proCardInfoResponse(SimLogger.hexToBytes("0102089000")));
        assertNull(SimChannelApi.proCardInfoResponse(SimLogger.hexToBytes("010208FF006A83")));

        // 13-digit IMSI: only the last IMSI byte is FF, so the padding stays
        KingInfo padded = SimChannelApi.parseKingInfo(SimLogger.hexToBytes(
                "0194540000000001FF07815862000001F1FFFFFFFF9000"));
        assertTrue(padded.isInUsed());
        assertEquals("4540000000001FF", padded.getIMSI());
        assertEquals("85260000101", padded.getMSISDN());
        KingInfo stripped = SimChannelApi.parseKingInfo(SimLogger.hexToBytes(
                "00945400000001FFFF0081FFFFFFFFFFFFFFFFFFFF9000"));
        assertEquals("45400000001", stripped.getIMSI());
        assertEquals("", stripped.getMSISDN());
        // Truncated data and a non-OK status word both give null.
        assertNull(SimChannelApi.parseKingInfo(SimLogger.hexToBytes("00945400000001FFFF00819000")));
        assertNull(SimChannelApi.parseKingInfo(SimLogger.hexToBytes(
                "00945400000001FFFF0081FFFFFFFFFFFFFFFFFFFF6A83")));

        // The text is split on dashes: the first three fields map to identify, type and version,
        // and the rest, dashes included, becomes the other info.
        CardVersionInfo info = new CardVersionInfo("FILMCARD-DUO-2.1.0-x-y");
        assertEquals(Arrays.asList("FILMCARD", "DUO", "2.1.0", "x-y"), Arrays.asList(info.getCardIdentify(),
                info.getTypeIdentify(), info.getVerString(), info.getOtherInfo()));
        // A trailing dash with nothing after it leaves other info null.
        assertNull(new CardVersionInfo("FILMCARD-DUO-2.1.0-").getOtherInfo());
        // With only two fields, the card identify and the version string both stay null.
        CardVersionInfo tooShort = new CardVersionInfo("FILMCARD-DUO".getBytes());
        assertNull(tooShort.getCardIdentify());
        assertNull(tooShort.getVerString());
    }

    /** The phone's telephony service with carrier privileges, passing APDUs to the film card. */
    @Implements(TelephonyManager.class)
    public static class CarrierTelephony extends ShadowTelephonyManager {
        @Implementation
        protected boolean hasCarrierPrivileges() {
            // Always granted, so the API may open a logical channel through TelephonyManager.
            return true;
        }

        @Implementation
        protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
            // Every open succeeds on channel 1.
            return new IccOpenLogicalChannelResponse(1, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, null);
        }

        @Implementation
        protected String iccTransmitApduLogicalChannel(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
            // The header bytes are printed as two hex digits each and followed by any data; for
            // example cla 0xB1, ins 0xF6, p1 2, p2 0, p3 0 and null data give "B1F6020000". The
            // FilmCard reply is returned as hex.
            String apdu = String.format("%02X%02X%02X%02X%02X", cla, ins, p1, p2, p3) + (data == null ? "" : data);
            return SimLogger.toHex(FilmCard.get().process(SimLogger.hexToBytes(apdu)));
        }
    }

    /** The telephony provider's SIM data row, where the film card applet answers the APDU put in its name. */
    public static class SimInfo extends ContentProvider {
        /**
         * Holds whatever the last update wrote; query hands it back as the display name.
         */
        private String name = "SIM1";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name"});
            cursor.addRow(new Object[]{1, name});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // A name that starts with "DUOSIM>" carries a hex APDU after those seven characters;
            // the card's reply is stored as "DUOSIM<" plus hex, for the next query to return. Any
            // other name is stored as it is.
            name = values.getAsString("display_name");
            if (name != null && name.startsWith("DUOSIM>")) {
                name = "DUOSIM<" + SimLogger.toHex(FilmCard.get().process(SimLogger.hexToBytes(name.substring(7))));
            }
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
