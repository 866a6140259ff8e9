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
 * Reaches the card through the SIM phonebook (content://icc/adn). An APDU is written, in hex, as the
 * number of a contact tagged REQUEST; the applet replaces that contact with one tagged RESPONSE whose
 * number is the response. The constructor reports once, through a Handler of the constructing thread,
 * whether the version APDU was answered; without the phonebook provider it reports false.
 */
public class ContactsChannel {
    private static final Uri ADN = Uri.parse("content://icc/adn");
    private static final String REQUEST = "DUOSIM>";
    private static final String RESPONSE = "DUOSIM<";
    // false accepts the channel without the version APDU
    private static boolean enabled = true;
    // read-back attempts, 100 ms apart, before transmitApdu gives up
    private static int mode = 14;
    private Context context;
    private int slot;
    private int channelId = -1;
    private String response;
    private byte[] responseData;

    public interface Callback {
        void onResult(boolean result);
    }

    public ContactsChannel(Context context, String slotId, final Callback callback) {
        this.context = context;
        slot = slotId != null && slotId.matches("\\d{1,4}") ? Integer.parseInt(slotId) : 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onResult(msg.what == 1);
            }
        };
        if (context.getPackageManager().resolveContentProvider(ADN.getAuthority(), 0) == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(!enabled || probe() ? 1 : 0);
            }
        }.start();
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
        release();
        ContentValues values = new ContentValues();
        values.put("tag", REQUEST);
        values.put("number", SimLogger.toHex(apdu));
        try {
            context.getContentResolver().insert(ADN, values);
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    public byte[] transmitApdu(byte[] apdu) {
        responseData = null;
        forwardApdu(apdu);
        for (int i = 0; i < mode && responseData == null; i++) {
            SystemClock.sleep(100);
            readResponse();
        }
        return responseData;
    }

    private void readResponse() {
        try (Cursor c = context.getContentResolver().query(ADN, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (RESPONSE.equals(c.getString(c.getColumnIndex("name")))) {
                    channelId = c.getInt(c.getColumnIndex("_id"));
                    response = c.getString(c.getColumnIndex("number"));
                    responseData = SimLogger.fromHex(response);
                    return;
                }
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    public byte[] getResponseData() {
        return responseData;
    }

    // id of the phonebook record that carried the last answer; -1 before one
    public int getChannelId() {
        return channelId;
    }

    public int getSlotChannelId() {
        return slot;
    }

    // removes the answer contact left in the phonebook
    public void release() {
        try {
            if (response != null) {
                context.getContentResolver().delete(ADN, "tag='" + RESPONSE + "' AND number='" + response + "'", null);
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
        response = null;
    }

    public void close() {
        release();
    }
}
