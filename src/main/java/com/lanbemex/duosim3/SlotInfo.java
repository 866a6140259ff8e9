package com.lanbemex.duosim3;

/**
 * One slot record of the card (IMSI, MSISDN), as duosim2 reads it.
 */
public class SlotInfo extends com.lanbemex.duosim2.KingInfo {
}
