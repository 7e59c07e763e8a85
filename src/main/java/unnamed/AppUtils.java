/*
 * Static helpers shared across the app, grouped loosely around the application object that
 * VpnController supplies: listing, finding and launching installed launcher apps, routing URLs to
 * in-app screens or other apps, reflective field and method lookup up a class hierarchy, size and
 * pixel conversions, saving and sharing bitmaps, and probes for particular files, classes,
 * commands and build values. Several results are cached in static fields and filled lazily on
 * first use: the APK checksum, the signing hash, a dimension and the last click time. Random bytes
 * come from a per-thread SecureRandom and a per-thread buffer. The openUri variants all funnel
 * into one routing method, and saveBitmapToGallery feeds both sharing paths.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.util.Signature;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Abstract only so it is never instantiated; every member is static and reached through the class
 * name.
 */
public abstract class AppUtils {
    /**
     * Pixel size filled by getCachedDimensionPixels; zero or below means not yet resolved, so
     * lookup is retried on the next call.
     */
    public static int cachedDimension;
    /**
     * Time in milliseconds of the previous isFastClick call; starts at 0, so the first call always
     * reports a slow click.
     */
    public static long lastClickTime;
    /**
     * Twenty-four looked-up endings that hasImageSuffix tests with a case-sensitive endsWith.
     */
    public static String[] suffixes = {StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", ""), StringLookup.decode("", ""),
            StringLookup.decode("", "")};
    /**
     * Holds one SecureRandom per thread so getSecureRandom never shares an instance across
     * threads.
     */
    public static ThreadLocal secureRandomHolder = new ThreadLocal<>();
    /**
     * Holds one reusable 12-byte array per thread for getBuffer and nextRandomBytes.
     */
    public static final ThreadLocal bufferHolder = new ThreadLocal<>();
    /**
     * Cache for getSignatureHash; null or blank means it is computed again on the next call.
     */
    public static String signatureHash = null;
    /**
     * Cache for getCachedDigest, holding the APK checksum as a decimal string.
     */
    public static String cachedDigest = null;
    /**
     * Compiled once and used with mailPattern in isValidAccount; an account passes if either
     * pattern matches the whole string.
     */
    public static final Pattern mailPattern = Pattern.compile(StringLookup.decode("",
            ""));
    public static final Pattern phonePattern = Pattern.compile(StringLookup.decode("",
            ""));

    /**
     * Builds one MenuEntry per launcher-visible package, unchecked, with its icon, label and
     * package name. Packages offering several matching activities appear once, keeping the first
     * activity returned, and this app's own package is left out.
     */
    public static CopyOnWriteArrayList getLauncherApps() {
        Intent intent = new Intent();
        intent.setAction(StringLookup.decode("", ""));
        intent.addCategory(StringLookup.decode("", ""));
        PackageManager packageManager = VpnController.getApplication().getPackageManager();
        // Flag 1 is PackageManager.GET_ACTIVITIES, so each ResolveInfo carries the activityInfo
        // that the loop reads.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 1);
        if (list.isEmpty()) {
            return new CopyOnWriteArrayList<>();
        }
        CopyOnWriteArrayList entries = new CopyOnWriteArrayList<>();
        for (ResolveInfo info : list) {
            // Linear scan over entries so far, which makes deduplication quadratic in the number
            // of results but keeps insertion order.
            if (entries.stream().noneMatch(e -> info.activityInfo.packageName.equals(((MenuEntry) e).packageName))
                    && !VpnController.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
                MenuEntry entry = new MenuEntry();
                entry.checked = false;
                entry.icon = info.loadIcon(packageManager);
                entry.label = info.loadLabel(packageManager);
                entry.packageName = info.activityInfo.packageName;
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Returns the checksum of this app's APK as a string, computing it only when the cache is
     * blank by isBlank's rule, so a cached value that isBlank treats as blank is recomputed every
     * call.
     */
    public static final String getCachedDigest() {
        if (!AppUtils.isBlank(AppUtils.cachedDigest)) {
            return AppUtils.cachedDigest;
        }

        AppUtils.cachedDigest = String.valueOf(FileUtils.checksum(getApkPath()));
        return AppUtils.cachedDigest;
    }

    /**
     * Runs the command with no shell and returns its whole standard output as one string, reading
     * 1024 chars at a time until end of stream. Any IOException, including a failed start, gives
     * an empty string; standard error is not read.
     */
    public static String execCommand(final String command) {
        final Runtime runtime = Runtime.getRuntime();
        try {
            final Process process = runtime.exec(command);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final StringBuffer buffer = new StringBuffer();
            final char[] chars = new char[1024];
            while (true) {
                final int read = reader.read(chars);
                if (read == -1) {
                    break;
                }
                buffer.append(chars, 0, read);
            }
            reader.close();
            return buffer.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Two-letter ISO language code of the default locale; isChineseLocale compares against it.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Reads a field by name from the object, searching its class first and then each superclass
     * until a declaration is found. Returns null when target is null, no class in the chain
     * declares the name, or the read fails; a field that holds null looks the same.
     */
    public static Object getFieldValue(Object target, final String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        Field field = null;
        while (field == null && type != null) {
            Field found = null;
            try {
                // getDeclaredField only sees fields declared on this exact class, hence the climb
                // through superclasses below.
                found = type.getDeclaredField(name);
                if (found != null) {
                    found.setAccessible(true);
                }
            } catch (Exception ex) {
            }
            field = found;
            if (field == null) {
                type = type.getSuperclass();
            }
        }
        if (field != null) {
            try {
                return field.get(target);
            } catch (IllegalArgumentException ex2) {
                ex2.printStackTrace();
            } catch (IllegalAccessException ex3) {
                ex3.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same hierarchy walk as getFieldValue but returns the accessible Field itself, or null if the
     * name is not declared anywhere up to Object.
     */
    public static Field findField(Class type, final String name) {
        Field field = null;
        if (type == null) {
            return null;
        }
        while (field == null && type != null) {
            try {
                field = type.getDeclaredField(name);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception ex) {
            }
            if (field == null) {
                type = type.getSuperclass();
            }
        }
        return field;
    }

    /**
     * The authority is this app's package name plus a looked-up suffix, and FileProvider throws
     * IllegalArgumentException if no provider with that authority is declared.
     */
    public static Uri getFileUri(final Context context, final File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + StringLookup.decode("", ""), file);
    }

    /**
     * Enlarges, colours and bolds every run of digits (and colons inside it) in the text.
     */
    public static SpannableString highlightDigits(final String text) {
        // Spans are applied to a copy of the text; the loop tracks the start of the current digit
        // run in start while inNumber is true.
        final SpannableString string = new SpannableString(text);
        boolean inNumber = false;
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            final char ch = text.charAt(index);
            if (ch >= '0' && ch <= '9' && !inNumber) {
                start = index;
                inNumber = true;
            }
            // A run closes at the first character that is neither a digit nor a colon, or at the
            // last index. Example: "ab12:30cd" opens at index 2, passes through the colon at 4 and
            // closes at 7, styling "12:30".
            if ((index == text.length() - 1 || (ch < '0' || ch > '9') && ch != ':') && inNumber) {
                int end;
                // At the last index the run includes that final character if it is a digit, or
                // always in the Chinese locale. Example: "12:" outside that locale styles only
                // "12", inside it styles "12:".
                if ((isChineseLocale() || ch >= '0' && ch <= '9') && index == text.length() - 1) {
                    end = text.length();
                } else {
                    end = index;
                }
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge later is
                // not styled; size is 20dp converted by dpToPx.
                string.setSpan(new AbsoluteSizeSpan(dpToPx(20)), start, end, 33);
                string.setSpan(new ForegroundColorSpan(VpnController.getColor(R.color.main_color)), start, end, 33);
                // Style 1 is Typeface.BOLD.
                string.setSpan(new StyleSpan(1), start, end, 33);
                inNumber = false;
            }
        }
        return string;
    }

    /**
     * Finds a method by name and exact parameter types on the class or its nearest superclass that
     * declares it, making it accessible; returns null if none matches, so overloads with wider
     * parameter types are not found.
     */
    public static Method findMethod(Class type, final String name, final Class... parameterTypes) {
        Method method = null;
        while (method == null && type != null) {
            try {
                method = type.getDeclaredMethod(name, parameterTypes);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (final Exception ex) {
            }
            if (method == null) {
                type = type.getSuperclass();
            }
        }
        return method;
    }

    /**
     * Parses a response and dispatches by its code field, defaulting to -1 when absent. Code 1
     * unwraps a nested JSON object stored as a string and calls onSuccess. Code 2 is silently
     * ignored. Any other code calls onFailure with the server message or a default login-failure
     * text.
     */
    public static void handleJsonResult(final String response, final JsonCallback callback) {
        try {
            final JSONObject jsonObject = new JSONObject(response);
            final int code = jsonObject.optInt(StringLookup.decode("", ""), -1);
            if (code == 1) {
                // If the nested field is missing, optString returns an empty string, the
                // JSONObject constructor throws, and the catch reports failure with code 2.
                final JSONObject data = new JSONObject(jsonObject.optString(StringLookup.decode("", "")));
                if (callback != null) {
                    callback.onSuccess(data);
                    return;
                }
            } else if (code != 2 && callback != null) {
                callback.onFailure(code, jsonObject.optString(StringLookup.decode("", ""),
                        VpnController.getResources().getString(R.string.login_activity_fail)));
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (callback != null) {
                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
            }
        }
    }

    /**
     * Fills and returns the calling thread's shared 12-byte buffer, so the next call on the same
     * thread overwrites the bytes; callers that keep them must copy. The random generator also
     * advances by one extra int per call.
     */
    public static byte[] nextRandomBytes() {
        final byte[] buffer = getBuffer();
        final SecureRandom secureRandom = getSecureRandom();
        secureRandom.nextBytes(buffer);
        secureRandom.nextInt();
        return buffer;
    }

    /**
     * Lazily allocates one 12-byte array per thread and returns the same array on every later call
     * from that thread.
     */
    public static byte[] getBuffer() {
        byte[] array;
        if ((array = (byte[]) AppUtils.bufferHolder.get()) == null) {
            array = new byte[12];
            AppUtils.bufferHolder.set(array);
        }
        return array;
    }

    /**
     * Counts entries in a looked-up directory whose names match a looked-up regex. If listing
     * fails, including a null result from listFiles, the exception is caught and 1 is returned.
     */
    public static int countCpuCores() {
        try {
            return new File(StringLookup.decode("", "")).listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    return Pattern.matches(StringLookup.decode("", ""), file.getName());
                }
            }).length;
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Reads a block with a fixed id from this APK and returns it as a big-endian long, or 0 on any
     * failure.
     */
    public static long readSignatureLong() {
        final long value;
        try {
            final byte[] block = BinaryFileReader.readBlock(new File(getApkPath()), 1920431991);
            if (block == null) {
                return 0L;
            }
            final ByteBuffer allocate = ByteBuffer.allocate(8);
            // Only an exactly 8-byte block yields a value: more bytes overflow the buffer, and
            // fewer leave the limit below 8 after flip so getLong(0) throws; both land in the
            // catch and return 0.
            allocate.put(block);
            ((Buffer) allocate).flip();
            value = allocate.getLong(0);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0L;
        }
        // This particular stored value is treated the same as a missing block and reported as 0.
        if (value == 3472328296227680304L) {
            return 0L;
        }
        return value;
    }

    /**
     * Returns this thread's SecureRandom, creating and storing it on first use.
     */
    public static SecureRandom getSecureRandom() {
        SecureRandom secureRandom;
        if ((secureRandom = ((SecureRandom) AppUtils.secureRandomHolder.get())) == null) {
            secureRandom = new SecureRandom();
            AppUtils.secureRandomHolder.set(secureRandom);
        }
        return secureRandom;
    }

    /**
     * Picks a unit by binary thresholds of 1 KiB, 1 MiB, 1 GiB and 1 TiB and formats the scaled
     * value with a looked-up pattern; example: 1536 gives 1536 / 1024.0 = 1.5 in the KiB branch.
     * From 1 TiB up the bare number is returned with no unit.
     */
    public static String formatBytes(final long size) {
        if (size < 1024L) {
            return size + StringLookup.decode("", "");
        }
        if (size < 1048576L) {
            return String.format(StringLookup.decode("", ""), size / 1024.0);
        }
        if (size < 1073741824L) {
            // 1.048576E06 is 1024 * 1024 and 1.073741824E09 below is 1024 cubed, matching the
            // thresholds.
            return String.format(StringLookup.decode("", ""), size / 1.048576E06);
        }
        if (size < 1099511627776L) {
            return String.format(StringLookup.decode("", ""), size / 1.073741824E09);
        }
        return String.valueOf(size);
    }

    /**
     * Same scaling as formatBytes, with its own looked-up patterns, except that values of 1 TiB or
     * more still get a looked-up unit appended.
     */
    public static String formatBytesWithUnit(final long size) {
        if (size < 1024L) {
            return size + StringLookup.decode("", "");
        }
        if (size < 1048576L) {
            return String.format(StringLookup.decode("", ""), size / 1024.0);
        }
        if (size < 1073741824L) {
            return String.format(StringLookup.decode("", ""), size / 1.048576E06);
        }
        if (size < 1099511627776L) {
            return String.format(StringLookup.decode("", ""), size / 1.073741824E09);
        }
        return size + StringLookup.decode("", "");
    }

    /**
     * Resolves a dimension resource by name, type and package once and caches it. If the
     * identifier is not found the cache stays 0, so the lookup repeats on every call and 0 is
     * returned.
     */
    public static int getCachedDimensionPixels() {
        if (AppUtils.cachedDimension <= 0) {
            final int identifier = VpnController.getResources().getIdentifier(StringLookup.decode("", ""),
                    StringLookup.decode("", ""), StringLookup.decode("", ""));
            if (identifier > 0) {
                AppUtils.cachedDimension = VpnController.getResources().getDimensionPixelSize(identifier);
            }
        }

        return AppUtils.cachedDimension;
    }

    /**
     * Runs the command after a looked-up prefix and returns only the first line of output. Returns
     * null when the process cannot start or prints nothing; the finally block closes the reader
     * again, whose second close has no effect.
     */
    public static String execReadLine(final String command) {
        BufferedReader reader = null;
        try {
            final Process process = Runtime.getRuntime().exec(StringLookup.decode("", "") + command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
            final String line = reader.readLine();
            reader.close();
            return line;
        } catch (IOException ex) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Midnight at the start of today in the default time zone, in epoch milliseconds.
     */
    public static long getTodayStartMillis() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Opens a file at the given path in an external viewer when the path is not blank and the file
     * exists and is readable after a looked-up chmod call. NEW_TASK is needed because the context
     * may not be an activity.
     */
    public static final void openFile(final Context context, final String path) {
        if (!AppUtils.isBlank(path)) {
            FileUtils.chmod(StringLookup.decode("", ""), path);
            final File file = new File(path);
            if (file.exists() && file.canRead()) {
                final Intent intent = new Intent(StringLookup.decode("", ""));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(context, StringLookup.decode("", ""), file),
                            StringLookup.decode("", ""));
                } else {
                    intent.setDataAndType(Uri.fromFile(file), StringLookup.decode("", ""));
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * True if the class or any superclass is exactly parent; interfaces are not checked. Example:
     * isSubclassOf(Integer.class, Number.class) is true.
     */
    public static boolean isSubclassOf(Class type, final Class parent) {
        for (; type != null; type = type.getSuperclass()) {
            if (type.equals(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a click within 500 ms of the previous call, synchronized so two threads can't both
     * read the old time. The time is updated even for fast clicks, so taps every 400 ms keep
     * reporting fast. Example: calls at t, t+300 and t+900 give false, true and false.
     */
    public static boolean isFastClick() {
        synchronized (AppUtils.class) {
            final long currentTimeMillis = System.currentTimeMillis();
            final boolean fast = currentTimeMillis - AppUtils.lastClickTime <= 500L;
            AppUtils.lastClickTime = currentTimeMillis;
            return fast;
        }
    }

    /**
     * True for null, empty or whitespace-only text, and also for text equal, ignoring case, to one
     * looked-up string; so that string counts as blank for every cache and check that uses this
     * method.
     */
    public static boolean isBlank(final String text) {
        final boolean blank = text == null || text.trim().length() == 0;
        if (!blank) {
            return text.equalsIgnoreCase(StringLookup.decode("", ""));
        }
        return blank;
    }

    /**
     * Compares the default locale's language code to a looked-up value.
     */
    public static boolean isChineseLocale() {
        return StringLookup.decode("", "").equals(getLanguage());
    }

    /**
     * True only if the package has an activity matched by the intent findResolveInfo queries, so
     * installed packages without one report false.
     */
    public static final boolean isAppInstalled(final String packageName) {
        return findResolveInfo(packageName) != null;
    }

    /**
     * Throws NullPointerException for a null account, because the matcher is built before any
     * check.
     */
    public static boolean isValidAccount(final String account) {
        return mailPattern.matcher(account).matches() || phonePattern.matcher(account).matches();
    }

    /**
     * Euclidean distance truncated to int, computed in int arithmetic; example: (3,4) and (0,0)
     * give 5.
     */
    public static int pointDistance(final Point point, final Point other) {
        final int dx = point.x - other.x;
        final int dy = point.y - other.y;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True if the URL starts with either of two looked-up prefixes or ends with any entry of
     * suffixes; matching is case-sensitive.
     */
    public static boolean hasImageSuffix(final String url) {
        if (url.startsWith(StringLookup.decode("", "")) || url.startsWith(StringLookup.decode("", ""))) {
            return true;
        }
        for (int i = 0; i < AppUtils.suffixes.length; ++i) {
            if (url.endsWith(AppUtils.suffixes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ratio of the x difference to the y difference, which is the inverse of the usual dy/dx;
     * example: (4,2) and (1,1) give 3/1 = 3.0. Equal y values divide a float by zero.
     */
    public static float pointSlope(final Point point, final Point other) {
        return (point.x - other.x) / (float) (point.y - other.y);
    }

    /**
     * Reads package metadata from an archive file with flag 1, GET_ACTIVITIES; returns null for a
     * blank path, on any exception, or when the platform cannot parse the file.
     */
    public static final PackageInfo getArchiveInfo(final Context context, final String path) {
        if (isBlank(path)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageArchiveInfo(path, 1);
        } catch (Exception ex) {
            DebugLog.error(ex);
            return null;
        }
    }

    /**
     * True only for non-empty text shorter than 50 chars; isLengthUnder20 applies the same rule
     * with 20.
     */
    public static boolean isLengthUnder50(final String text) {
        return !TextUtils.isEmpty(text) && text.length() < 50;
    }

    /**
     * Hashes the first signing certificate of this app's own APK, read as an archive, and caches
     * the result. Flag 64 is GET_SIGNATURES. Returns null on any exception, and the existing cache
     * value when the certificate string is blank.
     */
    public static final String getSignatureHash() {
        if (!isBlank(AppUtils.signatureHash)) {
            return AppUtils.signatureHash;
        }
        try {
            final String charsString = VpnController.getApplication().getPackageManager()
                    .getPackageArchiveInfo(VpnController.getApplication().getPackageCodePath(), 64)
                    .signatures[0].toCharsString();
            if (!isBlank(charsString)) {
                AppUtils.signatureHash = HashUtils.hash(charsString);
            }
            return AppUtils.signatureHash;
        } catch (Exception ex) {
            DebugLog.error(ex);
            return null;
        }
    }

    public static boolean isLengthUnder20(final String text) {
        return !TextUtils.isEmpty(text) && text.length() < 20;
    }

    /**
     * Builds a HashSet sized to the argument count; duplicate items collapse, so the set may be
     * smaller than the input.
     */
    public static HashSet toHashSet(final Object... items) {
        final HashSet set = new HashSet<>(items.length);
        Collections.addAll(set, items);
        return set;
    }

    /**
     * True if the application class loader can load a looked-up class name; ClassNotFoundException
     * simply leaves the result false.
     */
    public static boolean hasPrimaryClass() {
        boolean b = false;
        try {
            if (VpnController.getApplication().getClassLoader().loadClass(StringLookup.decode("", "")) != null) {
                b = true;
            }
        } catch (ClassNotFoundException ex) {
        }
        return b;
    }

    /**
     * When the package has no launch intent, getLaunchIntentForPackage returns null and
     * startActivity throws; the catch logs it, so nothing opens and the caller is not told.
     */
    public static final void launchApp(final Context context, final String packageName) {
        try {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception ex) {
            DebugLog.error(ex);
        }
    }

    /**
     * Same class-load probe as hasPrimaryClass with a different looked-up name.
     */
    public static boolean hasSecondaryClass() {
        boolean b = false;
        try {
            if (VpnController.getApplication().getClassLoader().loadClass(StringLookup.decode("", "")) != null) {
                b = true;
            }
        } catch (ClassNotFoundException ex) {
        }
        return b;
    }

    /**
     * Opens the URL through the application context with a looked-up action and category. NEW_TASK
     * is required when starting from a non-activity context; any failure, such as no handling app,
     * is only printed.
     */
    public static void openUrl(final String url) {
        try {
            final Intent intent = new Intent(StringLookup.decode("", ""), Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(StringLookup.decode("", ""));
            VpnController.getApplication().startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Probes a looked-up class through the system class loader rather than the application's, and
     * swallows every exception.
     */
    public static boolean hasSystemClass() {
        boolean b = false;
        try {
            if (ClassLoader.getSystemClassLoader().loadClass(StringLookup.decode("", "")) != null) {
                b = true;
            }
        } catch (Exception ex) {
        }
        return b;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under the app's external files directory, named by
     * the given name plus looked-up text, and returns the path, or null when compression or file
     * IO fails.
     */
    public static String saveBitmapToGallery(final Bitmap bitmap, final String name) {
        final String path = VpnController.getApplication().getExternalFilesDir(null) + StringLookup.decode("", "") + name
                + StringLookup.decode("", "");
        // Existence is checked before ensureFile creates the file, so a file already present is
        // overwritten on disk but not added to the gallery again.
        final boolean existed = FileUtils.exists(path);
        FileUtils.ensureFile(path);
        try {
            final FileOutputStream stream = new FileOutputStream(path);
            final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            if (compressed) {
                if (!existed) {
                    // Gallery insertion and the scan broadcast are posted to the main thread, so
                    // they run after this method has returned the path.
                    VpnController.runOnMainThread(() -> {
                        try {
                            MediaStore.Images.Media.insertImage(VpnController.getApplication().getContentResolver(), path, name, null);
                            VpnController.getTopActivity().sendBroadcast(new Intent(StringLookup.decode("", ""),
                                    Uri.fromFile(new File(path))));
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    });
                    return path;
                }
                return path;
            }
            return null;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * True for non-empty text with more than five characters after trimming; example: "  abc  "
     * trims to 3 and fails.
     */
    public static boolean isTrimmedLongerThan5(final String text) {
        return !TextUtils.isEmpty(text) && text.trim().length() > 5;
    }

    /**
     * Renders the invite card off-screen: it inflates the layout with no parent, sets the user's
     * display id, adds a 156dp QR code of the share title with the launcher icon, then draws the
     * view into a bitmap and saves it to the gallery.
     */
    public static void shareInviteQrCode() {
        final ViewGroup group = (ViewGroup) LayoutInflater.from(VpnController.getTopActivity()).inflate(R.layout.invite_share_layout, null);
        final ImageView qrView = group.findViewById(R.id.invite_share_qr);
        ((TextView) group.findViewById(R.id.invite_share_id)).setText(String.valueOf(UserManager.getInstance().getDisplayId()));
        final Bitmap qrBitmap = QrCodeUtils.createQrCode(UserManager.getInstance().getShareTitle(), AppUtils.dpToPx(156),
                BitmapFactory.decodeResource(VpnController.getResources(), R.mipmap.ic_launcher));
        qrView.setImageBitmap(qrBitmap);
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the card may size itself up to 360dp wide
        // and 640dp tall; measure and layout must run before getWidth and getHeight are non-zero
        // for createBitmap.
        group.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(360), Integer.MIN_VALUE),
                View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(640), Integer.MIN_VALUE));
        group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
        final Bitmap snapshot = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(snapshot));
        // The file name is the absolute value of the display id plus the share title's hash, so
        // the same user and title reuse one file.
        AppUtils.saveBitmapToGallery(snapshot, String.valueOf(Math.abs(UserManager.getInstance().getDisplayId()
                + UserManager.getInstance().getShareTitle().hashCode())));
        // Both bitmaps are recycled only after saveBitmapToGallery has compressed the snapshot
        // into the file.
        snapshot.recycle();
        qrBitmap.recycle();
    }

    /**
     * True when Build.TAGS equals one looked-up string or the build fingerprint contains another.
     */
    public static boolean isRootedBuild() {
        final String tags = Build.TAGS;
        final String fingerprint = Build.FINGERPRINT;
        return StringLookup.decode("", "").equals(tags) || fingerprint.contains(StringLookup.decode("", ""));
    }

    /**
     * Sets a field found by the same superclass walk as getFieldValue. It does nothing for a null
     * object or empty name, prints the stack trace if setting fails, and writes name and class
     * name to standard error if no class declares the field.
     */
    public static void setFieldValue(final Object obj, final String name, final Object value) {
        if (obj != null && !TextUtils.isEmpty(name)) {
            Class<?> type = obj.getClass();
            Field field = null;
            while (field == null && type != null) {
                try {
                    field = type.getDeclaredField(name);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Throwable t) {
                }
                if (field == null) {
                    type = type.getSuperclass();
                }
            }
            if (field != null) {
                try {
                    field.set(obj, value);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                System.err.print(name + StringLookup.decode("", "") + obj.getClass().getName());
            }
        }
    }

    /**
     * True as soon as any of the ten looked-up paths exists; the loop bound of 10 matches the
     * array length.
     */
    public static boolean hasSuFiles() {
        final String[] array = {StringLookup.decode("", ""),
                StringLookup.decode("", ""), StringLookup.decode("", ""),
                StringLookup.decode("", ""),
                StringLookup.decode("", ""),
                StringLookup.decode("", ""),
                StringLookup.decode("", ""),
                StringLookup.decode("", ""),
                StringLookup.decode("", ""), StringLookup.decode("", "")};
        for (int i = 0; i < 10; ++i) {
            if (new File(array[i]).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the bitmap, wraps the file in a FileProvider Uri and opens a chooser for a send intent
     * with a looked-up type.
     */
    public static void shareBitmap(final Context context, final Bitmap bitmap, final String name) {
        try {
            // If saving fails the path is null, new File(null) throws, and the catch below just
            // prints it.
            final Uri fileUri = getFileUri(context, new File(saveBitmapToGallery(bitmap, name)));
            final Intent intent = new Intent(StringLookup.decode("", ""));
            intent.setType(StringLookup.decode("", ""));
            intent.putExtra(StringLookup.decode("", ""), fileUri);
            final Intent chooser = Intent.createChooser(intent, name);
            // 65536 is MATCH_DEFAULT_ONLY; flag 3 grants both read and write Uri permission to
            // every app the chooser could pick, since the chooser itself does not pass the grant
            // on.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 65536)) {
                context.grantUriPermission(info.activityInfo.packageName, fileUri, 3);
            }
            context.startActivity(chooser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a two-element looked-up command and returns true if it prints at least one line. A
     * failed start or read returns false, and the process is destroyed on every path.
     */
    public static boolean hasSuCommand() {
        Process process = null;
        final String line;
        try {
            process = Runtime.getRuntime().exec(new String[]{StringLookup.decode("", ""), StringLookup.decode("", "")});
            line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        } catch (Throwable t) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
        if (line != null) {
            process.destroy();
            return true;
        }
        process.destroy();
        return false;
    }

    /**
     * Same as openUriWithoutExit, so the web screen shows no title bar.
     */
    public static void openLink(final Activity activity, final String url, final String packageName) {
        openUriWithoutExit(activity, url, packageName);
    }

    /**
     * Text must be non-empty and match a looked-up regex in full, as String.matches requires.
     */
    public static boolean isValidUrl(final String text) {
        return !TextUtils.isEmpty(text) && text.matches(StringLookup.decode("", ""));
    }

    /**
     * Routes a URL in priority order: two looked-up prefixes open DrarobexCircleAPPActivity with
     * the Uri host parsed as an int; then a non-blank package name launches that app's matching
     * activity, or falls back to the in-app web screen; then URLs containing a looked-up marker go
     * to openUrl; everything else opens the in-app web screen with showTitleBar.
     */
    public static void openUri(final Activity activity, final String url, final String packageName, final boolean showTitleBar) {
        if (url.startsWith(StringLookup.decode("", ""))) {
            final Uri uri = Uri.parse(url);
            activity.startActivity(new Intent(activity, DrarobexCircleAPPActivity.class)
                    .putExtra(StringLookup.decode("", ""), Integer.parseInt(uri.getHost())));
            return;
        }
        if (url.startsWith(StringLookup.decode("", ""))) {
            final int category = Integer.valueOf(Uri.parse(url).getHost());
            final Intent intent = new Intent(activity, DrarobexCircleAPPActivity.class);
            // The second prefix differs from the first by this extra int 1, passed alongside the
            // parsed host.
            intent.putExtra(StringLookup.decode("", ""), 1);
            intent.putExtra(StringLookup.decode("", ""), category);
            activity.startActivity(intent);
            return;
        }
        if (!isBlank(packageName)) {
            final ResolveInfo resolveInfo = findResolveInfo(packageName);
            if (resolveInfo != null) {
                final Intent intent = new Intent();
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started from the application context with NEW_TASK, so the other app opens in
                // its own task, not on top of the given activity.
                VpnController.getApplication().startActivity(intent);
                return;
            }
            final Intent intent = new Intent(activity, DrarobexWebActivity.class);
            intent.putExtra(StringLookup.decode("", ""), url);
            intent.putExtra(StringLookup.decode("", ""), showTitleBar);
            activity.startActivity(intent);
            return;
        }
        if (url.contains(StringLookup.decode("", ""))) {
            openUrl(url);
            return;
        }
        final Intent intent = new Intent(activity, DrarobexWebActivity.class);
        intent.putExtra(StringLookup.decode("", ""), url);
        intent.putExtra(StringLookup.decode("", ""), showTitleBar);
        activity.startActivity(intent);
    }

    /**
     * Closes each non-null argument through IoUtils.close and prints any exception, so one failure
     * does not stop the rest from closing.
     */
    public static void closeQuietly(final Closeable... array) {
        if (array != null) {
            for (final Closeable closeable : array) {
                if (closeable != null) {
                    try {
                        IoUtils.close(closeable);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Routes with the title bar shown.
     */
    public static void openUriInApp(final Activity activity, final String url, final String packageName) {
        openUri(activity, url, packageName, true);
    }

    /**
     * Depth-first search of the whole subtree by reference identity; true if view is a direct or
     * nested child, false if view is viewGroup itself.
     */
    public static boolean containsView(final ViewGroup viewGroup, final View view) {
        for (int childCount = viewGroup.getChildCount(), i = 0; i < childCount; ++i) {
            final View child = viewGroup.getChildAt(i);
            if (child == view) {
                return true;
            }
            if (child instanceof ViewGroup && containsView((ViewGroup) child, view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes with the title bar hidden.
     */
    public static void openUriWithoutExit(final Activity activity, final String url, final String packageName) {
        openUri(activity, url, packageName, false);
    }

    /**
     * Runs once per activity, guarded by its translucentApplied flag, which is set before the
     * attempt, so a failed attempt is not retried.
     */
    public static void makeActivityTranslucent(final BaseActivity baseActivity) {
        if (baseActivity.translucentApplied) {
            return;
        }
        baseActivity.translucentApplied = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            baseActivity.setTranslucent(true);
        }
        try {
            Class<?> callbackClass = null;
            // Picks the nested class of Activity whose simple name contains a looked-up fragment;
            // if several match the last one wins, and if none match the parameter type stays null
            // and getDeclaredMethod throws into the catch.
            final Class[] declaredClasses = Activity.class.getDeclaredClasses();
            for (int length = declaredClasses.length, i = 0; i < length; ++i) {
                final Class<?> declaredClass = declaredClasses[i];
                if (declaredClass.getSimpleName().contains(StringLookup.decode("", ""))) {
                    callbackClass = declaredClass;
                }
            }
            final Method declaredMethod = Activity.class.getDeclaredMethod(StringLookup.decode("", ""), callbackClass,
                    ActivityOptions.class);
            declaredMethod.setAccessible(true);
            // Both arguments are passed as null.
            declaredMethod.invoke(baseActivity, null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Routes with no package name and the title bar shown.
     */
    public static void openUriDefault(final Activity activity, final String url) {
        openUri(activity, url, null, true);
    }

    /**
     * Deletes everything inside the directory, depth first, but leaves the directory itself.
     * Throws IOException naming the path if a directory cannot be listed, which also happens when
     * file is not a directory, or if any entry fails to delete; entries already removed stay
     * removed.
     */
    public static void deleteRecursively(final File file) throws IOException {
        final File[] listFiles = file.listFiles();
        if (listFiles == null) {
            throw new IOException(StringLookup.decode("", "") + file);
        }
        for (final File file2 : listFiles) {
            if (file2.isDirectory()) {
                // Children are removed first because File.delete fails on a non-empty directory.
                deleteRecursively(file2);
            }
            if (!file2.delete()) {
                throw new IOException(StringLookup.decode("", "") + file2);
            }
        }
    }

    /**
     * Routes with no package name and the title bar hidden.
     */
    public static void openUriSimple(final Activity activity, final String url) {
        openUri(activity, url, null, false);
    }

    public static final int dpToPxForContext(final Context context, final int dp) {
        return dpToPxForResources(context.getResources(), dp);
    }

    /**
     * Every thread from this factory gets the same name, so names do not tell threads apart.
     */
    public static ThreadFactory newNamedThreadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, name);
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }

    /**
     * Adds 1 before truncating rather than rounding; example: 10dp at density 2.0 gives 20 + 1 =
     * 21px, where dpToPxByDensity gives 20.
     */
    public static final int dpToPxForResources(final Resources resources, final int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 1.0f);
    }

    /**
     * Posts to the main thread so it can be called from any thread; uses the application context,
     * so the toast is not tied to an activity.
     */
    public static void showToast(final int resId) {
        VpnController.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VpnController.getApplication(), VpnController.getApplication().getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the application's density via dpToPxByDensity, so results round to nearest; example:
     * 156dp at density 3.0 gives 468px.
     */
    public static final int dpToPx(final int dp) {
        return dpToPxByDensity(VpnController.getApplication(), dp);
    }

    /**
     * Returns null for null input and the unchanged text if the looked-up encoding name is not
     * supported.
     */
    public static final String urlEncode(String text) {
        if (text == null) {
            return text;
        }
        try {
            text = URLEncoder.encode(text, StringLookup.decode("", ""));
        } catch (UnsupportedEncodingException ex) {
        }
        return text;
    }

    /**
     * Multiplies by density and adds 0.5 before truncating, rounding to nearest; example: 3dp at
     * density 1.5 gives 4.5 + 0.5 = 5. With no resources or display metrics the density counts as
     * 0 and every result is 0.
     */
    public static final int dpToPxByDensity(final Context context, final int dp) {
        return (int) (dp * ((context.getResources() != null && context.getResources().getDisplayMetrics() != null)
                ? context.getResources().getDisplayMetrics().density : 0.0f) + 0.5f);
    }

    /**
     * Stores the int most significant byte first; example: 0x12345678 writes 12 34 56 78 at offset
     * to offset+3, which must all be inside the array.
     */
    public static final void writeIntBigEndian(final byte[] array, final int offset, final int value) {
        array[offset] = (byte) (value >> 24 & 0xFF);
        array[offset + 1] = (byte) (value >> 16 & 0xFF);
        array[offset + 2] = (byte) (value >> 8 & 0xFF);
        array[offset + 3] = (byte) (value & 0xFF);
    }

    public static void init(final Context context) {
    }

    /**
     * Sine of an input centered at 0.5 and scaled by a fixed factor; n = 0.5 gives 0, and inputs
     * equally far either side of 0.5 give results of equal size and opposite sign.
     */
    public static float sineEase(final float n) {
        return (float) Math.sin((float) ((n - 0.5f) * 0.4712389167638204));
    }

    /**
     * Delegates to Signature; getCachedDigest and readSignatureLong both read the file at this
     * path.
     */
    public static String getApkPath() {
        return Signature.getApkPath();
    }

    /**
     * Like nextRandomBytes but fills an array from BufferPool, so the array's length and reuse
     * follow that pool.
     */
    public static byte[] nextPooledRandomBytes() {
        final byte[] buffer = BufferPool.obtain();
        final SecureRandom secureRandom = getSecureRandom();
        secureRandom.nextBytes(buffer);
        secureRandom.nextInt();
        return buffer;
    }

    /**
     * Returns the first activity matched by a looked-up action and category whose package equals
     * packageName, or null if none does; isAppInstalled and openUri both depend on it.
     */
    public static ResolveInfo findResolveInfo(final String packageName) {
        final Intent intent = new Intent();
        intent.setAction(StringLookup.decode("", ""));
        intent.addCategory(StringLookup.decode("", ""));
        final List<ResolveInfo> queryIntentActivities = VpnController.getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (queryIntentActivities != null && queryIntentActivities.size() != 0) {
            for (final ResolveInfo resolveInfo : queryIntentActivities) {
                if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                    return resolveInfo;
                }
            }
        }
        return null;
    }
}
