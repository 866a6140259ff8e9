/*
 * Plain holder for a SIM status snapshot, with getters, setters and a multi-line text form.
 */
package com.lanbemex.duosim2;

public class SimStatus {
    private boolean activated;
    private boolean setQueen;
    /**
     * usedSlot, totalSlot and currentUsedSlot are plain ints, and nothing here checks that the
     * used counts stay within totalSlot.
     */
    private int usedSlot;
    private int totalSlot;
    private int currentUsedSlot;
    private int preloadStatus;

    /**
     * Starts with both flags false and every number at -1 until a setter runs.
     */
    public SimStatus(){
        setActivated(false);
        setSetQueen(false);
        setUsedSlot(-1);
        setTotalSlot(-1);
        setCurrentUsedSlot(-1);
        setPreloadStatus(-1);
    }

    public void setUsedSlot(int usedSlot) {
        this.usedSlot = usedSlot;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getUsedSlot() {
        return usedSlot;
    }

    public void setTotalSlot(int totalSlot) {
        this.totalSlot = totalSlot;
    }

    public void setSetQueen(boolean setQueen) {
        this.setQueen = setQueen;
    }

    public int getTotalSlot() {
        return totalSlot;
    }

    public void setCurrentUsedSlot(int currentUsedSlot) {
        this.currentUsedSlot = currentUsedSlot;
    }

    public int getCurrentUsedSlot() {
        return currentUsedSlot;
    }

    public void setPreloadStatus(int preloadStatus) {
        this.preloadStatus = preloadStatus;
    }

    public boolean isSetQueen() {
        return setQueen;
    }

    public int getPreloadStatus() {
        return preloadStatus;
    }

    /**
     * Writes one "Name: value" line per field in declaration order, with no newline after the
     * last.
     */
    @Override
    public String toString() {
        String info = "";
        info += "Activated: "+activated+"\n";
        info += "SetQueen: "+setQueen+"\n";
        info += "UsedSlot: "+usedSlot+"\n";
        info += "TotalSlot: "+totalSlot+"\n";
        info += "CurrentUsedSlot: "+currentUsedSlot+"\n";
        info += "PreloadStatus: "+preloadStatus;
        return info;
    }

    public static final int MODE_A = 0;
    public static final int MODE_B = 1;
    public static final int MODE_C = 2;
}
