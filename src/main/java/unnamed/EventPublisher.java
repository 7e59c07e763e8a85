package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventPublisher implements Registrar, Poster {

    public final Map<Class<? extends Event>, Map<Subscriber, Executor>> listeners = new HashMap<>();
    public Queue<Event> pending = new ArrayDeque<>();
    public final Executor executor;

    public EventPublisher(Executor executor) {
        this.executor = executor;
    }

    public static void dispatchEntry(Map.Entry<Subscriber, Executor> entry, Event event) {
        Subscriber subscriber = entry.getKey();
        subscriber.handle(event);
    }

    @Override
    public synchronized void register(Class eventType, Executor executor, Subscriber subscriber) {
        ArgumentChecks.checkNotNull(eventType);
        ArgumentChecks.checkNotNull(subscriber);
        ArgumentChecks.checkNotNull(executor);

        if (!this.listeners.containsKey(eventType)) {
            this.listeners.put(eventType, new ConcurrentHashMap());
        }
        this.listeners.get(eventType).put(subscriber, executor);
    }

    public void drainPending() {
        Collection events;

        synchronized (this) {
            events = pending;
            if (events != null) {
                pending = null;
            }
        }

        if (events != null) {
            Iterator iterator = events.iterator();

            while (iterator.hasNext()) {
                Object event = iterator.next();
                Reclaimer.release(event);
                post(null);
            }
        }
    }

    public final synchronized Set<Map.Entry<Subscriber, Executor>> getSubscribers(Event event) {
        throw null;
    }

    public void post(Event event) {
        ArgumentChecks.checkNotNull(event);

        synchronized (this) {
            Queue<Event> queueList = this.pending;
            if (queueList != null) {
                queueList.add(event);
                return;
            }
        }

        for (Map.Entry<Subscriber, Executor> entry : this.getSubscribers(event)) {
            entry.getValue().execute(new DispatchRunnable(entry, event));
        }
    }
}
