package com.lanbemex.duosim2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * Reaches the card through the telephony provider's SIM data (content://telephony/siminfo): the slot's
 * row carries an APDU in hex after REQUEST in its display_name, and the applet puts the response there
 * after RESPONSE; release puts the row's own name back. Reports once, on the constructing thread,
 * whether the version APDU was answered; without the provider or the slot's row, false.
 */
public class SimDataChannel {
    private static final Uri SIM_INFO = Uri.parse("content://telephony/siminfo");
    private static final String NAME = "display_name";
    private static final String REQUEST = "DUOSIM>";
    private static final String RESPONSE = "DUOSIM<";
    // false accepts the channel without the version APDU
    private static boolean enabled = true;
    // read-back attempts, 100 ms apart, before transmitApdu gives up
    private static int mode = 14;
    private Context context;
    private int slot;
    private int subId = -1;
    private String savedName;
    private byte[] responseData;

    public interface Callback {
        void onResult(boolean result);
    }

    public SimDataChannel(Context context, String slotId, final Callback callback) {
        this.context = context;
        slot = slotId != null && slotId.matches("\\d{1,4}") ? Integer.parseInt(slotId) : 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onResult(msg.what == 1);
            }
        };
        if (context.getPackageManager().resolveContentProvider(SIM_INFO.getAuthority(), 0) == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(findRow() && (!enabled || probe()) ? 1 : 0);
            }
        }.start();
    }

    private boolean findRow() {
        try (Cursor c = context.getContentResolver().query(SIM_INFO, null, "sim_id=" + slot, null, null)) {
            if (c != null && c.moveToFirst()) {
                subId = c.getInt(c.getColumnIndex("_id"));
                savedName = c.getString(c.getColumnIndex(NAME));
                return true;
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
        return false;
    }

    private boolean probe() {
        byte[] r = transmitApdu(SimLogger.probeApdus[0]);
        return SimLogger.isStatusOk(r) && SimLogger.isExpectedResponse(Arrays.copyOf(r, r.length - 2));
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public void forwardApdu(byte[] apdu) {
        writeName(REQUEST + SimLogger.toHex(apdu));
    }

    private void writeName(String name) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        try {
            context.getContentResolver().update(SIM_INFO, values, "_id=" + subId, null);
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    public byte[] transmitApdu(byte[] apdu) {
        responseData = null;
        forwardApdu(apdu);
        for (int i = 0; i < mode && responseData == null; i++) {
            SystemClock.sleep(100);
            try (Cursor c = context.getContentResolver().query(SIM_INFO, null, "_id=" + subId, null, null)) {
                String name = c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(NAME)) : null;
                if (name != null && name.startsWith(RESPONSE)) {
                    responseData = SimLogger.fromHex(name.substring(RESPONSE.length()));
                }
            } catch (Exception e) {
                SimLogger.logError(e.getStackTrace());
            }
        }
        return responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    // subscription id of the row that carries the exchange; -1 before it is found
    public int getChannelId() {
        return subId;
    }

    public int getSlotChannelId() {
        return slot;
    }

    public int getSlotInfo() {
        return slot;
    }

    // puts the row's own name back
    public void release() {
        writeName(savedName);
    }

    public void close() {
        release();
    }
}
