package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/** An event on a flow for the SocketWorker: 1 connected, 4 closed, 5 data sent, 8 connect pending or new. */
public class Registration {
    public Request request;
    public int event;

    public static class RegistrationHandler {
        private static final ConcurrentLinkedQueue<Registration> pool = new ConcurrentLinkedQueue<>();

        public static Registration obtain() {
            Registration registration = pool.poll();
            return registration != null ? registration : new Registration();
        }

        public static void recycle(Registration registration) {
            registration.request = null;
            registration.event = 0;
            pool.offer(registration);
        }

        public static void release() {
            pool.clear();
        }
    }
}
