/*
 * Finds the zip's central directory through its end record, then checks the 24 bytes just before
 * it for the signing block's size and magic. It then walks the block's length-prefixed id and
 * value pairs for the wanted id. Any layout that does not fit gives null, and only I/O errors are
 * thrown.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads an entry of an APK's signing block (the block just before the zip's central directory). */
public class BinaryFileReader {
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** The value stored under the id, or null when the file has no such entry. */
    public static byte[] readBlock(File apk, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDir = findCentralDirectory(file);
            // Below 32 there is no room for the 24-byte footer plus the block's leading 8-byte
            // size; the -1 from a missing end record also lands here.
            if (centralDir < 32) {
                return null;
            }
            ByteBuffer footer = read(file, centralDir - 24, 24);
            if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
                return null;
            }
            long size = footer.getLong(0);
            // The size field does not count itself, so the block starts 8 bytes earlier. With
            // centralDir 100000 and size 4096, start is 95896, and the pairs are the 4072 bytes
            // from 95904 up to the footer.
            long start = centralDir - size - 8;
            if (size < 24 || start < 0 || size > Integer.MAX_VALUE) {
                return null;
            }
            ByteBuffer pairs = read(file, start + 8, (int) (size - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // Each pair is an 8-byte length covering a 4-byte id and the value; a length that
                // cannot hold the id, or that runs past the block, means the block is broken.
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int next = pairs.position() + (int) length;
                if (pairs.getInt() == id) {
                    byte[] value = new byte[(int) length - 4];
                    pairs.get(value);
                    return value;
                }
                pairs.position(next);
            }
            return null;
        }
    }

    private static long findCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // The end record is 22 bytes and may be followed by a comment of up to 0xffff bytes, so
        // only that much of the tail is read. Scanning backwards finds the last record, and a file
        // shorter than 22 bytes finds none.
        int tail = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer buf = read(file, length - tail, tail);
        for (int i = tail - 22; i >= 0; i--) {
            if (buf.getInt(i) == 0x06054b50) {
                // Offset 16 of the end record holds the central directory's start as an unsigned
                // 32-bit value.
                return buf.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        // Little-endian, as the zip and signing-block fields are stored.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
