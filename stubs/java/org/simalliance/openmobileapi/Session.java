// Stand-in for the SIMalliance Open Mobile API Session (a session with the film card).
package org.simalliance.openmobileapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import standin.card.FilmCard;

public class Session {
    private static final byte[] ATR = {0x3B, (byte) 0x9F, (byte) 0x95, (byte) 0x80, 0x1F, (byte) 0xC7,
            (byte) 0x80, 0x31, (byte) 0xE0, 0x73, (byte) 0xFE, 0x21, 0x13, 0x57, (byte) 0x86, (byte) 0x81,
            0x01, (byte) 0x86, (byte) 0x98, 0x44, 0x18};
    private final List<Channel> channels = new ArrayList<Channel>();
    private boolean closed;

    Session() {
    }

    public byte[] getATR() {
        return ATR.clone();
    }

    /** Opens a channel only to the film card applet (FilmCard.AID); any other AID is not found. */
    public synchronized Channel openLogicalChannel(byte[] aid) {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        if (aid == null || !Arrays.equals(aid, FilmCard.AID)) {
            throw new NoSuchElementException("applet not found");
        }
        Channel channel = new Channel();
        channels.add(channel);
        return channel;
    }

    public synchronized void close() {
        for (Channel c : channels) {
            c.close();
        }
        channels.clear();
        closed = true;
    }
}
