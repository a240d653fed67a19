// Working replacement for AndroidEventBus's org.simple.eventbus.EventBus: register finds the
// @Subcriber methods of an object's own classes, post hands an event to every registered method
// whose one parameter accepts it, queued on the main thread.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    private final List<Object[]> subs = new ArrayList<Object[]>(); // {subscriber, Method}

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        for (Object[] s : subs) {
            if (s[0] == subscriber) {
                return;
            }
        }
        for (Class<?> c = subscriber.getClass(); c != null && !isSystem(c); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subcriber.class) && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    subs.add(new Object[]{subscriber, m});
                }
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subs.size() - 1; i >= 0; i--) {
            if (subs.get(i)[0] == subscriber) {
                subs.remove(i);
            }
        }
    }

    /**
     * No tags are used here: AndroidEventBus's post(event) reaches only subscribers with the
     * default tag, while this reaches every method whose parameter accepts the event.
     */
    public void post(final Object event) {
        final List<Object[]> hits = new ArrayList<Object[]>();
        synchronized (this) {
            for (Object[] s : subs) {
                if (((Method) s[1]).getParameterTypes()[0].isInstance(event)) {
                    hits.add(s);
                }
            }
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (Object[] s : hits) {
                    synchronized (EventBus.this) {
                        if (!subs.contains(s)) {
                            continue; // unregistered meanwhile
                        }
                    }
                    try {
                        ((Method) s[1]).invoke(s[0], event);
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getCause();
                        throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        // queued even when posted on the main thread: the poster finishes its own step first
        new Handler(Looper.getMainLooper()).post(deliver);
    }

    private static boolean isSystem(Class<?> c) {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("android.");
    }
}
