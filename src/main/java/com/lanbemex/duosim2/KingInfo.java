/*
 * Holds one SIM record of the kind that SimChannelApi.parseKingInfo builds from a card response:
 * an in-use flag plus IMSI, MSISDN and ICCID strings. Both the getters and the setters work on
 * these fields with no checks.
 */
package com.lanbemex.duosim2;

public class KingInfo {
    private boolean inUsed;
    private String IMSI;
    private String MSISDN;
    private String ICCID;

    /**
     * A new record starts unused with all three strings null; parseKingInfo fills them in
     * afterwards.
     */
    public KingInfo() {
        setInUsed(false);
        setIMSI(null);
        setMSISDN(null);
        setICCID(null);
    }

    public String getICCID() {
        return ICCID;
    }

    public String getIMSI() {
        return IMSI;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public boolean isInUsed() {
        return inUsed;
    }

    public void setInUsed(boolean inUsed) {
        this.inUsed = inUsed;
    }

    public void setICCID(String value) {
        ICCID = value;
    }

    public void setIMSI(String value) {
        IMSI = value;
    }

    public void setMSISDN(String value) {
        MSISDN = value;
    }
    /**
     * Puts one "Name: value" line per field, each ending in a newline; fields that were never set
     * print as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InUsed: ").append(inUsed).append("\n");
        sb.append("IMSI: ").append(IMSI).append("\n");
        sb.append("MSISDN: ").append(MSISDN).append("\n");
        sb.append("ICCID: ").append(ICCID).append("\n");
        return sb.toString();
    }
}
