/*
 * Takes direct UDP packets from its queue, waiting up to 100 ms each time, and writes each payload
 * through a DatagramChannel kept per flow. A new channel is protected from the VPN, connected to
 * the destination, made non-blocking, and handed with its first packet to SelectWorker through the
 * shared queue and a selector wakeup. Each payload buffer goes back to the pool after the write;
 * once running is cleared, the channels are closed.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Sends the app's direct UDP datagrams through protected sockets, one per flow; SelectWorker reads the answers. */
public class SendWorker implements Runnable {
    public final BlockingQueue directUdp;
    public final BlockingQueue selectorResponses;
    public final Selector readSelector;
    public final LchaService service;
    public volatile boolean running = true;
    private final Map<String, DatagramChannel> channels = new ConcurrentHashMap<>();

    public SendWorker(BlockingQueue directUdp, BlockingQueue selectorResponses, Selector readSelector, LchaService service) {
        this.directUdp = directUdp;
        this.selectorResponses = selectorResponses;
        this.readSelector = readSelector;
        this.service = service;
    }

    @Override
    public void run() {
        while (running) {
            Packet packet = null;
            try {
                packet = (Packet) directUdp.poll(100, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    continue;
                }
                // The key is source address and port, then destination: e.g. "src:40000>dst:53";
                // another source port opens another channel.
                String key = packet.sourceAddress.getHostAddress() + ":" + packet.udpHeader.srcPort + ">"
                        + packet.address.getHostAddress() + ":" + packet.udpHeader.destPort;
                DatagramChannel channel = channels.get(key);
                if (channel == null || !channel.isOpen()) {
                    channel = DatagramChannel.open();
                    // protect keeps the socket's traffic out of the VPN, so it leaves by the real
                    // network instead of looping back into the tunnel.
                    service.protect(channel.socket());
                    channel.connect(new InetSocketAddress(packet.address, packet.udpHeader.destPort));
                    channel.configureBlocking(false);
                    channels.put(key, channel);
                    // The packet rides along with the channel so SelectWorker can address the
                    // answers back to this flow.
                    selectorResponses.offer(new Object[]{channel, packet});
                    readSelector.wakeup();
                }
                // A connected non-blocking datagram channel sends the whole datagram or nothing.
                channel.write(packet.payload);
            } catch (InterruptedException e) {
                // Interrupted while waiting, packet is still null, so nothing is released and run
                // returns.
                return;
            } catch (IOException e) {
                DebugLog.logError(e);
            } finally {
                // The payload is released whether or not the write worked, and the field cleared
                // so the packet, which may still be attached to a selector key, holds no pooled
                // buffer.
                if (packet != null) {
                    BufferPool.release(packet.payload);
                    packet.payload = null;
                }
            }
        }
        for (DatagramChannel channel : channels.values()) {
            IoUtils.close(channel);
        }
    }
}
