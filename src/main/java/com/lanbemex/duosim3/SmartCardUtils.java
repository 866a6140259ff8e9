package com.lanbemex.duosim3;

import com.lanbemex.duosim2.SimLogger;

public class SmartCardUtils {

    public static String ByteArrayToHexString(byte[] data) {
        return SimLogger.toHex(data);
    }

    /**
     * The card applet's AID, the same one duosim2 uses.
     */
    public static byte[] getSEAID() {
        return SimLogger.readDeviceId();
    }
}
