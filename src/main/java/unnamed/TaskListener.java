package unnamed;

/**
 * Events of a request: 0 failed (String message), 5 text body (String), 6 body bytes (byte[]),
 * 7 download finished and 8 download progress (DownloadProgress), 9 not modified (null),
 * 10 response headers (Map of lower-case names).
 */
public interface TaskListener {
    void onEvent(AbstractHttpRequest task, int event, Object data);
}
