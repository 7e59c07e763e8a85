/*
 * Measures how quickly each proxy node answers a TCP connect. Each node gets its own pool task,
 * and one more pool task waits on a latch until every probe has finished, then calls back with the
 * whole list.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Work spread over threads. */
public class AsyncTasks {
    public static final int CONNECT_TIMEOUT = 2000;

    public interface LatencyCallback {
        void onResult(List<ProxyNode> result);
    }

    /** Times a TCP connect to every node at once, then hands all of them, measured, to the callback (on another thread). */
    public static void measureLatency(List<ProxyNode> nodes, LatencyCallback callback) {
        // Copied so that the latch count matches the probes even if the caller's list changes; the
        // nodes themselves are shared, so their latency fields change in place.
        final List<ProxyNode> list = new ArrayList<>(nodes);
        // With an empty list the latch starts at zero, and the callback runs at once with an empty
        // list.
        final CountDownLatch latch = new CountDownLatch(list.size());
        for (ProxyNode node : list) {
            Background.execute(() -> {
                // Long.MAX_VALUE remains when the connect fails or times out after 2000 ms;
                // otherwise latency is in nanoseconds, so 35 ms gives 35,000,000.
                node.latency = Long.MAX_VALUE;
                try (Socket socket = new Socket()) {
                    if (VpnController.vpnService != null) {
                        // Binds to an ephemeral local port so the socket exists before protect
                        // takes it out of the tunnel's own routing.
                        socket.bind(new InetSocketAddress(0));
                        VpnController.vpnService.protect(socket);
                    }
                    long start = System.nanoTime();
                    socket.connect(node.address, CONNECT_TIMEOUT);
                    node.latency = System.nanoTime() - start;
                } catch (Exception ignored) {
                    // unreachable
                } finally {
                    latch.countDown();
                }
            });
        }
        Background.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt the callback is never called.
                return;
            }
            callback.onResult(list);
        });
    }
}
