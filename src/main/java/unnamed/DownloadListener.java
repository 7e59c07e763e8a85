/*
 * Reports the finished file's path on success, or the url on failure.
 */
package unnamed;

public interface DownloadListener {
    void onSuccess(String path);

    void onFailure(String url);
}
