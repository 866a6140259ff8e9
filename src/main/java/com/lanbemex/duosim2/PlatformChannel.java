package com.lanbemex.duosim2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * What the channels over the platform's SMS, SIM phonebook and SIM data share: the open, which reports once,
 * through a Handler of the constructing thread, whether the card answered the version APDU (false at once
 * without the provider), and transmitApdu, which forwards an APDU and then looks for the answer.
 */
abstract class PlatformChannel {
    // false accepts a channel without the version APDU
    private static boolean enabled = true;
    // looks for the answer before transmitApdu gives up
    private static int mode = 14;
    protected Context context;
    protected int slot;
    protected byte[] responseData;

    public interface Callback {
        void onResult(boolean result);
    }

    PlatformChannel(Context context, String slotId) {
        this.context = context;
        slot = slotId != null && slotId.matches("\\d{1,4}") ? Integer.parseInt(slotId) : 0;
    }

    /** Called last by each constructor, once the subclass is ready. */
    protected void open(Uri provider, final Callback callback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onResult(msg.what == 1);
            }
        };
        if (context.getPackageManager().resolveContentProvider(provider.getAuthority(), 0) == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(prepare() && (!enabled || probe()) ? 1 : 0);
            }
        }.start();
    }

    /** Work before the probe, on the open's thread; false fails the open. */
    protected boolean prepare() {
        return true;
    }

    private boolean probe() {
        byte[] response = transmitApdu(SimLogger.probeApdus[0]);
        return SimLogger.isStatusOk(response) && SimLogger.isExpectedResponse(Arrays.copyOf(response, response.length - 2));
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public abstract void forwardApdu(byte[] apdu);

    /** One look for the card's answer to the APDU forwarded last; null while there is none. */
    protected abstract byte[] readResponse();

    /** Milliseconds between two looks for the answer. */
    protected int pause() {
        return 100;
    }

    public byte[] transmitApdu(byte[] apdu) {
        responseData = null;
        forwardApdu(apdu);
        for (int i = 0; i < mode && responseData == null; i++) {
            SystemClock.sleep(pause());
            responseData = readResponse();
        }
        return responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }
}
