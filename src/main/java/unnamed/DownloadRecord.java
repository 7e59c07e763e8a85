/*
 * Drives one download through a FileDownloadTask, writing to tempPath and renaming the file to
 * filePath when it completes. schedule starts the task, and the task's callback feeds onProgress
 * and then onDone or onFailed. Each state change is saved through DownloadRecordStore and sent as
 * message 1002. Both end states ask the store to start queued records. schedule and pause are
 * synchronized on the record.
 */
package unnamed;

import java.io.File;

/**
 * A file the download manager fetches. States: -2 new, 1 running, 2 paused, 3 waiting, 4 no partial file
 * (new, or done when the file is there), -1 failed. Progress goes out as message 1002 with the record.
 */
public class DownloadRecord {
    public String id;
    public String url;
    public String fileName;
    public String filePath;
    public String tempPath;
    public long totalSize;
    public long downloadedSize;
    public long speed;
    public double progress;
    public int state;
    public boolean finished;
    public DownloadListener listener;
    private FileDownloadTask task;
    private long lastTime;
    private long lastBytes;

    /** Starts or resumes the download, appending to the partial file. */
    public synchronized void schedule() {
        state = 1;
        lastTime = System.currentTimeMillis();
        // lastBytes keeps the byte count already on disk, because the task's progress counts only
        // the bytes of this request.
        lastBytes = downloadedSize;
        DownloadRecordStore.getInstance().saveRecord(this);
        task = new FileDownloadTask();
        task.setDecodeEnabled(false);
        if (downloadedSize > 0) {
            // Resuming asks only for the bytes after what is saved; with 5000 bytes saved, the
            // header is "bytes=5000-".
            task.setHeader("Range", "bytes=" + downloadedSize + "-");
        }
        task.setCallback((request, event, data) -> {
            // Events 8 and 7 both carry a DownloadProgress. Event 7 then finishes the download,
            // and event 0 fails it.
            if (event == 8 || event == 7) {
                DownloadProgress p = (DownloadProgress) data;
                // A negative count is clamped to 0, so the reported size never drops below the
                // resumed offset.
                onProgress(lastBytes + Math.max(0, p.current), p.total);
            }
            if (event == 7) {
                onDone();
            } else if (event == 0) {
                onFailed();
            }
        });
        task.download(url, tempPath);
    }

    private void onProgress(long bytes, long total) {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            // Bytes per second since the last report: 50000 new bytes in 250 ms gives 200000.
            speed = (bytes - downloadedSize) * 1000 / Math.max(1, now - lastTime);
        }
        lastTime = now;
        downloadedSize = bytes;
        if (total > 0) {
            // The task's total is offset by lastBytes, just as the current count is, so both count
            // from the start of the file.
            totalSize = lastBytes + total;
        }
        // A fraction from 0 to 1, and 0 while the size is unknown.
        progress = totalSize > 0 ? (double) downloadedSize / totalSize : 0;
        VpnController.sendActivityMessageWithPayload(1002, this);
    }

    private void onDone() {
        // The partial file takes its final name only after the task reports completion.
        new File(tempPath).renameTo(new File(filePath));
        state = 4;
        progress = 1;
        DownloadRecordStore.getInstance().saveRecord(this);
        VpnController.sendActivityMessageWithPayload(1002, this);
        if (listener != null) {
            listener.onSuccess(filePath);
        }
        // Frees this record's place so the store can start a waiting download.
        DownloadRecordStore.getInstance().resumeQueued();
    }

    private void onFailed() {
        state = -1;
        DownloadRecordStore.getInstance().saveRecord(this);
        VpnController.sendActivityMessageWithPayload(1002, this);
        if (listener != null) {
            listener.onFailure(url);
        }
        DownloadRecordStore.getInstance().resumeQueued();
    }

    /** Stops a running download (state 2), or parks a new one until a place is free (state 3). */
    public synchronized void pause() {
        // Only a running record with a live task is stopped. Any other state, such as new or
        // failed, is parked as waiting (3).
        if (state == 1 && task != null) {
            task.cancel();
            task = null;
            state = 2;
        } else {
            state = 3;
        }
        DownloadRecordStore.getInstance().saveRecord(this);
        VpnController.sendActivityMessageWithPayload(1002, this);
    }
}
