package unnamed;

import com.drarobex.main.LchaService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * One IP packet read from the TUN device: IPv4 or IPv6, with its TCP or UDP header. The reply methods write a
 * header for a packet going the other way (from the destination back to the app), with correct checksums.
 */
public class Packet {
    public static final int TCP = 6;
    public static final int UDP = 17;

    public boolean ipv6;
    public int protocol;
    public InetAddress sourceAddress;
    /** The destination. */
    public InetAddress address;
    /** The UDP header. */
    public Header udpHeader;
    /** The TCP header. */
    public Header tcpHeader;
    /** The payload: the read buffer, from the payload's start to its end. */
    public ByteBuffer payload;
    /** A DNS query for a name the rules send through the node. */
    public boolean blocked;
    /** Always goes direct: a local, link-local or multicast destination. */
    public boolean forced;
    /** A DNS query already addressed to the tunnel's DNS server. */
    public boolean dnsRedirect;
    private boolean direct;
    public long timestamp;

    /** A TCP or UDP header; for TCP, isRst tells a reset and isFin the app's end of sending. */
    public static class Header {
        public int srcPort;
        public int destPort;
        public int id;
        public long seq;
        public long ack;
        public int flags;
        public int payloadLength;

        public boolean isSyn() {
            return (flags & 0x02) != 0;
        }

        /** The flow is reset (RST): drop it. */
        public boolean isRst() {
            return (flags & 0x04) != 0;
        }

        /** The app has sent all it will (FIN). */
        public boolean isFin() {
            return (flags & 0x01) != 0;
        }

        public boolean hasPayload() {
            return payloadLength > 0;
        }
    }

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        int start = buffer.position();
        int version = (buffer.get(start) & 0xff) >> 4;
        ipv6 = version == 6;
        int ipHeader;
        int id = 0;
        if (ipv6) {
            protocol = buffer.get(start + 6) & 0xff;
            sourceAddress = InetAddress.getByAddress(bytes(buffer, start + 8, 16));
            address = InetAddress.getByAddress(bytes(buffer, start + 24, 16));
            ipHeader = 40;
        } else {
            ipHeader = (buffer.get(start) & 0x0f) * 4;
            id = buffer.getShort(start + 4) & 0xffff;
            protocol = buffer.get(start + 9) & 0xff;
            sourceAddress = InetAddress.getByAddress(bytes(buffer, start + 12, 4));
            address = InetAddress.getByAddress(bytes(buffer, start + 16, 4));
        }
        int l4 = start + ipHeader;
        Header header = new Header();
        header.id = id;
        if (protocol == TCP || protocol == UDP) {
            header.srcPort = buffer.getShort(l4) & 0xffff;
            header.destPort = buffer.getShort(l4 + 2) & 0xffff;
        }
        int payloadStart = l4;
        if (protocol == TCP) {
            header.seq = buffer.getInt(l4 + 4) & 0xffffffffL;
            header.ack = buffer.getInt(l4 + 8) & 0xffffffffL;
            header.flags = buffer.get(l4 + 13) & 0xff;
            payloadStart = l4 + ((buffer.get(l4 + 12) & 0xf0) >> 4) * 4;
            tcpHeader = header;
        } else if (protocol == UDP) {
            payloadStart = l4 + 8;
            udpHeader = header;
        }
        header.payloadLength = Math.max(0, buffer.limit() - payloadStart);
        buffer.position(Math.min(payloadStart, buffer.limit()));
        payload = buffer;
        forced = address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isMulticastAddress();
        if (protocol == UDP && header.destPort == 53) {
            dnsRedirect = address.equals(LchaService.defaultDnsAddress);
            String name = queryName(buffer, payloadStart);
            blocked = name != null && ConfigLoader.getInstance().matchesDomain(name);
        }
        updateTimestamp();
    }

    private static byte[] bytes(ByteBuffer buffer, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = buffer.get(offset + i);
        }
        return out;
    }

    /** The name asked for by a DNS query, or null. */
    private static String queryName(ByteBuffer buffer, int offset) {
        StringBuilder name = new StringBuilder();
        int i = offset + 12;
        while (i < buffer.limit()) {
            int len = buffer.get(i) & 0xff;
            if (len == 0) {
                return name.toString();
            }
            if (len > 63 || i + 1 + len > buffer.limit()) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            for (int j = 1; j <= len; j++) {
                name.append((char) buffer.get(i + j));
            }
            i += len + 1;
        }
        return null;
    }

    public boolean isTcp() {
        return protocol == TCP;
    }

    public boolean isUdp() {
        return protocol == UDP;
    }

    /** TCP: the flow is a stream the tunnel terminates. */
    public boolean isLocal() {
        return isTcp();
    }

    /** Datagrams, DNS and the rest, go by the datagram path. */
    public boolean isDns() {
        return isUdp();
    }

    public boolean isDirect() {
        return direct;
    }

    public void setBlocked(boolean direct) {
        this.direct = direct;
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    private int writeIp(ByteBuffer buffer, int protocol, int l4Length) {
        byte[] src = address.getAddress();
        byte[] dst = sourceAddress.getAddress();
        if (ipv6) {
            buffer.putInt(0, 6 << 28);
            buffer.putShort(4, (short) l4Length);
            buffer.put(6, (byte) protocol);
            buffer.put(7, (byte) 64);
            for (int i = 0; i < 16; i++) {
                buffer.put(8 + i, src[i]);
                buffer.put(24 + i, dst[i]);
            }
            return 40;
        }
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, (short) (20 + l4Length));
        buffer.putShort(4, (short) 0);
        buffer.putShort(6, (short) 0x4000);
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) protocol);
        buffer.putShort(10, (short) 0);
        for (int i = 0; i < 4; i++) {
            buffer.put(12 + i, src[i]);
            buffer.put(16 + i, dst[i]);
        }
        buffer.putShort(10, (short) checksum(0, buffer, 0, 20));
        return 20;
    }

    private long pseudoHeaderSum(ByteBuffer buffer, int protocol, int l4Length) {
        int addrLength = ipv6 ? 16 : 4;
        int addrStart = ipv6 ? 8 : 12;
        long sum = sum(0, buffer, addrStart, addrLength * 2);
        return sum + protocol + l4Length;
    }

    /** A TCP reply from the destination: flags, sequence and acknowledgement numbers, and the payload already in place. */
    public void writeHeader(ByteBuffer buffer, byte flags, long seq, long ack, int payloadLen) {
        int l4Length = 20 + payloadLen;
        int ip = writeIp(buffer, TCP, l4Length);
        Header h = tcpHeader;
        buffer.putShort(ip, (short) h.destPort);
        buffer.putShort(ip + 2, (short) h.srcPort);
        buffer.putInt(ip + 4, (int) seq);
        buffer.putInt(ip + 8, (int) ack);
        buffer.put(ip + 12, (byte) 0x50);
        buffer.put(ip + 13, flags);
        buffer.putShort(ip + 14, (short) 0xffff);
        buffer.putShort(ip + 16, (short) 0);
        buffer.putShort(ip + 18, (short) 0);
        buffer.putShort(ip + 16, (short) checksum(pseudoHeaderSum(buffer, TCP, l4Length), buffer, ip, l4Length));
    }

    /** A UDP reply from the destination, with the payload already in place. */
    public void writeBody(ByteBuffer buffer, int payloadLen) {
        int l4Length = 8 + payloadLen;
        int ip = writeIp(buffer, UDP, l4Length);
        buffer.putShort(ip, (short) udpHeader.destPort);
        buffer.putShort(ip + 2, (short) udpHeader.srcPort);
        buffer.putShort(ip + 4, (short) l4Length);
        buffer.putShort(ip + 6, (short) 0);
        int sum = checksum(pseudoHeaderSum(buffer, UDP, l4Length), buffer, ip, l4Length);
        buffer.putShort(ip + 6, (short) (sum == 0 ? 0xffff : sum));
    }

    private static long sum(long sum, ByteBuffer buffer, int offset, int length) {
        int i = offset;
        for (; i + 1 < offset + length; i += 2) {
            sum += buffer.getShort(i) & 0xffff;
        }
        if (i < offset + length) {
            sum += (buffer.get(i) & 0xff) << 8;
        }
        return sum;
    }

    static int checksum(long initial, ByteBuffer buffer, int offset, int length) {
        long sum = sum(initial, buffer, offset, length);
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }
}
