package unnamed;

import okhttp3.HttpUrl;

/** A request's URL (OkHttp's HttpUrl). */
public final class RequestUrl {
    private final HttpUrl url;

    RequestUrl(HttpUrl url) {
        this.url = url;
    }

    public String host() {
        return url.host();
    }

    public String path() {
        return url.encodedPath();
    }
}
