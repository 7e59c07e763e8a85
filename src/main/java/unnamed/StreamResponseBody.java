package unnamed;

import okhttp3.ResponseBody;

/** A streamed response body that keeps its message's headers. */
public abstract class StreamResponseBody extends ResponseBody {
    public HttpHeaders headers;
}
