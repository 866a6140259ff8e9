package com.lanbemex.duosim2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reaches the card through the SIM phonebook (content://icc/adn). An APDU is written, in hex, as the
 * number of a contact tagged REQUEST; the applet replaces that contact with one tagged RESPONSE whose
 * number is the response.
 */
public class ContactsChannel extends PlatformChannel {
    private static final Uri ADN = Uri.parse("content://icc/adn");
    private static final String REQUEST = "DUOSIM>";
    private static final String RESPONSE = "DUOSIM<";
    private int channelId = -1;
    private String response;

    public ContactsChannel(Context context, String slotId, Callback callback) {
        super(context, slotId);
        open(ADN, callback);
    }

    @Override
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

    @Override
    protected byte[] readResponse() {
        try (Cursor c = context.getContentResolver().query(ADN, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (RESPONSE.equals(c.getString(c.getColumnIndex("name")))) {
                    channelId = c.getInt(c.getColumnIndex("_id"));
                    response = c.getString(c.getColumnIndex("number"));
                    return SimLogger.fromHex(response);
                }
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
        return null;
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
                context.getContentResolver().delete(ADN, "tag=? AND number=?", new String[]{RESPONSE, response});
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
