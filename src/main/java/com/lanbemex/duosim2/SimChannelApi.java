/*
 * Drives a SimChannelManager that opens a channel to the SIM card, and reports the result through
 * a Handler either to a one-shot switch callback or to a persistent SimReady listener. Once a
 * channel is up, it builds command APDUs to read card info, slot records and the SIM position, and
 * to switch between the two SIMs; it also parses the response bytes. The switch flag and the last
 * SIM state are kept in the default SharedPreferences. A SIM_STATE_CHANGED receiver uses them to
 * start reconnecting, with a doubling delay, after a switch. checkDuoSim, or the two-argument
 * constructor, has to create the manager before any request method is used, and close tears it
 * down.
 */
package com.lanbemex.duosim2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;

public class SimChannelApi {
    private final String logTag = "SCApi";
    private Context context;
    /**
     * Requested type passed to each new manager; it starts at -1 and is replaced by the reported
     * type when backupOtiEnabled is set.
     */
    private int requestedType;
    private String simNumber;
    private String aid;
    /**
     * Type reported by the last successful connection, -1 until then; it is only logged here.
     */
    private int otiValue;
    /**
     * True from a successful onResult until the next initDispatcher or releaseDispatcher;
     * sendAPDU, sendAPDUOnly and the switch methods refuse to act while it is false.
     */
    private boolean supported;
    private boolean connecting;
    private boolean reconnecting;
    private SwitchSimCallback switchCallback;
    private SimReady simReadyListener;
    private SimChannelManager simDispatcher;
    private Handler handler;
    private Runnable reconnectTask;
    /**
     * Wait in milliseconds before the next retry; 0 means no retry is pending, which onResult uses
     * to decide whether a failure is final.
     */
    private long reconnectDelay;
    private boolean receiverRegistered;
    /**
     * Static, so the setting is shared by every instance.
     */
    private static boolean backupOtiEnabled;

    /**
     * Targets accepted by the switch methods.
     */
    public static final int TOQUEEN = 0;
    public static final int TOKING = 1;

    /**
     * Values returned by getSimPosition.
     */
    public static final int QUEENSIM = 0;
    public static final int KINGSIM = 1;
    public static final int UNKNOWSIM = -1;

    /**
     * Handler message codes for the connection result.
     */
    public static final int SC_SUPPORTED = 0;
    public static final int SC_NO_SUPPORT = 1;
    /**
     * Compares the new state against the saved one before overwriting it, so getSimState still
     * returns the previous state during the check.
     */
    private BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                Bundle bundle = intent.getExtras();
                String simState = bundle.getString("ss");
                SimLogger.debug("sim state=" + simState);
                boolean reconnect = false;
                // A LOADED state while the persisted switch flag is set means the SIM came back
                // after a switch; the flag is cleared first so later LOADED events do not
                // reconnect again.
                if (simState.equals("LOADED") && getSwitch()) {
                    SimLogger.debug("reconnecting");
                    saveSwitchState(false);
                    reconnect = true;
                } else if (getSimState().equals("IMSI")
                        && simState.equals("LOADED")) {
                    reconnect = true;
                }
                saveSimState(simState);
                if (reconnect) {
                    doReConnect();
                }
            }
        }
    };

    public interface CardInfoCallback {
        void onCardInfo(SimStatus result);
    }

    public interface IntegerResponse {
        void integerResponse(int i);
    }
    public interface KingInfoResponse {
        void kingInfoResponse(KingInfo kingInfo);
    }

    public interface SimReady {
        void simReady(boolean bResult);
    }

    public interface SwitchSimCallback {
        void OnSwitchSimCallback(boolean bResult);
    }

    /**
     * The Handler is built without a Looper argument, so it binds to the constructing thread's
     * Looper; every callback runs on that thread, and the thread must have a Looper.
     */
    public SimChannelApi(Context context) {
        // what 0: channel ready, what 1: channel not available
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The switch callback has priority and is cleared after one answer; the SimReady
                // listener stays set and is told on every result.
                switch (msg.what) {
                    case SC_SUPPORTED:
                        if (switchCallback != null) {
                            SimLogger.info("OTI=" + otiValue);
                            switchCallback.OnSwitchSimCallback(true);
                            switchCallback = null;
                        } else if (simReadyListener != null) {
                            SimLogger.info("OTI=" + otiValue);
                            simReadyListener.simReady(true);
                        } else {
                            SimLogger.debug("simReady callback is null");
                        }
                        break;
                    case SC_NO_SUPPORT:
                        if (switchCallback != null) {
                            switchCallback.OnSwitchSimCallback(false);
                            switchCallback = null;
                        } else if (simReadyListener != null) {
                            simReadyListener.simReady(false);
                        } else {
                            SimLogger.debug("simReady callback is null");
                        }
                        break;
                }
            }
        };

        reconnectTask = new Runnable() {
            @Override
            public void run() {
                // The delay doubles before each attempt, so the waits run 1000, 2000, 4000 ms and
                // onward.
                reconnectDelay = reconnectDelay * 2;
                SimLogger.debug("Reconning Timer=" + reconnectDelay);
                checkDuoSim();
            }

        };
        this.context = context;
        simReadyListener = null;
        switchCallback = null;
        requestedType = -1;
        simNumber = null;
        otiValue = -1;
        receiverRegistered = false;
        // Any switch flag left over from an earlier instance is cleared, so a stray LOADED event
        // does not start a reconnect.
        saveSwitchState(false);
        switchCallback = null;
    }

    /**
     * The listener is set before checkDuoSim, so the first connection result reaches it.
     */
    public SimChannelApi(Context context, SimReady simReady) {
        this(context);
        setOnSimReady(simReady);
        checkDuoSim();
    }

    /**
     * Expects at least 21 data bytes before the 2 trailing status bytes. Byte 0 is the in-use flag
     * (1 means used), bytes 1–8 hold the IMSI, byte 9 holds the MSISDN length, and the MSISDN
     * bytes start at offset 11. A null response, a status that isStatusOk rejects, or data that is
     * too short all return null.
     */
    public static KingInfo parseKingInfo(byte[] response) {
        KingInfo ret = null;
        byte[] kingInfoBuffer;
        if (response == null) {
            return null;
        }
        SimLogger.info("KingInfo:" + SimLogger.toHex(response));
        if (SimLogger.isStatusOk(response)) {
            int resLen = response.length - 2;
            if (resLen >= 21) {
                kingInfoBuffer = new byte[resLen];
                System.arraycopy(response, 0, kingInfoBuffer, 0, resLen);
                ret = new KingInfo();
                if (kingInfoBuffer[0] == 1) {
                    ret.setInUsed(true);
                }
                String imsi;
                byte[] bIMSI = new byte[8];
                System.arraycopy(kingInfoBuffer, 1, bIMSI, 0, 8);
                // trailing 0xFF bytes mark padding in the IMSI
                if ((bIMSI[7] & 0xff) == 0xff && (bIMSI[6] & 0xff) == 0xff) {
                    // The first hex digit is dropped from the IMSI in both branches.
                    imsi = SimLogger.stripPadding(SimLogger.toHex(bIMSI).substring(1));
                } else {
                    imsi = SimLogger.toHex(bIMSI).substring(1);
                }
                ret.setIMSI(imsi);
                // Bytes are signed, so a length byte of 0x80 or more reads as negative and leaves
                // the MSISDN empty.
                int msisdnLen = kingInfoBuffer[9];
                String msisdn = "";
                if (msisdnLen > 0) {
                    // The length counts one byte more than is copied; byte 10 is skipped.
                    byte[] bMSISDN = new byte[msisdnLen - 1];
                    System.arraycopy(kingInfoBuffer, 11, bMSISDN, 0, bMSISDN.length);
                    msisdn = SimLogger.toHex(SimLogger.swapBcdNibbles(bMSISDN));
                    msisdn = SimLogger.decodeNumber(msisdn);
                }
                ret.setMSISDN(msisdn);
                // The ICCID is whatever getKingInfo last cached, or empty if nothing has been read
                // yet.
                ret.setICCID(SimLogger.iccId != null ? SimLogger.iccId : "");
            }
        }
        return ret;
    }

    private void saveSwitchState(Boolean onSwitch) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the flag is stored before resetSim or the receiver
        // goes on.
        prefs.edit().putBoolean("onSwitch", onSwitch).commit();
    }

    private void saveSimState(String state) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString("simState", state).commit();
    }

    /**
     * Reads the second data byte: 0xFF maps to QUEENSIM and 0x12 to KINGSIM, while any other
     * value, a failed status or fewer than 2 data bytes give UNKNOWSIM.
     */
    private int parseSimPosition(byte[] response) {
        int position = UNKNOWSIM;
        if (response == null) {
            return UNKNOWSIM;
        }
        SimLogger.info("Sim Pos:" + SimLogger.toHex(response));
        if (SimLogger.isStatusOk(response)) {
            if (response.length - 2 >= 2) {
                int oti = response[1] & 0xFF;
                if (oti == 0xFF) {
                    position = QUEENSIM;
                } else if (oti == 0x12) {
                    position = KINGSIM;
                }
            }
        }
        return position;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        context.registerReceiver(simStateReceiver, filter);
        // The flag lets initDispatcher and close avoid registering twice or unregistering a
        // receiver that is not registered; Android throws IllegalArgumentException for the second
        // case.
        receiverRegistered = true;
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(simStateReceiver);
        receiverRegistered = false;
    }

    /**
     * Setting the field to null makes a late onResult from this manager return early.
     */
    private void releaseDispatcher() {
        if (simDispatcher != null) {
            simDispatcher.closeAll();
            simDispatcher = null;
        }
        supported = false;
    }

    /**
     * Each call replaces the manager, and connecting stays true until its callback runs.
     */
    private void initDispatcher() {
        if (simDispatcher != null) {
            simDispatcher.closeAll();
        }
        if (!receiverRegistered) {
            registerReceiver();
        }
        supported = false;
        connecting = true;
        simDispatcher = new SimChannelManager(context, requestedType, aid, simNumber, new SimChannelManager.ChannelCallback() {
            @Override
            public void onResult(boolean bResult, int type) {
                SimLogger.debug("duosim supported=" + bResult);
                connecting = false;
                // A manager released by close() or a switch no longer reports.
                if (simDispatcher == null) {
                    return;
                }
                if (bResult) {
                    reconnectDelay = 0L;
                    supported = bResult;
                    reconnecting = false;
                    saveSwitchState(false);
                    // With the backup setting on, the reported type becomes the requested type for
                    // the next connection.
                    if (backupOtiEnabled) {
                        requestedType = type;
                    }
                    otiValue = type;
                    Message.obtain(handler, SC_SUPPORTED).sendToTarget();
                } else if (reconnectDelay > 0) {
                    SimLogger.debug("reConnecting Timer=" + reconnectDelay);
                    if (reconnectDelay < 60000) {
                        SimLogger.debug("post reconnecting");
                        handler.postDelayed(reconnectTask, reconnectDelay);
                    } else {
                        reconnectDelay=0;
                    }
                }
                // A failure is reported only when no retry is pending: either a plain connection
                // attempt failed, or the retry limit was reached.
                if (!bResult && reconnectDelay == 0) {
                    reconnecting = false;
                    Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
                }
            }
        });
    }

    /**
     * Sends the command without waiting for a reply, sets the switch flag, and drops the manager;
     * the SIM's later LOADED broadcast then triggers doReConnect.
     */
    private void resetSim() {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0xB0;
        apdu[1] = (byte) 0xF6;
        apdu[2] = 7;
        saveSwitchState(true);
        simDispatcher.forwardApdu(apdu);
        releaseDispatcher();
    }

    /**
     * These static setters write static SimChannelManager fields, so they apply across all
     * instances.
     */
    public static void setAdnUsed(boolean bUsed) {
        SimChannelManager.contactsEnabled = bUsed;
    }

    public static void setCarrierSerivceUsed(boolean bUsed) {
        SimChannelManager.carrierEnabled = bUsed;
    }

    public static void setOpenMobileUsed(boolean bUsed) {
        SimChannelManager.basicEnabled = bUsed;
    }

    public static void setSmsUsed(boolean bUsed) {
        SimChannelManager.smsEnabled = bUsed;
    }

    public static void setUseBackupOtiType(boolean bUse) {
        backupOtiEnabled = bUse;
    }

    /**
     * The aid is the hex form of the device id read by SimLogger; both channel classes are set to
     * mode 14 before the new manager starts connecting.
     */
    public void checkDuoSim() {
        aid = SimLogger.toHex(SimLogger.readDeviceId());
        supported = false;
        ContactsChannel.setMode(14);
        SimDataChannel.setMode(14);
        initDispatcher();
    }

    public void close() {
        // The pending retry is removed before the release, so a queued retry cannot create a new
        // manager after close.
        handler.removeCallbacks(reconnectTask);
        reconnecting = false;
        reconnectDelay = 0L;
        releaseDispatcher();
        if (receiverRegistered) {
            unregisterReceiver();
        }
    }

    public void doReConnect() {
        // The guard stops repeated SIM events from stacking timers; reconnecting is cleared by a
        // success, a final failure or close.
        if (!reconnecting) {
            SimLogger.debug("reConnecting.....");
            reconnecting = true;
            reconnectDelay=1000L;
            handler.postDelayed(reconnectTask, reconnectDelay);
        }
    }

    /**
     * Returns null while no channel is up, because sendAPDU then returns null.
     */
    public SimStatus getCardInfo() {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0x91;
        apdu[1] = (byte) 0xB0;
        apdu[3] = 2;
        apdu[4] = 5;
        return proCardInfoResponse(sendAPDU(apdu));
    }

    /**
     * Unlike the blocking form, this sends through the manager directly without checking
     * supported, so checkDuoSim must have created one.
     */
    public void getCardInfo(final CardInfoCallback itf) {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0x91;
        apdu[1] = (byte) 0xB0;
        apdu[3] = 2;
        apdu[4] = 5;
        simDispatcher.sendApduAsync(apdu, new ApduCallback() {
            @Override
            public void onResponse(byte[] response) {
                itf.onCardInfo(proCardInfoResponse(response));
            }
        });
    }

    public String getIccId() {
        return SimLogger.iccId;
    }

    public void getKingInfo(final KingInfoResponse itf) {
        final byte[] apdu = new byte[]{(byte) 0x91, (byte) 0xB0, 0x12, 3, 21};
        // The ICCID (91 B0 00 01 0A) is read first, so parseKingInfo finds it in SimLogger.iccId.
        simDispatcher.sendApduAsync(new byte[]{(byte) 0x91, (byte) 0xB0, 0, 1, 10}, new ApduCallback() {
            @Override
            public void onResponse(byte[] iccid) {
                if (SimLogger.isStatusOk(iccid)) {
                    // The 2 trailing status bytes are stripped before decoding.
                    byte[] data = Arrays.copyOf(iccid, iccid.length - 2);
                    SimLogger.iccId = SimLogger.decodeNumber(SimLogger.toHex(SimLogger.swapBcdNibbles(data)));
                }
                simDispatcher.sendApduAsync(apdu, new ApduCallback() {
                    @Override
                    public void onResponse(byte[] response) {
                        itf.kingInfoResponse(parseKingInfo(response));
                    }
                });
            }
        });
    }

    /**
     * Asks the live manager for its state rather than returning the cached otiValue.
     */
    public int getOtiType() {
        return simDispatcher.getState();
    }

    /**
     * Returns UNKNOWSIM while no channel is up.
     */
    public int getSimPosition() {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0xB1;
        apdu[1] = (byte) 0xF6;
        apdu[2] = 8;
        apdu[4] = 6;
        return parseSimPosition(sendAPDU(apdu));
    }

    public void getSimPosition(final IntegerResponse itf) {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0xB1;
        apdu[1] = (byte) 0xF6;
        apdu[2] = 8;
        apdu[4] = 6;
        simDispatcher.sendApduAsync(apdu, new ApduCallback() {
            @Override
            public void onResponse(byte[] response) {
                itf.integerResponse(parseSimPosition(response));
            }
        });
    }

    public String getSimState() {
        // Returns an empty string until the receiver has saved a state.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("simState", "");
    }

    /**
     * Uses the same command shape as getKingInfo, with P1 set to the slot after a byte cast, so
     * slot 256 becomes 0. The ICCID is not re-read here.
     */
    public KingInfo getSlotInfo(int slot) {
        byte[] apdu = new byte[5];
        apdu[0] = (byte) 0x91;
        apdu[1] = (byte) 0xB0;
        apdu[3] = 3;
        apdu[4] = 21;
        apdu[2] = (byte) slot;
        return parseKingInfo(sendAPDU(apdu));
    }

    public boolean getSwitch() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onSwitch", false);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isReConnecting() {
        return reconnecting;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Needs at least 5 data bytes: activated flag, used slots, total slots, current slot and
     * preload status. A current-slot byte of 0xFF reads as -1 because bytes are signed, and that
     * value marks the queen as set.
     */
    public static SimStatus proCardInfoResponse(byte[] response) {
        SimStatus ret = null;
        byte[] cardInfoBuffer;
        if (response == null) {
            return null;
        }
        SimLogger.debug("Card Info:" + SimLogger.toHex(response));
        if (SimLogger.isStatusOk(response)) {
            int resLen = response.length - 2;
            if (resLen >= 5) {
                cardInfoBuffer = new byte[resLen];
                System.arraycopy(response, 0, cardInfoBuffer, 0, resLen);
                ret = new SimStatus();
                if (cardInfoBuffer[0] == 1) {
                    ret.setActivated(true);
                }
                ret.setUsedSlot(cardInfoBuffer[1]);
                ret.setTotalSlot(cardInfoBuffer[2]);
                ret.setCurrentUsedSlot(cardInfoBuffer[3]);
                if (ret.getCurrentUsedSlot() == -1) {
                    ret.setSetQueen(true);
                }
                ret.setPreloadStatus(cardInfoBuffer[4]);
            }
        }
        return ret;
    }

    /**
     * When no channel is up, the callback gets null at once on the caller's thread.
     */
    public void sendAPDU(byte[] apdu, final ApduCallback itf) {
        if (supported) {
            simDispatcher.sendApduAsync(apdu, itf);
        } else {
            itf.onResponse(null);
        }
    }

    public byte[] sendAPDU(byte[] apdu) {
        if (supported) {
            return simDispatcher.transmitApdu(apdu);
        }
        return null;
    }

    public void sendAPDUOnly(byte[] apdu) {
        if (supported) {
            simDispatcher.forwardApdu(apdu);
        }
    }

    public void setOnSimReady(SimReady scReady) {
        simReadyListener = scReady;
    }

    /**
     * TOQUEEN sends P1 1 and TOKING sends P1 2; any other state does nothing and answers no
     * callback. A successful send leaves supported false after resetSim, and the answer comes
     * later from the reconnect that follows the SIM's LOADED broadcast.
     */
    public void switchSim(int state) {
        byte[] sendData = new byte[5];
        sendData[0] = (byte) 0xB1;
        sendData[1] = (byte) 0xF6;
        switch (state) {
            case TOQUEEN:
                sendData[2] = 1;
                break;
            case TOKING:
                sendData[2] = 2;
                break;
        }
        if (state == TOQUEEN || state == TOKING) {
            // Without a connected channel nothing can be sent, so the switch fails at once.
            if (!supported) {
                failSwitch();
                return;
            }
            sendAPDUOnly(sendData);
            saveSwitchState(true);
            resetSim();
        }
    }

    public void switchSim(int state, String msisdn) {
        if (TextUtils.isEmpty(msisdn)) {
            switchSim(state);
            return;
        }
        switchSimWithCFNumber(state, msisdn);
    }

    /**
     * The callback is stored before the thread starts, so both failSwitch and the later connection
     * result can answer it. It is answered on the Handler's thread, not on this worker thread.
     */
    public void switchSim(final int state, final String msisdn, SwitchSimCallback callback) {
        switchCallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                switchSim(state, msisdn);
            }
        }).start();
    }

    /**
     * Uses P1 3 for TOQUEEN and 4 for TOKING; any other state leaves P1 at 0. A null desNo sends
     * nothing and answers no callback.
     */
    public void switchSimWithCFNumber(int state, String desNo) {
        byte[] apcCmd = new byte[5];
        apcCmd[0] = (byte) 0xB1;
        apcCmd[1] = (byte) 0xF6;
        switch (state) {
            case TOQUEEN:
                apcCmd[2] = 3;
                break;
            case TOKING:
                apcCmd[2] = 4;
                break;
            default:
                break;
        }
        // Without a connected channel nothing can be sent, so the switch fails at once.
        if (!supported) {
            failSwitch();
            return;
        }
        if (desNo != null) {
            // Dashes and spaces are removed first. Numbers longer than a long can hold also fail
            // the check below. On failure the exception is caught, nothing is sent and a waiting
            // switch callback is answered false.
            desNo = desNo.replace("-", "").replace(" ", "");
            int destLen = desNo.length();
            if (destLen > 0) {
                try {
                    // rejects numbers that are not purely numeric
                    Long.valueOf(desNo).longValue();
                    // An odd digit count is padded with F, so "1234567" becomes "1234567F".
                    if (destLen % 2 == 1) {
                        desNo = desNo + "F";
                    }
                    byte[] numberBytes = SimLogger.hexToBytes(desNo);
                    // With n number bytes from hexToBytes, the command is the 5-byte header, whose
                    // Lc at index 4 is n + 2, followed by 0, n and the n bytes.
                    byte[] cmd = new byte[(apcCmd.length + 2) + numberBytes.length];
                    System.arraycopy(apcCmd, 0, cmd, 0, apcCmd.length);
                    cmd[4] = (byte) (numberBytes.length + 2);
                    cmd[5] = 0;
                    cmd[6] = (byte) numberBytes.length;
                    System.arraycopy(numberBytes, 0, cmd, 7, numberBytes.length);
                    SimLogger.debug(SimLogger.toHex(cmd));
                    sendAPDUOnly(cmd);
                    saveSwitchState(true);
                    // No reset command is sent here; the manager is just dropped, and the switch
                    // flag is left for the receiver to act on.
                    releaseDispatcher();
                } catch (Exception e) {
                    e.printStackTrace();
                    failSwitch();
                }
            } else {
                failSwitch();
            }
        }
    }

    /** Answers a waiting switch callback with false; simReady listeners are not told. */
    private void failSwitch() {
        // The Handler is used, so the callback runs on the constructing thread and is cleared
        // there.
        if (switchCallback != null) {
            Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
        }
    }
}
