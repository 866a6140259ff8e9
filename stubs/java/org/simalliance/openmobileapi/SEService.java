// Stand-in for the SIMalliance Open Mobile API SEService (org.simalliance.openmobileapi), backed by standin.card.FilmCard.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.card.FilmCard;

public class SEService {
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private volatile boolean connected;
    private volatile boolean shutDown;

    /** Connects asynchronously: callBack.serviceConnected(this) runs on the main looper. */
    public SEService(Context context, final CallBack callBack) {
        FilmCard.get().attach(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutDown) {
                    return;
                }
                connected = true;
                if (callBack != null) {
                    callBack.serviceConnected(SEService.this);
                }
            }
        });
    }

    /** One reader "SIM1" while the film card is present, none otherwise. */
    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected");
        }
        return FilmCard.get().isPresent() ? new Reader[]{new Reader("SIM1")} : new Reader[0];
    }

    public boolean isConnected() {
        return connected;
    }

    public void shutdown() {
        shutDown = true;
        connected = false;
    }
}
