package com.lanbemex.duosim2;

/**
 * Receives the answer to one APDU: data plus SW1 SW2, or null when no answer came.
 */
public interface ApduCallback {
    void onResponse(byte[] response);
}
