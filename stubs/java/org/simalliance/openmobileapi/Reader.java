// Stand-in for the SIMalliance Open Mobile API Reader (the SIM slot holding the film card).
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.card.FilmCard;

public class Reader {
    private final String name;
    private final List<Session> sessions = new ArrayList<Session>();

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized Session openSession() throws IOException {
        if (!FilmCard.get().isPresent()) {
            throw new IOException("no card in " + name);
        }
        Session session = new Session();
        sessions.add(session);
        return session;
    }

    public synchronized void closeSessions() {
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }
}
