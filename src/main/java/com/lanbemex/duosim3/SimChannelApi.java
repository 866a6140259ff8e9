/*
 * Wraps duosim2's SimChannelManager for the card applet. Connect replaces any open manager with a
 * new one for an AID and slot. getKingInfo, SwitchSlot and sendDownloadData each copy the current
 * manager, run their APDU exchange on a new thread and post the outcome to the main looper through
 * mainHandler. Commands started before Connect, or after close, find no manager, and transmit
 * returns null for them instead of calling into it. getKingInfo reuses duosim2's parsers and
 * copies their results into KingInfo and SlotInfo. The four static setters pass their flags
 * straight to duosim2's SimChannelApi.
 */
package com.lanbemex.duosim3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanbemex.duosim2.SimChannelManager;
import com.lanbemex.duosim2.SimLogger;
import com.lanbemex.duosim2.SimStatus;

import java.util.Arrays;
import java.util.List;

import static com.lanbemex.duosim2.SimChannelApi.parseKingInfo;
import static com.lanbemex.duosim2.SimChannelApi.proCardInfoResponse;

/**
 * The film card API the screens use, over duosim2's SimChannelManager. Connect on the main thread;
 * commands run on a worker thread and every callback arrives on the main thread.
 */
public class SimChannelApi {
    /**
     * Fixed command APDUs: CARD_INFO feeds proCardInfoResponse and MASTER_ID the master id read.
     * RESET is forwarded only after a successful slot switch.
     */
    private static final byte[] CARD_INFO = {(byte) 0x91, (byte) 0xB0, 0, 2, 5};
    private static final byte[] MASTER_ID = {(byte) 0x91, (byte) 0xB0, 0, 4, 8};
    private static final byte[] RESET = {(byte) 0xB0, (byte) 0xF6, 7, 0, 0};
    private Context context;
    private SimChannelManager manager;
    /**
     * Bound to the main looper when the object is built, so every callback posted through it runs
     * on the main thread, whatever thread created this object.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface SCSupported {
        void isSupported(boolean supported);
    }

    public interface KingInfoCallback {
        void OnKingInfoCallback(KingInfo kingInfo);
    }

    public interface SwitchCallback {
        void OnSwitchCallback(boolean result);
    }

    public SimChannelApi(Context context) {
        this.context = context;
    }

    public static void setOpenMobileUsed(boolean bUsed) {
        com.lanbemex.duosim2.SimChannelApi.setOpenMobileUsed(bUsed);
    }

    public static void setCarrierSerivceUsed(boolean bUsed) {
        com.lanbemex.duosim2.SimChannelApi.setCarrierSerivceUsed(bUsed);
    }

    public static void setSmsUsed(boolean bUsed) {
        com.lanbemex.duosim2.SimChannelApi.setSmsUsed(bUsed);
    }

    public static void setAdnUsed(boolean bUsed) {
        com.lanbemex.duosim2.SimChannelApi.setAdnUsed(bUsed);
    }

    /**
     * Opens a channel to the applet aid; the manager answers on this (main) thread.
     */
    public void Connect(String aid, String slotId, final SCSupported scSupported) {
        // Closing first keeps at most one manager, with its channels, open per instance: a second
        // Connect drops the earlier manager before opening the new one.
        close();
        manager = new SimChannelManager(context, -1, aid, slotId, new SimChannelManager.ChannelCallback() {
            @Override
            public void onResult(boolean success, int type) {
                SimLogger.debug("duosim3 supported=" + success + " type=" + type);
                scSupported.isSupported(success);
            }
        });
    }

    public void close() {
        // Setting the field to null means commands started later see no manager. Commands already
        // running keep the manager they copied.
        if (manager != null) {
            manager.closeAll();
            manager = null;
        }
    }

    /**
     * With no manager there is no exchange and the caller gets null rather than an exception.
     */
    private static byte[] transmit(SimChannelManager m, byte[] apdu) {
        return m == null ? null : m.transmitApdu(apdu);
    }

    /**
     * Builds the slot-record read for one slot. The int is cast to a byte, so 255 goes out as
     * 0xFF; parseKingInfo turns the answer into duosim2's record.
     */
    private static com.lanbemex.duosim2.KingInfo readSlot(SimChannelManager m, int slot) {
        return parseKingInfo(transmit(m, new byte[]{(byte) 0x91, (byte) 0xB0, (byte) slot, 3, 0x15}));
    }

    /**
     * Reads card info, master id, the phone SIM's record (slot 0xFF) and the current slot's record.
     */
    public void getKingInfo(final KingInfoCallback callback) {
        // Copied once, so the whole command sequence goes to one manager even if Connect or close
        // replaces the field while the thread runs.
        final SimChannelManager m = manager;
        new Thread() {
            @Override
            public void run() {
                final KingInfo info = new KingInfo();
                SimStatus status = proCardInfoResponse(transmit(m, CARD_INFO));
                if (status != null) {
                    // proCardInfoResponse keeps the byte signed; the app compares 255 and 18
                    status.setCurrentUsedSlot(status.getCurrentUsedSlot() & 0xFF);
                    info.cardInfo = status;
                }
                // The reads are independent: a failed card-info read still lets the master id and
                // the phone SIM's record be read. Only the current slot's read depends on the card
                // info.
                byte[] id = transmit(m, MASTER_ID);
                if (SimLogger.isStatusOk(id)) {
                    // The last two bytes are the status word, so they are cut off. For example, a
                    // 10-byte answer leaves 8 bytes, which become 16 hex characters.
                    info.masterId = SimLogger.toHex(Arrays.copyOf(id, id.length - 2));
                }
                com.lanbemex.duosim2.KingInfo last = readSlot(m, 0xFF);
                if (last != null) {
                    // Copied field by field because duosim3 hands out its own SlotInfo type. Only
                    // in-use, IMSI, MSISDN and ICCID are carried over.
                    info.lastSlotInfo = new SlotInfo();
                    info.lastSlotInfo.setInUsed(last.isInUsed());
                    info.lastSlotInfo.setIMSI(last.getIMSI());
                    info.lastSlotInfo.setMSISDN(last.getMSISDN());
                    info.lastSlotInfo.setICCID(last.getICCID());
                }
                // Uses the 0..255 value set above; readSlot casts it back to a byte. With no card
                // info, no slot is read and currentImsi stays null.
                com.lanbemex.duosim2.KingInfo current = status == null ? null : readSlot(m, status.getCurrentUsedSlot());
                info.currentImsi = current == null ? null : current.getIMSI();
                SimLogger.info("duosim3 " + info);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnKingInfoCallback(info);
                    }
                });
            }
        }.start();
    }

    /**
     * Makes slot (0xFF, 0x12 or a package slot) current, then resets the card so the phone reloads it.
     */
    public void SwitchSlot(final int slot, final SwitchCallback callback) {
        final SimChannelManager m = manager;
        new Thread() {
            @Override
            public void run() {
                // The slot is sent as one byte of the switch APDU. Success is decided only by this
                // answer's status.
                final boolean result = SimLogger.isStatusOk(transmit(m, new byte[]{(byte) 0xB1, (byte) 0xF6, 5, (byte) slot, 0}));
                if (result) {
                    // The reset is sent only after the switch succeeded. Its answer is not looked
                    // at, so it never changes result.
                    m.forwardApdu(RESET);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnSwitchCallback(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Sends the package APDUs in order, stopping at the first missing answer or non-9000 status.
     * Every answer is checked whatever checkResponse says. result: all answered 9000 (false for an
     * empty list); reason: hex of the last answer received.
     */
    public void sendDownloadData(final List<byte[]> apdus, boolean checkResponse, final DownloadCallback callback) {
        final SimChannelManager m = manager;
        new Thread() {
            @Override
            public void run() {
                // A null or empty list sends nothing and reports false with an empty reason.
                boolean ok = apdus != null && !apdus.isEmpty();
                String reason = "";
                // Example: with three APDUs where the second answers a non-9000 status, ok turns
                // false and the third is never sent. The result is false and reason is the second
                // answer's hex.
                for (int i = 0; ok && i < apdus.size(); i++) {
                    byte[] response = transmit(m, apdus.get(i));
                    ok = SimLogger.isStatusOk(response);
                    // A null answer keeps the previous answer's hex as the reason.
                    reason = response != null ? SimLogger.toHex(response) : reason;
                }
                final boolean result = ok;
                final String lastResponse = reason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.downloadCallback(result, lastResponse);
                    }
                });
            }
        }.start();
    }
}
