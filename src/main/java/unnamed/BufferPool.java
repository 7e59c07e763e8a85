/*
 * Hands out 16384-byte buffers, reusing released ones from a lock-free queue and allocating a new
 * one when the queue is empty.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Reusable packet buffers for the tunnel. */
public class BufferPool {
    public static final int SIZE = 16384;
    private static final int MAX_POOLED = 256;
    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        return buffer != null ? buffer : ByteBuffer.allocate(SIZE);
    }

    public static void release(ByteBuffer buffer) {
        // Only buffers of exactly SIZE capacity are kept, and at most 256 of them (4 MiB); extras
        // are left to the garbage collector.
        if (buffer == null || buffer.capacity() != SIZE || pool.size() >= MAX_POOLED) {
            return;
        }
        // Cleared here so that an acquired buffer always starts at position 0, with its full
        // capacity as the limit.
        buffer.clear();
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }

    /** A fresh 12-byte array, for a connection's token. */
    public static byte[] obtain() {
        return new byte[12];
    }
}
