/*
 * Static helpers that take file paths as strings. exists, length and delete return false or 0 for
 * a null path instead of throwing.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/** File helpers, by path. */
public class FileUtils {

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static long length(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /** Makes the file and its folders if they are missing. */
    public static boolean ensureFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        // Missing parent folders are made first, because createNewFile fails without them.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // Returns false if the file appeared in the meantime, or if it can't be created.
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Sets the permissions, given in octal such as "644". */
    public static void chmod(String mode, String path) {
        try {
            // waitFor blocks until chmod exits; the exit code is not looked at.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, path}).waitFor();
        } catch (IOException e) {
            DebugLog.logError(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** The CRC-32 of the file's bytes; 0 if it can't be read. */
    public static long checksum(String path) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time until read stops returning bytes.
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
            return crc.getValue();
        } catch (IOException | NullPointerException e) {
            return 0;
        }
    }

    public static String getMimeType(String path) {
        // The extension is taken as it would be from a URL, so "a/b.mp4" looks up "mp4". An
        // unknown or missing extension falls back to the generic binary type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return type == null ? "application/octet-stream" : type;
    }
}
