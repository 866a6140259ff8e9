package com.lanbemex.duosim3;

import com.lanbemex.duosim2.SimStatus;

/**
 * What SimChannelApi.getKingInfo read from the card. The current slot of getCardInfo() is unsigned
 * (255 = the phone's own SIM, 18 = the card's own number), and -1 when the card info was unreadable.
 */
public class KingInfo {
    SimStatus cardInfo = new SimStatus();
    SlotInfo lastSlotInfo;
    String masterId;
    String currentImsi;

    public SimStatus getCardInfo() {
        return cardInfo;
    }

    /**
     * The phone SIM's record (slot 0xFF); null when it could not be read.
     */
    public SlotInfo getLastSlotInfo() {
        return lastSlotInfo;
    }

    public String getMasterId() {
        return masterId;
    }

    /**
     * IMSI of the current slot's record.
     */
    public String getCurrentImsi() {
        return currentImsi;
    }

    @Override
    public String toString() {
        return "CurrentSlot: " + cardInfo.getCurrentUsedSlot() + ", MasterId: " + masterId
                + ", CurrentImsi: " + currentImsi + ", LastSlot: " + lastSlotInfo;
    }
}
