/*
 * Keeps download records in an in-memory map keyed by URL, backed by a SQLite table whose rows are
 * keyed by file path, and allows at most three unfinished records in state 1 at once. One shared
 * instance is created lazily. Its constructor opens a writable database and fills the map from
 * every row, rebuilding progress from the size of each record's temp file. addRecord reuses a
 * cached record or creates, caches and saves a new one, then lets shouldQueue pause it when three
 * others are in state 1, and otherwise schedules it. resumeQueued later schedules records in state
 * 3 until three are in state 1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadRecordStore {

    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a store
     * whose constructor has not finished.
     */
    public static volatile DownloadRecordStore instance;
    /**
     * A concurrent map lets getRecord, setListener and shouldQueue read it without the store's
     * lock while the synchronized methods change it.
     */
    public ConcurrentHashMap<String, DownloadRecord> cache = new ConcurrentHashMap<>();
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public boolean initialized = false;

    /**
     * The database must be opened before loadAll, because queryAll returns null when it is not
     * open and the cache would then stay empty.
     */
    public DownloadRecordStore() {
        dbHelper = new DatabaseHelper();
        this.database = dbHelper.getWritableDatabase();

        loadAll(cache);
    }

    /**
     * Content disposition and MIME type are passed as null, so the name is guessed from the URL
     * alone.
     */
    public static String guessFileName(String url) {
        return URLUtil.guessFileName(url, null, null);
    }

    /**
     * The path depends only on the file name, so two URLs that guess the same name get the same
     * path, and therefore the same id and database row.
     */
    public static String buildFilePath(String filename) {
        Context ctx = VpnController.getApplication();
        File dir = ctx.getExternalFilesDir(StringDecoder.decode("", ""));
        File target = new File(dir, filename);
        return target.getAbsolutePath();
    }

    /**
     * The first check skips the lock once the store exists; the second check, inside the lock,
     * stops two threads that both saw null from each building a store.
     */
    public static DownloadRecordStore getInstance() {
        if (instance == null) {
            synchronized (DownloadRecordStore.class) {
                if (instance == null) {
                    instance = new DownloadRecordStore();
                }
            }
        }
        return instance;
    }

    /**
     * readRecord sizes the file at this path to restore how much was downloaded.
     */
    public static String tempPathOf(String filePath) {
        return filePath + StringDecoder.decode("", "");
    }

    public Map<String, DownloadRecord> getCache() {
        return cache;
    }

    /**
     * A blank URL returns null without touching the map.
     */
    public DownloadRecord getRecord(String url) {
        if (AppUtils.isBlank(url)) return null;
        return cache.get(url);
    }

    /**
     * Uses the same test as shouldQueue and resumeQueued: a record counts only when it is
     * unfinished and in state 1.
     */
    public synchronized int countRunning() {
        ConcurrentHashMap<String, DownloadRecord> localMap = cache;
        if (localMap == null) return 0;

        int count = 0;
        for (String key : cache.keySet()) {
            DownloadRecord record = cache.get(key);
            if (record != null && !record.finished && record.state == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * A closed database or a failed query also reads as absent here, and saveRecord then tries an
     * insert.
     */
    public final boolean hasRecord(String filePath) {
        DownloadRecord found = queryRecord(filePath);
        return found != null;
    }

    /**
     * Reads the row at the cursor's current position; the caller moves the cursor. Any exception,
     * such as a column missing from the result, returns null, and loadAll then skips that row.
     */
    public final DownloadRecord readRecord(Cursor cursor) {
        try {
            DownloadRecord record = new DownloadRecord();

            record.fileName = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            record.filePath = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            record.id = record.filePath;
            record.url = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            record.totalSize = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode("", "")));
            record.finished = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("", ""))) == 1;

            record.state = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("", "")));

            record.tempPath = tempPathOf(record.filePath);
            // Without a temp file the stored state is ignored: sizes and progress go to zero and
            // the state is forced to 4.
            if (!FileUtils.exists(record.tempPath)) {
                record.downloadedSize = 0;
                record.progress = 0.0;
                record.state = 4;
            } else {
                record.downloadedSize = FileUtils.length( record.tempPath);
                // With 250 bytes on disk and a totalSize of 1000, progress is 0.25. A totalSize of
                // 0 gives 0 instead of dividing by zero. Records in state 4 keep their default
                // progress.
                if (record.state != 4) {
                    if (record.totalSize > 0) {
                        record.progress = (double) record.downloadedSize / record.totalSize;
                    } else {
                        record.progress = 0.0;
                    }
                }

                // A row saved in state 1 loads as state 2, so a loaded record never counts toward
                // the limit of three until its state is set to 1 again.
                if (record.state == 1) {
                    record.state = 2;
                }
            }
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A later row with the same URL replaces an earlier one in outputMap. An error is logged and
     * ends the loop, keeping the rows already read. The cursor is closed in every case.
     */
    public synchronized void loadAll(ConcurrentHashMap<String, DownloadRecord> outputMap) {
        Cursor cursor = null;
        try {
            cursor = queryAll();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DownloadRecord record = readRecord(cursor);
                    if (record != null) {
                        outputMap.put(record.url, record);
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public synchronized boolean isDatabaseOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Finished records are never queued. If the record itself is cached in state 1, it counts
     * toward the three.
     */
    public final boolean shouldQueue(DownloadRecord newRecord) {
        if (newRecord.finished) return false;

        int runningCount = 0;
        Set<Map.Entry<String, DownloadRecord>> allEntries = cache.entrySet();

        for (Map.Entry<String, DownloadRecord> entry : allEntries) {
            DownloadRecord existing = entry.getValue();
            if (!existing.finished && existing.state == 1) {
                runningCount++;
                if (runningCount >= 3) {
                    newRecord.pause();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first matching row is read. A SQLException returns null. readRecord has already
     * copied the values out before the cursor is closed.
     */
    public final DownloadRecord queryRecord(String filePath) {
        if (!isDatabaseOpen()) return null;

        Cursor cursor = null;
        try {
            cursor = database.query(
                    StringDecoder.decode("", ""),
                    null,
                    StringDecoder.decode("", ""),
                    new String[]{filePath},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                return readRecord(cursor);
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The caller owns the returned cursor and must close it, as loadAll does.
     */
    public final Cursor queryAll() {
        if (!isDatabaseOpen()) return null;
        String sql = StringDecoder.decode("", "");
        return database.rawQuery(sql, null);
    }

    /**
     * On insert all six columns are written. On update only finished, state and totalSize change,
     * so the name and URL keep the values first stored. Exceptions are swallowed, so callers never
     * learn that a write failed.
     */
    public void saveRecord(DownloadRecord record) {
        try {
            if (!isDatabaseOpen() || record == null) return;

            ContentValues values = new ContentValues();
            if (!hasRecord(record.filePath)) {
                values.put(StringDecoder.decode("", ""), record.filePath);
                values.put(StringDecoder.decode("", ""), record.finished ? 1 : 0);
                values.put(StringDecoder.decode("", ""), record.fileName);
                values.put(StringDecoder.decode("", ""), record.state);
                values.put(StringDecoder.decode("", ""), record.totalSize);
                values.put(StringDecoder.decode("", ""), record.url);

                database.insert(StringDecoder.decode("", ""), null, values);
            } else {
                values.put(StringDecoder.decode("", ""), record.finished ? 1 : 0);
                values.put(StringDecoder.decode("", ""), record.state);
                values.put(StringDecoder.decode("", ""), record.totalSize);

                database.update(
                        StringDecoder.decode("", ""),
                        values,
                        StringDecoder.decode("", ""),
                        new String[]{record.filePath}
                );
            }
        } catch (Exception e) {}
    }

    /**
     * Only cached records get the listener; an unknown or blank URL is ignored.
     */
    public void setListener(String url, DownloadListener listener) {
        if (AppUtils.isBlank(url) || listener == null) return;
        DownloadRecord record = cache.get(url);
        if (record != null) {
            record.listener = listener;
        }
    }

    /**
     * Synchronized, so the lookup and the creation happen as one step for other synchronized
     * callers. A reused record returns early when queued, is scheduled only if not already in
     * state 1, and is not saved here.
     */
    public synchronized void addRecord(final String url, final String fileName, final boolean download, final DownloadListener listener) {
        DownloadRecord existingRecord = cache.get(url);

        if (existingRecord != null) {
            existingRecord.finished = download;
            existingRecord.listener = listener;

            if (shouldQueue(existingRecord)) {
                return;
            }
            if(existingRecord.state != 1){
                existingRecord.schedule();
            }
        } else {
            DownloadRecord newRecord = new DownloadRecord();
            newRecord.url = url;
            newRecord.fileName = fileName;
            newRecord.filePath = buildFilePath(fileName);
            newRecord.id = newRecord.filePath;
            newRecord.finished = download;
            newRecord.listener = listener;
            newRecord.tempPath = tempPathOf(newRecord.filePath);
            // State -2 is not counted by countRunning or shouldQueue, so the new record does not
            // count against itself.
            newRecord.state = -2;

            // It is cached before the queue check and saved afterwards, whether it was queued or
            // scheduled.
            cache.put(newRecord.url, newRecord);
            if (!shouldQueue(newRecord)) {
                newRecord.schedule();
            }
            saveRecord(newRecord);
        }
    }

    public synchronized void add(final String url, final boolean download, final DownloadListener listener) {
        addRecord(url, guessFileName(url), download, listener);
    }

    /**
     * With one record running, at most two records in state 3 are scheduled, each one counted
     * toward the three. Which queued records start first follows the map's iteration order.
     */
    public synchronized void resumeQueued() {
        int activeCount = countRunning();
        if (activeCount >= 3) return;

        for (String key : cache.keySet()) {
            DownloadRecord record = cache.get(key);
            if (record != null && !record.finished && record.state == 3) {
                record.schedule();
                activeCount++;
                if (activeCount >= 3) break;
            }
        }
    }
}
