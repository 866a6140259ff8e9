package com.lanbemex.duosim2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;

/**
 * Reaches the card through SMS. An APDU goes as a data SMS to the SIM's own number on PORT, where
 * the card takes it; the applet stores a message in the SIM's SMS storage (content://sms/icc) whose
 * body is RESPONSE plus the response in hex, which is read back and deleted. The constructor reports
 * once, through a Handler of the constructing thread, whether the version APDU was answered; without
 * the SMS provider it reports false.
 */
public class SmsChannel {
    private static final Uri ICC_SMS = Uri.parse("content://sms/icc");
    private static final short PORT = 16001;
    private static final String RESPONSE = "DUOSIM<";
    // read-back attempts, 200 ms apart, before transmitApdu gives up
    private static final int ATTEMPTS = 30;
    // false accepts the channel without the version APDU
    private static boolean enabled = true;
    private Context context;
    private int slot;
    private int smsId = -1;
    private byte[] responseData;

    public interface Callback {
        void onResult(boolean result);
    }

    public SmsChannel(Context context, String slotId, final Callback callback) {
        this.context = context;
        slot = slotId != null && slotId.matches("\\d{1,4}") ? Integer.parseInt(slotId) : 0;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onResult(msg.what == 1);
            }
        };
        if (context.getPackageManager().resolveContentProvider(ICC_SMS.getAuthority(), 0) == null) {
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

    public void forwardApdu(byte[] apdu) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SmsManager.getDefault().sendDataMessage(tm.getLine1Number(), null, PORT, apdu, null, null);
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    public byte[] transmitApdu(byte[] apdu) {
        responseData = null;
        forwardApdu(apdu);
        for (int i = 0; i < ATTEMPTS && responseData == null; i++) {
            SystemClock.sleep(200);
            try (Cursor c = context.getContentResolver().query(ICC_SMS, null, null, null, null)) {
                while (c != null && responseData == null && c.moveToNext()) {
                    String body = c.getString(c.getColumnIndex("body"));
                    if (body != null && body.startsWith(RESPONSE)) {
                        smsId = c.getInt(c.getColumnIndex("index_on_icc"));
                        responseData = SimLogger.fromHex(body.substring(RESPONSE.length()));
                        context.getContentResolver().delete(Uri.withAppendedPath(ICC_SMS, String.valueOf(smsId)), null, null);
                    }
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

    // index in the SIM's SMS storage of the message that carried the last answer; -1 before one
    public int getSmsId() {
        return smsId;
    }

    public int getSlotInfo() {
        return slot;
    }
}
