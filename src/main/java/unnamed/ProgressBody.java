package unnamed;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/** A response body read for a download; the request counts the bytes as it writes them. */
public class ProgressBody extends ResponseBody {
    private final ResponseBody body;
    public final TaskListener listener;
    public final AbstractHttpRequest request;

    public ProgressBody(ResponseBody body, TaskListener listener, AbstractHttpRequest request) {
        this.body = body;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        return body.source();
    }
}
