package com.lanbemex.duosim2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reaches the card through the telephony provider's SIM data (content://telephony/siminfo): the slot's
 * row carries an APDU in hex after REQUEST in its display_name, and the applet puts the response there
 * after RESPONSE; release puts the row's own name back. Without the slot's row the open fails.
 */
public class SimDataChannel extends PlatformChannel {
    private static final Uri SIM_INFO = Uri.parse("content://telephony/siminfo");
    private static final String NAME = "display_name";
    private static final String REQUEST = "DUOSIM>";
    private static final String RESPONSE = "DUOSIM<";
    private int subId = -1;
    private String savedName;

    public SimDataChannel(Context context, String slotId, Callback callback) {
        super(context, slotId);
        open(SIM_INFO, callback);
    }

    @Override
    protected boolean prepare() {
        try (Cursor c = context.getContentResolver().query(SIM_INFO, null, "sim_id=?", new String[]{String.valueOf(slot)}, null)) {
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

    @Override
    public void forwardApdu(byte[] apdu) {
        writeName(REQUEST + SimLogger.toHex(apdu));
    }

    private void writeName(String name) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        try {
            context.getContentResolver().update(SIM_INFO, values, "_id=?", new String[]{String.valueOf(subId)});
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
    }

    @Override
    protected byte[] readResponse() {
        try (Cursor c = context.getContentResolver().query(SIM_INFO, null, "_id=?", new String[]{String.valueOf(subId)}, null)) {
            String name = c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(NAME)) : null;
            if (name != null && name.startsWith(RESPONSE)) {
                return SimLogger.fromHex(name.substring(RESPONSE.length()));
            }
        } catch (Exception e) {
            SimLogger.logError(e.getStackTrace());
        }
        return null;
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
