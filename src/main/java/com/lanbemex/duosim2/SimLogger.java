package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Logging, hex and BCD helpers shared by the duosim classes, and the card's fixed identifiers.
 */
public class SimLogger {
    private static final String TAG = "duosim";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    // applet AID F0 46 49 53 4D 44 4F
    private static final byte[] APPLET_AID = {(byte) 0xF0, 0x46, 0x49, 0x53, 0x4D, 0x44, 0x4F};

    /**
     * Lines below this level are dropped: 0 keeps all, 1 drops log, 2 also debug, 3 also info.
     */
    public static int logLevel = 0;
    /**
     * The card's ICCID, set when SimChannelApi.getKingInfo reads it; null until then.
     */
    public static String iccId;
    /**
     * The version APDU 91 B0 00 00 00; the card answers "FILMCARD-..." + 9000.
     */
    public static byte[][] probeApdus = {{(byte) 0x91, (byte) 0xB0, 0, 0, 0}};

    public static void log(String msg) {
        print(Log.VERBOSE, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void logDebug(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void info(String msg) {
        print(Log.INFO, msg);
    }

    public static void logError(StackTraceElement[] trace) {
        print(Log.ERROR, traceText(trace));
    }

    public static void logStackTrace(StackTraceElement[] trace) {
        print(Log.WARN, traceText(trace));
    }

    private static void print(int priority, String msg) {
        if (priority - Log.VERBOSE >= logLevel) {
            Log.println(priority, TAG, String.valueOf(msg));
        }
    }

    private static String traceText(StackTraceElement[] trace) {
        StringBuilder sb = new StringBuilder();
        if (trace != null) {
            for (StackTraceElement e : trace) {
                sb.append("\tat ").append(e).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Uppercase hex, two characters a byte; null gives "".
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        return hexToBytes(hex);
    }

    /**
     * Two hex digits a byte, either case; an odd last digit is ignored and null gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * SW1 SW2 as four hex characters, e.g. "9000"; "" when there are fewer than two bytes.
     */
    public static String getStatusWord(byte[] response) {
        if (response == null || response.length < 2) {
            return "";
        }
        return toHex(new byte[]{response[response.length - 2], response[response.length - 1]});
    }

    public static boolean isStatusOk(byte[] response) {
        return getStatusWord(response).equals("9000");
    }

    /**
     * True when the version data (status word removed) names the film card, e.g. "FILMCARD-DUO-2.1.0".
     */
    public static boolean isExpectedResponse(byte[] data) {
        return data != null && "FILMCARD".equals(new CardVersionInfo(data).getCardIdentify());
    }

    /**
     * Drops trailing 'F'/'f' padding digits.
     */
    public static String stripPadding(String digits) {
        if (digits == null) {
            return null;
        }
        int end = digits.length();
        while (end > 0 && Character.toUpperCase(digits.charAt(end - 1)) == 'F') {
            end--;
        }
        return digits.substring(0, end);
    }

    /**
     * Swaps the two nibbles of every byte into a new array, e.g. 98 68 becomes 89 86.
     */
    public static byte[] swapBcdNibbles(byte[] data) {
        byte[] swapped = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            swapped[i] = (byte) (((data[i] & 0x0F) << 4) | ((data[i] >> 4) & 0x0F));
        }
        return swapped;
    }

    /**
     * BCD digits as text: F padding dropped, A and B shown as '*' and '#'.
     */
    public static String decodeNumber(String digits) {
        if (digits == null) {
            return null;
        }
        return stripPadding(digits).replace('A', '*').replace('B', '#');
    }

    /**
     * The card applet's AID.
     */
    public static byte[] readDeviceId() {
        return APPLET_AID.clone();
    }

    /**
     * Number of SIM slots holding a card (state neither ABSENT nor UNKNOWN).
     */
    public static int getSimCount(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return hasCard(tm.getSimState()) ? 1 : 0;
        }
        int count = 0;
        for (int i = 0; i < tm.getPhoneCount(); i++) {
            if (hasCard(tm.getSimState(i))) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasCard(int simState) {
        return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * True when the Open Mobile API is on the device.
     */
    public static boolean isSmartcardSupported(Context context) {
        try {
            Class.forName("org.simalliance.openmobileapi.SEService", false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
