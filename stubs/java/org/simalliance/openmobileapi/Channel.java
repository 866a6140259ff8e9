// Stand-in for the SIMalliance Open Mobile API Channel (a logical channel to the film card applet).
package org.simalliance.openmobileapi;

import java.io.IOException;

import standin.card.FilmCard;

public class Channel {
    private volatile boolean closed;

    Channel() {
    }

    /** Hands the APDU to the film card and returns its response (data + SW1 SW2). */
    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel closed");
        }
        if (command == null || command.length < 4) {
            throw new IllegalArgumentException("bad command");
        }
        FilmCard card = FilmCard.get();
        if (!card.isPresent()) {
            throw new IOException("card removed");
        }
        return card.process(command);
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
