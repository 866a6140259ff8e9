// Stand-in for XSnow's BusManager: one process-wide event bus; post() calls, synchronously on the posting thread,
// every @Subscribe method of the registered objects whose parameter type accepts the event.
package com.vise.xsnow.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class BusManager {
    private static final Bus BUS = new Bus();

    private BusManager() {
    }

    public static Bus getBus() {
        return BUS;
    }

    public static final class Bus {
        private final List<Object> subscribers = new ArrayList<>();

        public synchronized void register(Object subscriber) {
            if (subscriber != null && indexOf(subscriber) < 0) subscribers.add(subscriber);
        }

        public synchronized void unregister(Object subscriber) {
            int i = indexOf(subscriber);
            if (i >= 0) subscribers.remove(i);
        }

        public void post(IEvent event) {
            if (event == null) return;
            List<Object> copy;
            synchronized (this) {
                copy = new ArrayList<>(subscribers);
            }
            for (Object s : copy) {
                for (Method m : s.getClass().getMethods()) {
                    if (m.isBridge() || !m.isAnnotationPresent(Subscribe.class) || m.getParameterTypes().length != 1
                            || !m.getParameterTypes()[0].isAssignableFrom(event.getClass())) continue;
                    try {
                        m.setAccessible(true);
                        m.invoke(s, event);
                    } catch (InvocationTargetException e) {
                        Throwable c = e.getCause();
                        if (c instanceof RuntimeException) throw (RuntimeException) c;
                        if (c instanceof Error) throw (Error) c;
                        throw new RuntimeException(c);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        private int indexOf(Object subscriber) {
            for (int i = 0; i < subscribers.size(); i++) if (subscribers.get(i) == subscriber) return i;
            return -1;
        }
    }
}
