package com.lanbemex.duosim3;

/**
 * Result of SimChannelApi.sendDownloadData: result is true when every APDU answered 9000; reason is
 * the hex of the last response received, so its last two characters are the card's status byte.
 */
public interface DownloadCallback {
    void downloadCallback(boolean result, String reason);
}
