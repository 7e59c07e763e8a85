package unnamed;

import java.util.Map;

/** The app's request task: form posts, gets and downloads, answered through a TaskListener. */
public class FileDownloadTask extends AbstractHttpRequest {

    public FileDownloadTask() {
    }

    public FileDownloadTask(TaskListener listener) {
        setListener(listener);
    }

    public FileDownloadTask setCallback(TaskListener listener) {
        setListener(listener);
        return this;
    }

    public FileDownloadTask setResultListener(TaskListener listener) {
        return setCallback(listener);
    }

    public FileDownloadTask setTaskListener(TaskListener listener) {
        return setCallback(listener);
    }

    public void request(String url, Map<String, String> params) {
        postForm(url, params);
    }

    public void request(String url) {
        get2(url);
    }

    public void post(String url, Map<String, String> params) {
        postForm(url, params);
    }

    public void addParam(String key, String value) {
        putParam(key, value);
    }

    public void setHeader(String key, String value) {
        putParam(key, value);
    }

    /** Without the cache, the request asks every cache on the way for a fresh answer. */
    public FileDownloadTask setCacheEnabled(boolean enabled) {
        if (enabled) {
            params.remove("Cache-Control");
        } else {
            putParam("Cache-Control", "no-cache");
        }
        return this;
    }
}
