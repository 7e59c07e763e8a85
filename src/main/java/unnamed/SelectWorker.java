/*
 * Runs a loop that registers the UDP channels SendWorker queues as channel and packet pairs on the
 * read selector, then waits up to 100 ms for readable ones. Each datagram is read into a pooled
 * buffer after room for the headers, the attached packet writes the headers, and the buffer goes
 * onto the TUN queue. The loop ends when running is cleared or the selector closes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/** Reads the answers to direct UDP on the read selector and writes them to the TUN queue as UDP packets. */
public class SelectWorker implements Runnable {
    public final BlockingQueue toTun;
    public final BlockingQueue selectorResponses;
    public final Selector readSelector;
    public volatile boolean running = true;

    public SelectWorker(BlockingQueue toTun, BlockingQueue selectorResponses, Selector readSelector) {
        this.toTun = toTun;
        this.selectorResponses = selectorResponses;
        this.readSelector = readSelector;
    }

    @Override
    public void run() {
        while (running && readSelector.isOpen()) {
            try {
                Object[] pending;
                // Registration runs on this thread before select; SendWorker wakes the selector
                // after queuing, so a new channel does not wait out the timeout.
                while ((pending = (Object[]) selectorResponses.poll()) != null) {
                    ((DatagramChannel) pending[0]).register(readSelector, SelectionKey.OP_READ, pending[1]);
                }
                readSelector.select(100);
                Iterator<SelectionKey> keys = readSelector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid() || !key.isReadable()) {
                        continue;
                    }
                    Packet packet = (Packet) key.attachment();
                    // Room for an IPv4 (20) or IPv6 (40) header plus the 8-byte UDP header; the
                    // datagram is read in after it.
                    int header = packet.ipv6 ? 48 : 28;
                    ByteBuffer out = BufferPool.acquire();
                    out.position(header);
                    int n = ((DatagramChannel) key.channel()).read(out);
                    // A read of zero bytes or less gives its buffer back to the pool rather than
                    // queuing an empty datagram.
                    if (n <= 0) {
                        BufferPool.release(out);
                        continue;
                    }
                    packet.writeBody(out, n);
                    // The position marks the packet's end, header plus n bytes, whatever writeBody
                    // left it at.
                    out.position(header + n);
                    toTun.offer(out);
                }
            } catch (Throwable e) {
                // An error is logged and the loop starts a new round, dropping the keys not yet
                // handled in this one.
                DebugLog.logError(e);
            }
        }
    }
}
