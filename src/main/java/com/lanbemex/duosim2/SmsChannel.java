package com.lanbemex.duosim2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

/**
 * Reaches the card through SMS. An APDU goes as a data SMS to the SIM's own number on PORT, where
 * the card takes it; the applet stores a message in the SIM's SMS storage (content://sms/icc) whose
 * body is RESPONSE plus the response in hex, which is read back and deleted.
 */
public class SmsChannel extends PlatformChannel {
    private static final Uri ICC_SMS = Uri.parse("content://sms/icc");
    private static final short PORT = 16001;
    private static final String RESPONSE = "DUOSIM<";
    private int smsId = -1;

    public SmsChannel(Context context, String slotId, Callback callback) {
        super(context, slotId);
        open(ICC_SMS, callback);
    }

    @Override
    public void forwardApdu(byte[] apdu) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SmsManager.getDefault().sendDataMessage(tm.getLine1Number(), null, PORT, apdu, null, null);
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    // an SMS round trip is slower than the SIM's own files
    @Override
    protected int pause() {
        return 400;
    }

    @Override
    protected byte[] readResponse() {
        try (Cursor c = context.getContentResolver().query(ICC_SMS, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String body = c.getString(c.getColumnIndex("body"));
                if (body != null && body.startsWith(RESPONSE)) {
                    smsId = c.getInt(c.getColumnIndex("index_on_icc"));
                    context.getContentResolver().delete(Uri.withAppendedPath(ICC_SMS, String.valueOf(smsId)), null, null);
                    return SimLogger.fromHex(body.substring(RESPONSE.length()));
                }
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
        return null;
    }

    // index in the SIM's SMS storage of the message that carried the last answer; -1 before one
    public int getSmsId() {
        return smsId;
    }

    public int getSlotInfo() {
        return slot;
    }
}
