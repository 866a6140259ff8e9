/*
 * Finds a working path to the SIM by trying channel types one after another, then routes APDUs
 * through whichever one opened. runNextStep starts the type at channelOrder[stepIndex]. Each start
 * method either skips by calling advanceStep, or builds that channel and waits for its callback.
 * On success the callback records currentType and posts message 0; on failure it drops the channel
 * and advances. When the order runs out, message 1 reports failure. After that, the send, query
 * and close methods switch on currentType, and SendThread and TransmitThread reach types 2 to 4
 * from background threads.
 */
package com.lanbemex.duosim2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

public class SimChannelManager {
    public static final int TYPE_BASIC = 0;
    public static final int TYPE_EXTRA = 1;

    public static final int RETRY_DELAY = 10;
    public static final int TIMEOUT = 20;

    public static final int CHANNEL_NONE = 0;
    public static final int CHANNEL_SMS = 1;
    public static final int CHANNEL_CONTACTS = 2;
    public static final int CHANNEL_SIM_DATA = 3;
    public static final int CHANNEL_ADN = 4;

    public static final int INVALID = -1;

    /**
     * Static switches shared by every instance; a disabled type is skipped, and simDataEnabled
     * also decides whether the constructor checks for a SIM.
     */
    public static boolean basicEnabled = true;
    public static boolean carrierEnabled = true;
    public static boolean smsEnabled = true;
    public static boolean contactsEnabled = true;
    public static boolean simDataEnabled = true;
    /**
     * Matched as lowercase substrings of the manufacturer name; a match skips the basic channel.
     */
    private String[] blockedModels = new String[]{
        "asus"
    };


    private Context context;
    /**
     * -1 allows any channel type; any other value lets only that type be tried.
     */
    private int requestedType = -1;
    private String aid;
    private String slotId;

    private Object lock = new Object();

    private SmartcardManager basicChannel;
    private CarrierServiceChannel carrierChannel;
    private SmsChannel smsChannel;
    private ContactsChannel contactsChannel;
    private SimDataChannel simDataChannel;
    public static String manufacturer;
    public static String model;
    public static int sdkVersion;
    /**
     * Type of the opened channel (0 basic, 1 carrier, 2 SMS, 3 SIM data, 4 contacts); stays
     * INVALID until a channel opens.
     */
    private int currentType = INVALID;
    private ChannelCallback listener;

    // channel types in the order they are tried: 0 basic, 1 carrier service, 2 SMS, 4 contacts, 3 SIM data
    private int[] channelOrder = new int[] {1, 0, 2, 4, 3};
    /**
     * Index into channelOrder of the type being tried; reset to 0 once every type has failed.
     */
    private int stepIndex;

    // what 0: channel opened, 1: no channel, 10: async APDU result, 20: sync data
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SimLogger.log("Message What=" + msg.what);
            switch (msg.what) {
                case 10:
                    if (resultCallback != null) {
                        resultCallback.onResponse((byte[]) msg.obj);
                    }
                    break;
                case 20:
                    SimLogger.log("received Sync Data");
                    syncData = (byte[]) msg.obj;
                    break;
                case 0:
                    if (listener != null) {
                        // currentType is set before message 0 is posted, so the listener sees the
                        // opened type.
                        listener.onResult(true, currentType);
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onResult(false, -1);
                    }
                    break;
            }
        }
    };

    /**
     * Starts the search at once; the outcome reaches listener through the handler, never from
     * within this constructor call.
     */
    public SimChannelManager(Context ctx, int reqType, String aid, String slotId, ChannelCallback listener) {
        context = ctx;
        this.aid = aid;
        this.slotId = slotId;
        this.listener = listener;

        SimLogger.logLevel = 0;
        stepIndex = 0;
        // Must run before runNextStep, because isBlockedModel reads the static manufacturer field
        // that this call sets.
        logDeviceInfo();
        // With simDataEnabled off, the SIM count is not checked and the search always starts.
        boolean cardOK = false;
        if (simDataEnabled) {
            cardOK = SimLogger.getSimCount(ctx) > 0;
        } else {
            cardOK = true;
        }
        requestedType = reqType;
        if (cardOK) {
            runNextStep();
        } else {
            // With no SIM, the failure still arrives through the handler after the constructor
            // returns.
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * Passes one flag to every channel class; for the carrier channel, false means an opened
     * channel is accepted without probe APDUs.
     */
    public static void setDebug(boolean enable) {
        SmartcardManager.setCheckEnabled(enable);
        CarrierServiceChannel.setEnabled(enable);
        SmsChannel.setEnabled(enable);
        ContactsChannel.setEnabled(enable);
        SimDataChannel.setEnabled(enable);
    }

    /**
     * Example: with requestedType 2, the carrier and basic steps skip and SMS is tried; if SMS
     * fails, contacts and SIM data skip too and message 1 follows. Skips recurse synchronously,
     * while a real attempt returns and resumes from its callback.
     */
    private void runNextStep() {
        if (stepIndex < channelOrder.length) {
            switch(channelOrder[stepIndex]){
                case 0:
                    startBasic();
                    break;
                case 1:
                    startCarrier();
                    break;
                case 2:
                    startSms();
                    break;
                case 3:
                    startSimData();
                    break;
                case 4:
                    startContacts();
                    break;
            }
        } else {
            stepIndex = 0;
            Message.obtain(handler, 1).sendToTarget();
        }
    }

    /**
     * Moves to the next entry of channelOrder; called both for skips and from failure callbacks.
     */
    private void advanceStep() {
        stepIndex++;
        runNextStep();
    }

    /**
     * "ASUS" becomes "asus" and matches; manufacturer stays null until logDeviceInfo has run.
     */
    private boolean isBlockedModel() {
        for (int i = 0; i < blockedModels.length; i++) {
            if (manufacturer.toLowerCase().contains(blockedModels[i])) {
                return true;
            }
        }
        return false;
    }

    private void startBasic() {
        // The basic channel is tried only when it is enabled, smartcard support is reported and
        // the manufacturer is not blocked; otherwise the step is skipped.
        if (basicEnabled && SimLogger.isSmartcardSupported(context) && !isBlockedModel()) {
            if ((requestedType > -1) && (requestedType != 0)) {
                advanceStep();
                return;
            }
            // The callback may come later; returning here leaves advanceStep to the callback.
            basicChannel = new SmartcardManager(context, aid, new SmartcardManager.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        currentType = 0;
                        Message.obtain(handler, 0).sendToTarget();
                    } else {
                        // A failed channel is closed and set to null so that closeAll and the send
                        // methods ignore it.
                        basicChannel.closeChannel();
                        basicChannel = null;
                        advanceStep();
                    }
                }
            });
            return;
        }
        advanceStep();
    }

    private void startCarrier() {
        if (carrierEnabled) {
            if ((requestedType > -1) && (requestedType != 1)) {
                advanceStep();
                return;
            }
            // Its open runs on a worker thread and reports through its own handler, so this
            // callback fires on the looper of the thread that called startCarrier.
            carrierChannel = new CarrierServiceChannel(context, aid, new CarrierServiceChannel.Listener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        currentType = 1;
                        Message.obtain(handler, 0).sendToTarget();
                    } else {
                        carrierChannel.closeChannel();
                        carrierChannel = null;
                        advanceStep();
                    }
                }
            });
            return;
        }
        advanceStep();
    }

    /**
     * Looks the class up by name, so a missing support library turns the permission checks off
     * instead of failing.
     */
    private boolean hasSupportLib() {
        try {
            Class.forName("android.support.v4.app.ActivityCompat");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void startSms() {
        if (smsEnabled) {
            if ((requestedType > -1) && (requestedType != 2)) {
                advanceStep();
                return;
            }
            boolean isAllow = true;
            // From API 23, with the support library present, all four SMS permissions must be
            // granted; on older systems or without the library the check is skipped.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && hasSupportLib()) {
                int grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_SMS");
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllow) {
                // On failure, the SMS channel reference is only cleared before moving on.
                smsChannel = new SmsChannel(context, slotId, new SmsChannel.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            currentType = 2;
                            Message.obtain(handler, 0).sendToTarget();
                        } else {
                            smsChannel = null;
                            advanceStep();
                        }
                    }
                });
                return;
            } else {
                // Without permission, the step falls through to advanceStep below.
                SimLogger.log("NO SMS Permission");
            }
        }
        advanceStep();
    }
    private void startContacts() {
        if (contactsEnabled) {
            if ((requestedType > -1) && (requestedType != 4)) {
                advanceStep();
                return;
            }
            boolean isAllow = true;
            // Contacts needs READ_SMS, READ_CONTACTS and WRITE_CONTACTS on API 23 and later.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && hasSupportLib()) {
                int grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllow) {
                contactsChannel = new ContactsChannel(context, slotId, new ContactsChannel.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            currentType = 4;
                            Message.obtain(handler, 0).sendToTarget();
                        } else {
                            contactsChannel.close();
                            contactsChannel = null;
                            advanceStep();
                        }
                    }
                });
                return;
            } else {
                SimLogger.log("NO ADN Permission");
            }
        }
        advanceStep();
    }
    private void startSimData() {
        if (simDataEnabled) {
            if ((requestedType > -1) && (requestedType != 3)) {
                advanceStep();
                return;
            }
            boolean isAllow = true;
            // Same three permissions as contacts; a refusal here is skipped without logging.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && hasSupportLib()) {
                int grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
                grantResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
                isAllow = isAllow && (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllow) {

                simDataChannel = new SimDataChannel(context, slotId, new SimDataChannel.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            currentType = 3;
                            Message.obtain(handler, 0).sendToTarget();
                        } else {
                            simDataChannel.close();
                            simDataChannel = null;
                            advanceStep();
                        }
                    }
                });
                return;
            }
        }
        advanceStep();
    }


    /**
     * Fills the static manufacturer, model and sdkVersion fields shared by every instance, then
     * logs them.
     */
    @SuppressLint("NewApi")
    private void logDeviceInfo() {
        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        SimLogger.log("Manufacturer=" + manufacturer);
        SimLogger.log("Modal=" + model);
        SimLogger.log("SDK=" + sdkVersion);
    }

    private ApduCallback resultCallback;

    /**
     * Returns the opened type, or INVALID (-1) while none is open.
     */
    public int getState(){
        return currentType;
    }

    private byte[] syncData;

    /**
     * Types 0 and 1 answer on the caller's thread before this returns. The other types run on
     * SendThread and answer through message 10 on the handler's thread. Only one callback is kept,
     * so a second call before the first reply replaces it.
     */
    public void sendApduAsync(byte[] apdu, ApduCallback cb) {
        if (currentType == 0 || currentType == 1) {
            cb.onResponse(transmitApdu(apdu));
        } else {
            resultCallback = cb;
            (new SendThread(handler, apdu)).start();
        }
    }

    /**
     * Reads currentType and the channel fields off the handler's thread; a type without a channel
     * yields a null response.
     */
    private class SendThread extends Thread{
        private Handler handler;
        private byte[] apdu;

        public SendThread(Handler handler, byte[] apdu){
            this.handler = handler;
            this.apdu = apdu;
        }
        public void run(){
            Message msg = Message.obtain(handler, 10);
            byte[] response = null;
            // currentType is read when the thread runs, so a change after start picks a different
            // channel.
            switch (currentType) {
                case 2:
                    if (smsChannel != null) {
                        response = smsChannel.transmitApdu(apdu);
                    }
                    break;
                case 3:
                    if (simDataChannel != null) {
                        response = simDataChannel.transmitApdu(apdu);
                    }
                    break;
                case 4:
                    if (contactsChannel != null) {
                        response = contactsChannel.transmitApdu(apdu);
                    }
                    break;
            }
            msg.obj = response;
            msg.sendToTarget();
        }
    }

    /**
     * Blocking send; returns null when no channel is open or the matching channel is gone.
     */
    public byte[] transmitApdu(byte[] apdu) {
        byte[] result = null;
        switch (currentType) {
            case 0:
                if (basicChannel != null) {

                    result = basicChannel.transmitApdu(apdu);
                }
                break;
            case 1:
                if (carrierChannel != null) {
                    result = carrierChannel.transmitApdu(apdu);
                }
                break;
            case 2:
                if (smsChannel != null) {
                    result = smsChannel.transmitApdu(apdu);
                }
                break;
            case 3:
                if (simDataChannel != null) {
                    result = simDataChannel.transmitApdu(apdu);
                }
                break;
            case 4:
                if (contactsChannel != null) {
                    result = contactsChannel.transmitApdu(apdu);
                }
                break;
        }
        return result;
    }

    /**
     * Only SIM data (3) and contacts (4) have a channel id; other types give -1.
     */
    public int getChannelId() {
        int result = -1;
        switch (currentType) {
            case 4:
                result = contactsChannel.getChannelId();
                break;
            case 3:
                result = simDataChannel.getChannelId();
                break;
        }
        return result;
    }

    /**
     * Send without a result: basic and carrier use transmitApdu and drop the reply, while the
     * other types call their forwardApdu.
     */
    public void forwardApdu(byte[] apdu) {
        switch (currentType) {
            case 0:
                if (basicChannel != null) {
                    basicChannel.transmitApdu(apdu);
                }
                break;
            case 1:
                if (carrierChannel != null) {
                    carrierChannel.transmitApdu(apdu);
                }
                break;
            case 2:
                if (smsChannel != null) {
                    smsChannel.forwardApdu(apdu);
                }
                break;
            case 3:
                if (simDataChannel != null) {
                    simDataChannel.forwardApdu(apdu);
                }
                break;
            case 4:
                if (contactsChannel != null) {
                    contactsChannel.forwardApdu(apdu);
                }
                break;
        }
    }

    /**
     * Forwards an APDU off the calling thread for types 2 to 4; other types do nothing.
     */
    private class TransmitThread extends Thread {
        private byte[] apdu;
        public TransmitThread(byte[] apdu) {
            this.apdu = apdu;
        }
        public void run() {
            switch (currentType) {
                case 2:
                    if (smsChannel != null) {
                        smsChannel.forwardApdu(apdu);
                    }
                    break;
                case 3:
                    if (simDataChannel != null) {
                        simDataChannel.forwardApdu(apdu);
                    }
                    break;
                case 4:
                    if (contactsChannel != null) {
                        contactsChannel.forwardApdu(apdu);
                    }
                    break;
            }
        }

    }

    /**
     * As with getChannelId, only types 3 and 4 answer; others give -1.
     */
    public int getSlotChannelId() {
        int result = -1;
        switch (currentType) {
            case 4:
                result = contactsChannel.getSlotChannelId();
                break;
            case 3:
                result = simDataChannel.getSlotChannelId();
                break;
        }
        return result;

    }

    /**
     * Only the SMS type (2) has an SMS id.
     */
    public int getSmsId() {
        int result = -1;
        switch (currentType) {
            case 2:
                result = smsChannel.getSmsId();
                break;
        }
        return result;
    }

    /**
     * SMS (2) and SIM data (3) report slot info; other types give -1.
     */
    public int getSlotInfo() {
        int result = -1;
        switch (currentType) {
            case 2:
                result = smsChannel.getSlotInfo();
                break;
            case 3:
                result = simDataChannel.getSlotInfo();
                break;
        }
        return result;
    }

    /**
     * Only SIM data and contacts have anything to release; the channel objects stay in place.
     */
    public void releaseChannel() {
        switch (currentType) {
            case 4:
                contactsChannel.release();
                break;
            case 3:
                simDataChannel.release();
                break;
        }
    }

    /**
     * Closes every channel object still held, not only the current one; the SMS channel is not
     * closed here and currentType is unchanged.
     */
    public void closeAll() {
        if (basicChannel != null) {
            basicChannel.closeChannel();
        }
        if (carrierChannel != null) {
            carrierChannel.closeChannel();
        }
        if (contactsChannel != null) {
            contactsChannel.close();
        }
        if (simDataChannel != null) {
            simDataChannel.close();
        }
    }

    /**
     * Buffered response data exists only for types 2 to 4; basic and carrier return null.
     */
    public byte[] getResponseData() {
        byte[] data = null;
        switch (currentType) {
            case 0:
                if (basicChannel != null) {
                }
                break;
            case 1:
                if (carrierChannel != null) {
                }
                break;
            case 2:
                if (smsChannel != null) {
                    data = smsChannel.getResponseData();
                }
                break;
            case 3:
                if (simDataChannel != null) {
                    data = simDataChannel.getResponseData();
                }
                break;
            case 4:
                if (contactsChannel != null) {
                    data = contactsChannel.getResponseData();
                }
                break;
        }
        return data;
    }

    /**
     * type is the opened channel's currentType value on success and -1 on failure.
     */
    public interface ChannelCallback {
        public void onResult(boolean success, int type);
    }

}
